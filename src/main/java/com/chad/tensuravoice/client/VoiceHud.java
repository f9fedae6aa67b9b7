/*
 * Draws a microphone icon while the client is transmitting. It is placed right of the hotbar,
 * located through an optional HudHotbar class found by reflection, and OverlaySpace then moves it
 * clear of the quest and party HUD bounds.
 */
package com.chad.tensuravoice.client;

import com.chad.tensuraquests.client.OverlaySpace;
import com.chad.tensuraquests.client.QuestHud;
import com.chad.tensuraquests.client.QuestHudLayout;
import com.chad.tensurateams.client.PartyHud;
import com.chad.tensurateams.client.PartyHudLayout;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class VoiceHud {
    /**
     * Resolved once; null when the class or method is absent, which leaves the default anchor in
     * use.
     */
    private static final Method HOTBAR = hotbar();
    private VoiceHud() {}

    private static Method hotbar() {
        try {
            return Class.forName("com.chad.tensurahud.client.hud.HudHotbar").getMethod("rect", int.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    public static void render(GuiGraphics gui) {
        Minecraft minecraft = Minecraft.getInstance();
        VoiceSettings settings = VoiceClient.settings;
        VoiceAudio audio = VoiceClient.audio;
        // The icon appears only while a packet went out within the last 250 ms and sending is
        // currently allowed.
        if (minecraft.player == null || minecraft.screen != null || minecraft.options.hideGui
                || !settings.enabled || settings.muted || settings.deafened || audio.testing
                || audio.channels == 0 || !audio.transmitting()) return;
        // Default anchor: 91 px right of screen centre, 11 px above the bottom.
        float anchorX = minecraft.getWindow().getGuiScaledWidth() / 2.0f + 91, anchorY =
                minecraft.getWindow().getGuiScaledHeight() - 11;
        if (HOTBAR != null) {
            try {
                float maximumRight = Float.NEGATIVE_INFINITY;
                float[] best = null;
                // Uses the slot whose rect[2] is largest as the right edge, and centres vertically
                // between rect[1] and rect[3].
                for (int index = 0; index < 9; index++) {
                    float[] rect = (float[]) HOTBAR.invoke(null, index);
                    if (rect != null && rect[2] > maximumRight) {
                        maximumRight = rect[2];
                        best = rect;
                    }
                }
                if (best != null) {
                    anchorX = best[2] + 5;
                    anchorY = (best[1] + best[3]) / 2;
                }
            } catch (ReflectiveOperationException ignored) {}
        }
        // Clamps so the 16 px icon stays on screen, e.g. width 400 caps x at 383.
        int iconX = Math.clamp(Math.round(anchorX + 8), 1, minecraft.getWindow().getGuiScaledWidth() - 17);
        int iconY = Math.round(anchorY - 9);
        int accent = 0xFF63D8FF;
        QuestHudLayout questLayout = QuestHud.visibleBounds();
        PartyHudLayout partyLayout = PartyHud.visibleBounds();
        int[][] avoid = {
            questLayout == null ? null : new int[]{questLayout.x(), questLayout.y(), questLayout.width(), questLayout.height()},
            partyLayout == null ? null : new int[]{(int) partyLayout.x(), (int) partyLayout.y(),
                    (int) Math.ceil(178 * partyLayout.unit()), (int) Math.ceil(partyLayout.height())}
        };
        // Reserves an 18 × 22 box that includes 2 px padding; when no free spot is returned,
        // nothing is drawn.
        int[] icon = OverlaySpace.place(gui.guiWidth(), gui.guiHeight(), iconX - 2, iconY - 2, 18, 22, avoid);
        if (icon == null) return;
        int x = icon[0] + 2, y = icon[1] + 2;
        // A translucent backdrop is drawn first, then the filled shapes of the microphone in the
        // accent colour.
        gui.fill(x - 2, y - 2, x + 16, y + 20, 0xA0061424);
        gui.fill(x + 5, y, x + 9, y + 9, accent);
        gui.fill(x + 4, y + 1, x + 10, y + 8, accent);
        gui.fill(x + 2, y + 6, x + 3, y + 11, accent);
        gui.fill(x + 11, y + 6, x + 12, y + 11, accent);
        gui.fill(x + 3, y + 11, x + 11, y + 13, accent);
        gui.fill(x + 6, y + 13, x + 8, y + 16, accent);
        gui.fill(x + 3, y + 16, x + 11, y + 18, accent);
    }
}
