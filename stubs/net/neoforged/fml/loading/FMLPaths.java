// Stand-in for FML's FMLPaths: the game folder (system property gameDir, "run" by default) and its config/.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() { return Path.of(System.getProperty("gameDir", "run"), "config"); }
}
