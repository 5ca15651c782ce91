// Stand-in for Minecraft 1.20.1's WorldVersion: the pack format of a pack type.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
    int m_264084_(PackType type);
}
