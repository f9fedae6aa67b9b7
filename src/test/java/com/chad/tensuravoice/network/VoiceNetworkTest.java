/*
 * Round-trips each of the four payload codecs and checks two size limits: a State with 33 members
 * and an Up with 401 Opus bytes are both refused with IllegalArgumentException.
 */
package com.chad.tensuravoice.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class VoiceNetworkTest {
    /**
     * Encodes into a new unpooled buffer and decodes from that same buffer, since its reader index
     * starts where writing began.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        return codec.decode(buffer);
    }

    @Test
    void payloadsRoundTripAndOversizedOnesAreRefused() {
        UUID id = UUID.randomUUID();
        VoiceNetwork.State state = new VoiceNetwork.State(48.0, List.of(new VoiceNetwork.Member(id, "Rimuru")));
        // State and Preferences are compared whole, since record equality compares each component.
        assertEquals(state, roundTrip(VoiceNetwork.State.CODEC, state));
        assertEquals(new VoiceNetwork.Preferences(true, 12.5), roundTrip(VoiceNetwork.Preferences.CODEC, new VoiceNetwork.Preferences(true, 12.5)));
        // Up and Down hold byte arrays, and record equality compares arrays by reference, so their
        // fields are checked one by one.
        VoiceNetwork.Up up = roundTrip(VoiceNetwork.Up.CODEC, new VoiceNetwork.Up((byte) 1, 7, new byte[]{9, 8}));
        assertEquals(List.of((byte) 1, 7L), List.of(up.channel(), up.sequence()));
        assertArrayEquals(new byte[]{9, 8}, up.opus());
        // 400 Opus bytes pass in Down; 401 are refused in Up below.
        VoiceNetwork.Down down = roundTrip(VoiceNetwork.Down.CODEC, new VoiceNetwork.Down(id, (byte) 0, 3, 1.5, 2, -3, new byte[400]));
        assertEquals(List.of(id, (byte) 0, 3L, 1.5, 2.0, -3.0, 400), List.of(down.speaker(), down.channel(), down.sequence(), down.x(), down.y(), down.z(), down.opus().length));
        VoiceNetwork.State crowd = new VoiceNetwork.State(48.0, Collections.nCopies(33, new VoiceNetwork.Member(id, "Rimuru")));
        assertThrows(IllegalArgumentException.class, () -> roundTrip(VoiceNetwork.State.CODEC, crowd));
        assertThrows(IllegalArgumentException.class, () -> roundTrip(VoiceNetwork.Up.CODEC, new VoiceNetwork.Up((byte) 0, 1, new byte[401])));
    }
}
