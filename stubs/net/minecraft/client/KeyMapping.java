// Stand-in for Minecraft's KeyMapping: a named key that can be held and clicked. A key press reaches the
// registered mappings bound to that key code, as the game's keyboard handler does.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    public static final List<KeyMapping> ALL = new ArrayList<>();
    private final int keyCode;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    public static void set(int keyCode, boolean down) {
        for (KeyMapping key : ALL) if (key.keyCode == keyCode) key.setDown(down);
    }

    /** A press also counts one click. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean isDown() { return down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
