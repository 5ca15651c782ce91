// Stand-in for Forge 47's DelegatingPackResources: asks its packs in list order.
package net.minecraftforge.resource;

import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.resources.IoSupplier;

public class DelegatingPackResources implements PackResources {
    private final List<PackResources> delegates;

    /**
     * packId, isBuiltin and metadata are ignored here, while Forge keeps the metadata and the id
     * for the pack's own getters.
     */
    public DelegatingPackResources(String packId, boolean isBuiltin, PackMetadataSection metadata, List<PackResources> packs) {
        this.delegates = List.copyOf(packs);
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        for (PackResources p : delegates) {
            IoSupplier<InputStream> s = p.m_214146_(type, location);
            if (s != null) return s;
        }
        return null;
    }

    /** Where several packs hold a location, the first in list order is the one listed. */
    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput out) {
        Map<ResourceLocation, IoSupplier<InputStream>> found = new LinkedHashMap<>();
        for (PackResources p : delegates) p.m_8031_(type, namespace, path, found::putIfAbsent);
        found.forEach(out);
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> out = new HashSet<>();
        for (PackResources p : delegates) out.addAll(p.m_5698_(type));
        return out;
    }

    @Override
    public void close() {
        for (PackResources p : delegates) p.close();
    }
}
