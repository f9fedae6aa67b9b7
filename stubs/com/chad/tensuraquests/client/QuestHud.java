// Stand-in for the Tensura Quests mod's QuestHud: its bounds while it is shown, set by the host.
package com.chad.tensuraquests.client;

public final class QuestHud {
    public static QuestHudLayout shown;

    private QuestHud() {}

    public static QuestHudLayout visibleBounds() { return shown; }
}
