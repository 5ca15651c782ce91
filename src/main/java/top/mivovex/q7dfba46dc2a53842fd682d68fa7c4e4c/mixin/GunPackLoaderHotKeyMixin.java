/*
 * Lets the gun pack loader recognise zip packs whose metadata is stored in a gunpack.meta.json.j1
 * entry. Before the original fromZipPath runs, the hook reads that entry and passes its bytes
 * through AeBfGqZx.l1Decrypt. It then parses the result as PackMeta with the loader's shared Gson
 * and cancels with a ready GunPack. On a missing entry, an empty result, a null parse or any
 * exception, it returns without a value, so the original method runs unchanged.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.mixin;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = com.tacz.guns.resource.GunPackLoader.class, remap = false)
public abstract class GunPackLoaderHotKeyMixin {

    @Inject(method = "fromZipPath", at = @At("HEAD"), cancellable = true)
    private static void tryL1Meta(Path zipPath, CallbackInfoReturnable<com.tacz.guns.resource.GunPackLoader.GunPack> cir) {
        try (ZipFile zf = new ZipFile(zipPath.toFile())) {
            // 只处理带有 L1 加密元数据的包，其余交回原版
            ZipEntry metaJ1 = zf.getEntry("gunpack.meta.json.j1");
            if (metaJ1 == null) return;

            byte[] enc = zf.getInputStream(metaJ1).readAllBytes();
            byte[] json = top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.AeBfGqZx.l1Decrypt(enc);
            if (json.length == 0) return;   // 解密失败
            // 尝试反序列化
            com.tacz.guns.resource.PackMeta info = com.tacz.guns.resource.CommonAssetsManager.GSON.fromJson(
                    new InputStreamReader(new ByteArrayInputStream(json), StandardCharsets.UTF_8),
                    com.tacz.guns.resource.PackMeta.class
            );
            if (info == null) return;

            // Setting the return value cancels the original method, so the caller gets this
            // GunPack, named from the decoded metadata.
            cir.setReturnValue(new com.tacz.guns.resource.GunPackLoader.GunPack(zipPath, info.getName()));
        } catch (com.google.gson.JsonSyntaxException | com.google.gson.JsonIOException ignored) {
            // 元数据无法解析时交回原版处理
        } catch (Throwable ignored) { }
    }
}
