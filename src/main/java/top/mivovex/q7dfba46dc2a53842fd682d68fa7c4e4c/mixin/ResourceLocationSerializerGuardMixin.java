/*
 * Makes JSON deserialization of resource locations tolerant of malformed strings. At the head of
 * the serializer's deserialize, non-string nodes go to the original. A string is trimmed and tried
 * as-is, then repaired, then stripped to allowed characters, and the first form for which
 * m_135820_ gives a non-null location is returned. Blank strings, and location-like strings that
 * still fail, yield minecraft:empty instead of an exception. Failing strings that don't look like
 * locations are left for the original to reject.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.mixin;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ResourceLocation.Serializer.class, remap = true)
public abstract class ResourceLocationSerializerGuardMixin {

    @Inject(method = "deserialize(Lcom/google/gson/JsonElement;Ljava/lang/reflect/Type;Lcom/google/gson/JsonDeserializationContext;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"), cancellable = true)
    private void qs$deserializeGuard(JsonElement json, Type typeOfT, JsonDeserializationContext context,
                                     CallbackInfoReturnable<ResourceLocation> cir) throws JsonParseException {
        String raw;
        try {
            raw = json.getAsString();
        } catch (Throwable t) {
            // 非字符串节点，交回原版处理
            return;
        }

        // A null string is treated like a blank one, so it also maps to minecraft:empty.
        String s = raw == null ? "" : raw.trim();

        // 1) 空字符串 -> 给出安全占位，防止 “Location cannot be empty”
        if (s.isEmpty()) {
            cir.setReturnValue(new ResourceLocation("minecraft", "empty"));
            return;
        }

        // 2) 先试原样，合法就直接走原版
        ResourceLocation ok = ResourceLocation.m_135820_(s);
        // Vanilla gets only what it accepts unchanged; a padded valid string is returned trimmed.
        if (ok != null) {
            if (!s.equals(raw)) cir.setReturnValue(ok);
            return;
        }

        // 3) 形似资源位（含 ':'、包含 '/'，或者纹理/模型路径风格），做一次自动修补
        if (!looksLikeRL(s)) {
            // 看起来不像 RL，就把锅还给原版错误路径（不打断）
            return;
        }

        String fixed = repairCandidate(s);
        ResourceLocation rl = ResourceLocation.m_135820_(fixed);
        if (rl != null) {
            cir.setReturnValue(rl);
            return;
        }

        // 4) 再做一次更激进的清洗再试（仅字符集级别的清洗）
        String strip = fixed.replaceAll("[^a-z0-9_./:-]", "");
        rl = ResourceLocation.m_135820_(strip);
        if (rl != null) {
            cir.setReturnValue(rl);
            return;
        }

        // 5) 实在救不回来，给一个安全占位，避免整条管线崩溃
        cir.setReturnValue(new ResourceLocation("minecraft", "empty"));
    }

    /**
     * Location-like means containing a colon or slash, or ending in .png or .json; e.g. "gun
     * model" is not, so it reaches the original's error path.
     */
    private static boolean looksLikeRL(String s) {
        String t = s.trim();
        return t.indexOf(':') >= 0 || t.indexOf('/') >= 0 || t.endsWith(".png") || t.endsWith(".json");
    }

    private static String repairCandidate(String s) {
        // Maps backslashes to slashes, the full-width colon to ':' and the ideographic space to a
        // space, then lowercases with the root locale so the result does not depend on the system
        // language.
        String t = s.replace('\\','/').replace('：', ':').replace('\u3000',' ').trim().toLowerCase(Locale.ROOT);
        t = t.replaceAll("\\s+","_");
        while (t.startsWith(":")) t = t.substring(1);
        // Leading colons are already gone, so an empty namespace becomes minecraft; e.g.
        // ":Tacz\Guns//AK 47.png" ends as "minecraft:tacz/guns/ak_47.png" after the slash collapse
        // below.
        if (!t.contains(":")) t = "minecraft:" + t;
        while (t.contains("//")) t = t.replace("//","/");
        return t;
    }
}
