// Stand-in for Minecraft's Player: a profile standing at a position, facing a yaw, in a level.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class Player {
    private final Level level;
    private final GameProfile profile;
    private double x, y, z;
    private float yRot;

    public Player(Level level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public UUID getUUID() { return profile.getId(); }
    public GameProfile getGameProfile() { return profile; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }

    /** Eyes of a standing player are 1.62 blocks above the feet. */
    public double getEyeY() { return y + 1.62; }

    public double distanceToSqr(Player other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
