// Stand-in for Minecraft's Options: the one option the mod reads (F1 hides the HUD).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
