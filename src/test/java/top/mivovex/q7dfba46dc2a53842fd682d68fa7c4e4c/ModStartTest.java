/*
 * Checks the packaging Forge and Mixin rely on: mods.toml declares MOD_ID, the class's @Mod
 * annotation carries the same id, and the class can be constructed. The mixin config must list
 * exactly three classes, each ending in "Mixin" and loadable from the config's package.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraftforge.fml.common.Mod;

import org.junit.jupiter.api.Test;

class ModStartTest {
    private static String resource(String name) throws Exception {
        try (InputStream in = AeBfGqZx.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void forgeFindsTheModAndMixinFindsItsThreeMixins() throws Exception {
        assertTrue(resource("/META-INF/mods.toml").contains("modId=\"" + AeBfGqZx.MOD_ID + "\""));
        Class<?> mod = Class.forName(AeBfGqZx.class.getName());
        assertEquals(AeBfGqZx.MOD_ID, mod.getAnnotation(Mod.class).value());
        // This runs the no-arg constructor as Forge would, and any exception fails the test.
        mod.getDeclaredConstructor().newInstance();

        JsonObject cfg = JsonParser.parseString(resource("/mcs2_gunpack.mixins.json")).getAsJsonObject();
        assertEquals(3, cfg.getAsJsonArray("mixins").size());
        cfg.getAsJsonArray("mixins").forEach(m -> assertTrue(
                m.getAsString().endsWith("Mixin") && classExists(cfg.get("package").getAsString() + "." + m.getAsString())));
    }

    private static boolean classExists(String name) {
        // Class.forName also initializes the class, so a failing static initializer surfaces as an
        // error rather than as false.
        try { Class.forName(name); return true; } catch (ClassNotFoundException e) { return false; }
    }
}
