// Stand-in for the Tensura Teams mod's PartyHudLayout: where the party HUD is drawn; its width is 178 units.
package com.chad.tensurateams.client;

public record PartyHudLayout(float x, float y, float unit, float height) {}
