/*
 * Tests repair of malformed resource locations in two places: DisplayJsonCompat.normalize, which
 * rewrites display JSON bytes, and a mixin HEAD handler on vanilla ResourceLocation
 * deserialization. The cases show lower-casing, spaces turned into underscores, backslashes turned
 * into slashes, a minecraft namespace added to bare paths, and minecraft:empty for blank location
 * values. Input that needs no change comes back as the very same array.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.compat.DisplayJsonCompat;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.mixin.ResourceLocationSerializerGuardMixin;

class LocationRepairTest {
    private static String normalize(String json) {
        return new String(DisplayJsonCompat.normalize(Packs.bytes(json), "tacz", "display/g.json"), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    void displayJsonLocationsAreRepaired() {
        // "Tacz:Models/Gun A" becomes tacz:models/gun_a and the backslashed "Tex\B.png" becomes
        // minecraft:tex/b.png, while the name text is left alone. The output is written as compact
        // JSON.
        assertEquals("{\"model\":\"tacz:models/gun_a\",\"name\":\"Gun A\",\"textures\":[\"minecraft:tex/b.png\"]}",
                normalize("{\"model\": \"Tacz:Models/Gun A\", \"name\": \"Gun A\", \"textures\": [\"Tex\\\\B.png\"]}"));
        // Text lines and empty strings outside location fields are no locations.
        assertEquals("{\"model\":\"minecraft:empty\",\"lore\":[\"Fast gun\",\"minecraft:a/b.png\"],\"note\":\"\"}",
                normalize("{\"model\": \"\", \"lore\": [\"Fast gun\", \"A/B.png\"], \"note\": \"\"}"));
        byte[] valid = Packs.bytes("{ \"model\": \"tacz:ok\" }");
        // assertSame proves that normalize hands back its own input array, not a copy, when
        // nothing needs repair.
        assertSame(valid, DisplayJsonCompat.normalize(valid, "tacz", "display/g.json"));
    }

    @Test
    void keyOnlyRepairsAreKept() {
        // Object keys are repaired like values, and the entries keep their order.
        assertEquals("{\"tacz:gun_a\":1,\"tacz:gun_b\":2,\"tacz:c\":3}",
                normalize("{\"Tacz:Gun A\": 1, \"Tacz:Gun B\": 2, \"tacz:c\": 3}"));
    }

    /** Vanilla deserialize with the HEAD handler applied. */
    private static ResourceLocation deserialize(String s) throws Exception {
        // The handler is looked up by name with Gson's deserialize parameters plus the callback,
        // then invoked on an anonymous subclass instance.
        Method head = ResourceLocationSerializerGuardMixin.class.getDeclaredMethod("qs$deserializeGuard",
                com.google.gson.JsonElement.class, Type.class, com.google.gson.JsonDeserializationContext.class, CallbackInfoReturnable.class);
        head.setAccessible(true);
        CallbackInfoReturnable<ResourceLocation> cir = new CallbackInfoReturnable<>("deserialize", true);
        head.invoke(new ResourceLocationSerializerGuardMixin() {}, new JsonPrimitive(s), ResourceLocation.class, null, cir);
        // This mirrors the injection: a cancelled callback's value replaces the call, otherwise
        // the vanilla serializer runs.
        return cir.isCancelled() ? cir.getReturnValue()
                : new ResourceLocation.Serializer().deserialize(new JsonPrimitive(s), ResourceLocation.class, null);
    }

    @Test
    void guardRepairsWhatItCanAndLeavesTheRestToVanilla() throws Exception {
        assertEquals("minecraft:empty", deserialize("  ").toString());
        assertEquals("tacz:gun_a", deserialize("Tacz:Gun A").toString());
        assertEquals("minecraft:tex/gun_a.png", deserialize("Tex/Gun A.png").toString());
        assertEquals("tacz:ak47", deserialize("tacz:ak47").toString());
        // The guard does not cancel for this input, so the vanilla parse runs and throws.
        assertThrows(JsonParseException.class, () -> deserialize("Not A Location"));
    }

    @Test
    void paddedValidLocationsAreTrimmed() throws Exception {
        // Surrounding spaces are stripped, so even an otherwise valid location comes back trimmed.
        assertEquals("tacz:ak47", deserialize(" tacz:ak47 ").toString());
        assertEquals("tacz:ak47", deserialize(" Tacz:AK47 ").toString());
    }
}
