// Stand-in for Mojang's Window: a 1920×1080 window at GUI scale 4.
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() { return 480; }

    public int getGuiScaledHeight() { return 270; }
}
