// Stand-in for the Tensura Teams mod's PartyHud: its bounds while it is shown, set by the host.
package com.chad.tensurateams.client;

public final class PartyHud {
    public static PartyHudLayout shown;

    private PartyHud() {}

    public static PartyHudLayout visibleBounds() { return shown; }
}
