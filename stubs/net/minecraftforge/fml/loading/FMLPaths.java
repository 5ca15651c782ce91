// Stand-in for Forge 47's FMLPaths: the game directory comes from the system property
// "gamedir", else the working directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() { return Path.of(System.getProperty("gamedir", ".")).toAbsolutePath(); }
}
