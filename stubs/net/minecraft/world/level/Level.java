// Stand-in for Minecraft's Level: one world; players are in the same level when they share this object.
package net.minecraft.world.level;

public class Level {
}
