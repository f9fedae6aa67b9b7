// Stand-in for the Tensura Quests mod's OverlaySpace: finds room on the screen for a HUD box.
package com.chad.tensuraquests.client;

import java.util.ArrayList;
import java.util.List;

public final class OverlaySpace {
    private OverlaySpace() {}

    /**
     * The nearest position to (x, y) for a width×height box inside the screen that overlaps none of the
     * non-null avoid rectangles ({x, y, width, height}), or null when there is none. The nearest clear
     * spot keeps the wanted x or y, or lies against a screen edge or an avoided rectangle, so only
     * those coordinates are tried.
     */
    public static int[] place(int screenWidth, int screenHeight, int x, int y, int width, int height, int[][] avoid) {
        List<Integer> xs = new ArrayList<>(List.of(x, 0, screenWidth - width));
        List<Integer> ys = new ArrayList<>(List.of(y, 0, screenHeight - height));
        for (int[] rect : avoid) {
            if (rect == null) continue;
            xs.add(rect[0] - width);
            xs.add(rect[0] + rect[2]);
            ys.add(rect[1] - height);
            ys.add(rect[1] + rect[3]);
        }
        int[] best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int left : xs) {
            for (int top : ys) {
                long distance = (long) (left - x) * (left - x) + (long) (top - y) * (top - y);
                if (distance < bestDistance && left >= 0 && top >= 0 && left + width <= screenWidth
                        && top + height <= screenHeight && clear(left, top, width, height, avoid)) {
                    best = new int[]{left, top};
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    private static boolean clear(int x, int y, int width, int height, int[][] avoid) {
        for (int[] rect : avoid) {
            if (rect != null && x < rect[0] + rect[2] && rect[0] < x + width && y < rect[1] + rect[3] && rect[1] < y + height) return false;
        }
        return true;
    }
}
