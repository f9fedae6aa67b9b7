// Stand-in for the Tensura Quests mod's QuestHudLayout: where the quest HUD is drawn.
package com.chad.tensuraquests.client;

public record QuestHudLayout(int x, int y, int width, int height) {}
