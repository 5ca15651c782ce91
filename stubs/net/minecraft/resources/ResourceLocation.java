// Stand-in for Minecraft 1.20.1's ResourceLocation: only the members this mod calls.
package net.minecraft.resources;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // Invalid input throws IllegalArgumentException in this stub, where Minecraft throws its
        // own ResourceLocationException.
        if (!m_135843_(namespace) || !m_135841_(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "ns:path" (no colon: namespace minecraft); null when invalid. */
    public static ResourceLocation m_135820_(String s) {
        int i = s.indexOf(':');
        return i < 0 ? m_214293_("minecraft", s)
                : m_214293_(i == 0 ? "minecraft" : s.substring(0, i), s.substring(i + 1));
    }

    public static ResourceLocation m_214293_(String namespace, String path) {
        return m_135843_(namespace) && m_135841_(path) ? new ResourceLocation(namespace, path) : null;
    }

    /**
     * A null namespace gives false here, while Minecraft's check reads each character and has no
     * null test.
     */
    public static boolean m_135843_(String ns) { return ns != null && ns.matches("[a-z0-9_.-]*"); }

    public static boolean m_135841_(String path) { return path != null && path.matches("[a-z0-9_./-]*"); }

    public String m_135827_() { return namespace; }

    public String m_135815_() { return path; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.toString().equals(toString()); }

    @Override public int hashCode() { return toString().hashCode(); }

    public static class Serializer implements JsonDeserializer<ResourceLocation> {
        @Override
        public ResourceLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String s = json.getAsString();
            ResourceLocation rl = s.isEmpty() ? null : m_135820_(s);
            if (rl == null) throw new JsonParseException("Invalid resource location: " + s);
            return rl;
        }
    }
}
