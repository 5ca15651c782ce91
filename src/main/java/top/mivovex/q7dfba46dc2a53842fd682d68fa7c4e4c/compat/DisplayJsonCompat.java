/*
 * Repairs resource-location strings inside a UTF-8 JSON document and returns the original bytes
 * unless at least one node was changed. normalize parses the bytes, and normalizeInPlace then
 * walks arrays and objects recursively, mutating them in place and counting changes. Each
 * candidate string is rewritten by repairCandidate and checked with tryParseRL, which turns any
 * throw from ResourceLocation.m_135820_ into null. Changed trees are re-serialized compactly, so
 * the input's whitespace and layout are not kept.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.compat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class DisplayJsonCompat {
    private DisplayJsonCompat() {}

    public static byte[] normalize(byte[] rawUtf8, String namespace, String path) {
        // Null or empty input is returned as the same reference, without parsing.
        if (rawUtf8 == null || rawUtf8.length == 0) return rawUtf8;

        try {
            String text = new String(rawUtf8, StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(text);

            int fixed = normalizeInPlace(root);

            // With no fixes, the caller gets the identical input bytes rather than a reformatted
            // copy.
            if (fixed <= 0) return rawUtf8;
            return toUtf8(root);

        } catch (Throwable ignored) {
            // Any failure during parsing or repair, including Errors, falls back to the unmodified
            // input.
            return rawUtf8;
        }
    }

    /**
     * Walk JSON and repair likely Resource Location strings.
     * Returns number of fixed nodes (best-effort).
     */
    private static int normalizeInPlace(JsonElement el) {
        if (el == null || el.isJsonNull()) return 0;

        int cnt = 0;

        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonElement v = arr.get(i);
                // Children are walked before the element itself is checked, so nested fixes are
                // counted first.
                cnt += normalizeInPlace(v);

                // String elements are repaired only when they look like a location; text is kept.
                if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && looksLikeRL(v.getAsString())) {
                    String s0 = v.getAsString();
                    String s1 = tryRepairRLString(s0);
                    if (s1 != null && !Objects.equals(s0, s1)) {
                        arr.set(i, new JsonPrimitive(s1));
                        cnt++;
                    }
                }
            }
            return cnt;
        }

        if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();

            // Objects whose keys are mostly resource locations get their keys repaired
            int keys = 0;
            int rlKeys = 0;

            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                keys++;
                if (looksLikeRL(e.getKey())) rlKeys++;
            }
            // Integer form of "at least two thirds": 3 keys with 2 location-like gives 6 >= 6,
            // true; 4 keys with 2 gives 6 >= 8, false.
            boolean massRLKeys = keys >= 3 && rlKeys * 3 >= keys * 2;

            if (massRLKeys) {
                JsonObject patched = new JsonObject();

                for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                    String k0 = e.getKey();
                    String k1 = repairCandidate(k0);
                    // A key whose repaired form still fails to parse keeps its original text and
                    // is not counted.
                    if (tryParseRL(k1) == null) k1 = k0;
                    if (!k1.equals(k0)) cnt++;

                    JsonElement v = e.getValue();
                    cnt += normalizeInPlace(v);

                    patched.add(k1, v);
                }

                // The object is rebuilt from the patched copy. Two keys that repair to the same
                // string keep only the later value.
                obj.entrySet().clear();
                for (Map.Entry<String, JsonElement> e : patched.entrySet()) {
                    obj.add(e.getKey(), e.getValue());
                }

                return cnt;
            }

            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                JsonElement v = e.getValue();
                cnt += normalizeInPlace(v);

                if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) continue;

                String key = e.getKey().toLowerCase(Locale.ROOT);
                String s0 = v.getAsString();

                // Known field names force a repair even for plain text, so "texture": "Stone
                // Block" becomes "minecraft:stone_block".
                if (!isRLFieldName(key) && !looksLikeRL(s0)) continue;

                String s1 = tryRepairRLString(s0);
                if (s1 != null && !Objects.equals(s0, s1)) {
                    obj.addProperty(e.getKey(), s1);
                    cnt++;
                }
            }

            return cnt;
        }

        return 0;
    }

    /**
     * Expects an already lowercased key, as the caller passes it.
     */
    private static boolean isRLFieldName(String key) {
        return key.equals("model") ||
                key.equals("parent") ||
                key.equals("texture") ||
                key.equals("icon") ||
                key.equals("sound") ||
                key.equals("geo_model") ||
                key.equals("animation") ||
                key.endsWith("_model") ||
                key.endsWith("_texture");
    }

    /**
     * Plain words return false here, so they are repaired only under a known field name or in a
     * mostly-location-keyed object.
     */
    private static boolean looksLikeRL(String s) {
        if (s == null) return false;
        String t = s.trim();
        if (t.isEmpty()) return false;

        if (t.indexOf(':') >= 0) return true;
        if (t.indexOf('/') >= 0) return true;

        if (t.endsWith(".png") || t.endsWith(".json")) return true;
        return false;
    }

    /**
     * Tries, in order, the trimmed input, the normalized candidate, the candidate stripped to
     * allowed characters, and that string minus its last extension, returning the first that
     * parses.
     */
    private static String tryRepairRLString(String raw) {
        if (raw == null) return "minecraft:empty";
        String s = raw.trim();
        if (s.isEmpty()) return "minecraft:empty";


        if (tryParseRL(s) != null) return s;

        String cand = repairCandidate(s);
        ResourceLocation rl = tryParseRL(cand);
        if (rl != null) return rl.toString();

        // Drops every character outside lowercase letters, digits and _ . / : -, so
        // "minecraft:stone!" becomes "minecraft:stone".
        String strip = cand.replaceAll("[^a-z0-9_./:-]", "");
        rl = tryParseRL(strip);
        if (rl != null) return rl.toString();

        int dot = strip.lastIndexOf('.');
        // dot > 0 keeps at least one character before the extension being cut.
        if (dot > 0) {
            String noExt = strip.substring(0, dot);
            rl = tryParseRL(noExt);
            if (rl != null) return rl.toString();
        }

        // Unrepairable strings are replaced rather than kept, and the caller counts this as a fix.
        return "minecraft:empty";
    }

    /**
     * For example, "My Mod：Stone" maps its full-width colon, lowercases, and turns the space into
     * an underscore, giving "my_mod:stone".
     */
    private static String repairCandidate(String s) {
        String t = s.replace('\\', '/')
                .replace('：', ':')
                .replace('　', ' ')
                .trim()
                .toLowerCase(Locale.ROOT);

        t = t.replaceAll("\\s+", "_");

        while (t.startsWith(":")) t = t.substring(1);

        // The default namespace is added only when no colon remains after leading colons are
        // dropped.
        if (!t.contains(":")) t = "minecraft:" + t;

        while (t.contains("//")) t = t.replace("//", "/");

        return t;
    }

    private static ResourceLocation tryParseRL(String s) {
        try {
            // Every parse failure becomes null, so callers test for null instead of catching.
            return ResourceLocation.m_135820_(s);
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] toUtf8(JsonElement el) {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .toJson(el)
                .getBytes(StandardCharsets.UTF_8);
    }
}
