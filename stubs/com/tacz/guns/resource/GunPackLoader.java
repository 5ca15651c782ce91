// Stand-in for TACZ's GunPackLoader: reads a gun pack zip's plain gunpack.meta.json, and offers
// <game dir>/tacz as a folder pack of extension resources.
package com.tacz.guns.resource;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.resource.PathPackResources;

public class GunPackLoader {
    public PackType packType;

    /** Null when the zip has no readable plain meta. */
    public static GunPack fromZipPath(Path zipPath) {
        try (ZipFile zf = new ZipFile(zipPath.toFile())) {
            ZipEntry meta = zf.getEntry("gunpack.meta.json");
            if (meta == null) return null;
            PackMeta info = CommonAssetsManager.GSON.fromJson(
                    new InputStreamReader(zf.getInputStream(meta), StandardCharsets.UTF_8), PackMeta.class);
            return info == null ? null : new GunPack(zipPath, info.getName());
        } catch (Exception e) {
            return null;
        }
    }

    public Pack discoverExtensions() {
        Path dir = FMLPaths.GAMEDIR.get().resolve("tacz");
        return Pack.m_245429_("tacz_extensions", Component.m_237113_("TACZ Extensions"), true,
                id -> new PathPackResources(id, false, dir), packType, Pack.Position.BOTTOM, PackSource.f_10528_);
    }

    public record GunPack(Path path, String name) {}
}
