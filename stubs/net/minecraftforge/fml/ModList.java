// Stand-in for Forge 47's ModList: the mod files are the jars in <game dir>/mods.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() { return INSTANCE; }

    public List<IModFileInfo> getModFiles() {
        Path mods = FMLPaths.GAMEDIR.get().resolve("mods");
        if (!Files.isDirectory(mods)) return List.of();
        try (Stream<Path> s = Files.list(mods)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted()
                    .<IModFileInfo>map(p -> () -> () -> p).toList();
        } catch (IOException e) {
            // A listing failure throws here, while Forge's list holds the mod files it has already
            // loaded.
            throw new UncheckedIOException(e);
        }
    }
}
