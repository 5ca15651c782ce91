// Stand-in for Forge 47's PathPackResources: serves <root>/assets and <root>/data from a folder.
package net.minecraftforge.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final Path source;

    /**
     * packId and isBuiltin are dropped here, while Forge keeps them for the pack's id and built-in
     * getters.
     */
    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        this.source = source;
    }

    private Path dir(PackType type, String namespace) {
        return source.resolve(type == PackType.CLIENT_RESOURCES ? "assets" : "data").resolve(namespace);
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        Path file = dir(type, location.m_135827_()).resolve(location.m_135815_());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput out) {
        Path base = dir(type, namespace);
        Path start = base.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> {
                ResourceLocation loc = ResourceLocation.m_214293_(namespace, base.relativize(f).toString().replace('\\', '/'));
                if (loc != null) out.accept(loc, () -> Files.newInputStream(f));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Path root = source.resolve(type == PackType.CLIENT_RESOURCES ? "assets" : "data");
        if (!Files.isDirectory(root)) return Set.of();
        try (Stream<Path> s = Files.list(root)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(ResourceLocation::m_135843_).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {}
}
