// Stand-in for Minecraft 1.20.1's Pack: an id and a supplier that opens its resources.
package net.minecraft.server.packs.repository;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class Pack {
    private final String id;
    private final Function<String, PackResources> resources;

    private Pack(String id, Function<String, PackResources> resources) {
        this.id = id;
        this.resources = resources;
    }

    public static Pack m_245429_(String id, Component title, boolean required, Function<String, PackResources> resources,
                                 PackType type, Position position, PackSource source) {
        // Keeps only id and resources; Minecraft reads pack metadata first and may return null.
        return new Pack(id, resources);
    }

    public String m_10446_() { return id; }

    public PackResources m_10445_() { return resources.apply(id); }

    public enum Position { TOP, BOTTOM }
}
