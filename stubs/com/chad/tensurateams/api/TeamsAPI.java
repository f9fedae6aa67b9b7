// Stand-in for the Tensura Teams mod's TeamsAPI: which party each player is in, set by the host.
package com.chad.tensurateams.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TeamsAPI {
    private static final Map<UUID, String> PARTIES = new HashMap<>();

    private TeamsAPI() {}

    /** A null party takes the player out of his party. */
    public static void setParty(UUID player, String party) {
        if (party == null) PARTIES.remove(player);
        else PARTIES.put(player, party);
    }

    /** A player in a party is in his own; a player in none is in no one's. */
    public static boolean sameParty(UUID first, UUID second) {
        String party = PARTIES.get(first);
        return party != null && party.equals(PARTIES.get(second));
    }
}
