// Stand-in for Minecraft 1.20.1's PackResources: get, list, namespaces, close.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Lacks Minecraft's root-resource, metadata and pack-id methods.
 */
public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    void m_8031_(PackType type, String namespace, String path, ResourceOutput out);

    Set<String> m_5698_(PackType type);

    @Override void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {}
}
