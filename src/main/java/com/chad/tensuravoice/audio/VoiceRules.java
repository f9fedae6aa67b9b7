/*
 * Shared voice constants and pure decisions: which channels a client transmits on, who may hear a
 * packet, stereo gains for a listener, value clamping and a token-bucket rate limit. FRAME is 960
 * samples, 20 ms at 48 kHz; channel byte 0 is proximity and 1 is party.
 */
package com.chad.tensuravoice.audio;

public final class VoiceRules {
    public static final int RATE = 48000;
    public static final int FRAME = 960;
    public static final int MAX_OPUS = 400;
    public static final int BITRATE = 64_000;
    public static final byte PROXIMITY = 0;
    public static final byte PARTY = 1;

    private VoiceRules() {
    }

    public static boolean validChannel(byte channel) {
        return channel == PROXIMITY || channel == PARTY;
    }

    public enum Mode {
        OFF,
        PUSH_TO_TALK,
        OPEN_MIC;

        public Mode next() {
            // Cycles OFF, PUSH_TO_TALK, OPEN_MIC and wraps back to OFF.
            return values()[(ordinal() + 1) % values().length];
        }

        public String label() {
            return switch (this) {
                case OFF -> "Off";
                case PUSH_TO_TALK -> "Push to talk";
                case OPEN_MIC -> "Open mic";
            };
        }
    }

    public static boolean transmit(Mode mode, boolean key) {
        return mode == Mode.OPEN_MIC || (mode == Mode.PUSH_TO_TALK && key);
    }

    public static int channels(Mode proximity, Mode party, boolean proximityKey, boolean partyKey, boolean partyMember) {
        boolean sendProximity = transmit(proximity, proximityKey);
        boolean sendParty = partyMember && transmit(party, partyKey);
        // A held push-to-talk key takes priority over the other channel's open mic
        if (partyKey && partyMember && party == Mode.PUSH_TO_TALK && proximity == Mode.OPEN_MIC) {
            sendProximity = false;
        }
        if (proximityKey && proximity == Mode.PUSH_TO_TALK && party == Mode.OPEN_MIC) {
            sendParty = false;
        }
        // Bit 1 is proximity and bit 2 party; e.g. holding the party key with proximity on open
        // mic returns 2, not 3.
        return (sendProximity ? 1 : 0) | (sendParty ? 2 : 0);
    }

    public static boolean mayHear(byte channel, boolean sameParty, boolean proximityOpen, double distanceSquared, double maximumDistance) {
        if (channel == PARTY) {
            // Party packets ignore distance and the proximity flag.
            return sameParty;
        }
        return channel == PROXIMITY && proximityOpen && distanceSquared <= maximumDistance * maximumDistance;
    }

    public static double[] gains(byte channel, double x, double y, double z, double yawDegrees, double maximumDistance) {
        if (channel == PARTY) {
            return new double[]{1, 1};
        }
        // Volume falls linearly to 0 at maximumDistance, taken as at least 1; e.g. 8 blocks away
        // with maximum 32 gives 0.75.
        double distanceGain = Math.max(0, 1 - Math.sqrt(x * x + y * y + z * z) / Math.max(1, maximumDistance));
        double horizontal = Math.hypot(x, z);
        double yaw = Math.toRadians(yawDegrees);
        // Pan projects the horizontal offset onto (-cos yaw, -sin yaw), clamped to -1..1; directly
        // above or below it is 0.
        double pan = Math.max(-1, Math.min(1, horizontal < 0.001 ? 0 : (-Math.cos(yaw) * x - Math.sin(yaw) * z) / horizontal));
        // Equal-power pan: at pan 0 both elements are 0.71 times the distance gain, and positive
        // pan raises element 1.
        return new double[]{Math.sqrt((1 - pan) / 2) * distanceGain, Math.sqrt((1 + pan) / 2) * distanceGain};
    }

    public static double bounded(double value, double fallback, double minimum, double maximum) {
        // NaN or infinite values return the fallback without clamping.
        return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
    }

    public static final class Budget {
        private double tokens = 10;
        private long at;

        public boolean allow(long now) {
            // Refills 55 tokens per second up to 10, starting full; now is in nanoseconds and the
            // first call only records it, e.g. an empty bucket regains 5.5 tokens after 0.1 s.
            if (at != 0) tokens = Math.min(10, tokens + Math.max(0, (now - at) / 1_000_000_000d) * 55);
            at = now;
            if (tokens < 1) return false;
            tokens--;
            return true;
        }
    }
}
