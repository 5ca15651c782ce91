// Example host, not part of the mod: does what Forge, Mixin and TACZ would do with a game dir.
// Usage: HostExample <game dir> [server key hex]
package example;

import com.tacz.guns.resource.GunPackLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.AeBfGqZx;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.mixin.GunPackLoaderHotKeyMixin;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.mixin.GunPackLoaderMemInjectMixin;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime.GlobalPackRegistry;

public final class HostExample {
    public static void main(String[] args) throws Exception {
        System.setProperty("gamedir", args[0]);
        // Forge: construct the @Mod class.
        new AeBfGqZx();

        // TACZ with the HEAD handler applied to fromZipPath.
        List<Path> zips;
        try (Stream<Path> s = Files.list(Path.of(args[0], "tacz"))) {
            zips = s.filter(p -> p.toString().endsWith(".zip")).sorted().toList();
        }
        for (Path zip : zips) {
            CallbackInfoReturnable<GunPackLoader.GunPack> cir = headOfFromZipPath(zip);
            GunPackLoader.GunPack pack = cir.isCancelled() ? cir.getReturnValue() : GunPackLoader.fromZipPath(zip);
            System.out.println("gun pack " + zip.getFileName() + ": " + (pack == null ? "(none)" : pack.name()));
        }

        Pack merged = discoverExtensions(PackType.CLIENT_RESOURCES);

        if (args.length > 1) GlobalPackRegistry.propagateServerKeyHex(args[1]);

        // Minecraft's resource manager: every resource of the merged pack, with its first line.
        System.out.println("merged pack " + merged.m_10446_());
        try (PackResources res = merged.m_10445_()) {
            for (PackType type : PackType.values()) {
                for (String ns : res.m_5698_(type).stream().sorted().toList()) {
                    res.m_8031_(type, ns, "", (loc, sup) -> {
                        String first;
                        try (BufferedReader r = new BufferedReader(new InputStreamReader(sup.m_247737_(), StandardCharsets.UTF_8))) {
                            first = r.readLine();
                        } catch (Exception e) {
                            first = "(unreadable: " + e + ")";
                        }
                        System.out.println(type + " " + loc + ": " + first);
                    });
                }
            }
        }
    }

    /** The HEAD handler of fromZipPath, as Mixin calls it; TACZ's own code runs unless it was cancelled. */
    public static CallbackInfoReturnable<GunPackLoader.GunPack> headOfFromZipPath(Path zip) throws Exception {
        Method head = GunPackLoaderHotKeyMixin.class.getDeclaredMethod("tryL1Meta", Path.class, CallbackInfoReturnable.class);
        head.setAccessible(true);
        CallbackInfoReturnable<GunPackLoader.GunPack> cir = new CallbackInfoReturnable<>("fromZipPath", true);
        head.invoke(null, zip, cir);
        return cir;
    }

    /** TACZ's discoverExtensions, then the RETURN handler on the loader (its mixin class stands in). */
    public static Pack discoverExtensions(PackType type) throws Exception {
        GunPackLoader loader = new GunPackLoader();
        loader.packType = type;
        GunPackLoaderMemInjectMixin target = new GunPackLoaderMemInjectMixin() {};
        target.packType = loader.packType;
        CallbackInfoReturnable<Pack> cir = new CallbackInfoReturnable<>("discoverExtensions", true, loader.discoverExtensions());
        Method ret = GunPackLoaderMemInjectMixin.class.getDeclaredMethod("qs$mergePacksAtReturn", CallbackInfoReturnable.class);
        ret.setAccessible(true);
        ret.invoke(target, cir);
        return cir.getReturnValue();
    }
}
