// Stand-in for Minecraft 1.20.1's SharedConstants.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public static WorldVersion m_183709_() { return type -> 15; }
}
