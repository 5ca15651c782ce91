// Stand-in for Minecraft 1.20.1's client: execute runs the task at once on the calling thread.
package net.minecraft.client;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public static Minecraft m_91087_() { return INSTANCE; }

    public void execute(Runnable r) { r.run(); }
}
