package com.chad.tensuravoice.audio;

import com.chad.tensuravoice.codec.opus.OpusApplication;
import com.chad.tensuravoice.codec.opus.OpusBandwidth;
import com.chad.tensuravoice.codec.opus.OpusEncoder;
import com.chad.tensuravoice.codec.opus.OpusException;

public final class OpusProfile {
    private OpusProfile() {
    }

    /**
     * Builds a new mono 48 kHz VoIP encoder with its own state. Constrained VBR keeps packet sizes
     * near 64 kbit/s.
     */
    public static OpusEncoder encoder() throws OpusException {
        OpusEncoder encoder = new OpusEncoder(
                VoiceRules.RATE,
                1,
                OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(VoiceRules.BITRATE);
        encoder.setComplexity(10);
        encoder.setUseVBR(true);
        encoder.setUseConstrainedVBR(true);
        encoder.setBandwidth(OpusBandwidth.OPUS_BANDWIDTH_FULLBAND);
        return encoder;
    }
}
