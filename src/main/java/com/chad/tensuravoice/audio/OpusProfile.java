/*
 * Builds the single Opus encoder configuration for outgoing voice: mono at 48 kHz in VoIP mode, 64
 * kbit/s constrained variable bitrate, maximum complexity and full bandwidth; callers handle
 * OpusException from construction.
 */
package com.chad.tensuravoice.audio;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public final class OpusProfile {
    private OpusProfile() {
    }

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
