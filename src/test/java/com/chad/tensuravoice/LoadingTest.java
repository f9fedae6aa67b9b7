/*
 * Checks what loading sets up on each side: a dedicated-server load registers the four payloads,
 * with State at version "2", and creates no client settings, while a client load also creates the
 * audio and the four key mappings.
 */
package com.chad.tensuravoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.chad.tensuravoice.client.VoiceClient;
import com.chad.tensuravoice.example.Example;
import com.chad.tensuravoice.network.VoiceNetwork;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class LoadingTest {
    @Test
    void payloadsRegisterOnBothSidesAndTheClientOnlyOnTheClient() {
        Example.load(Dist.DEDICATED_SERVER);
        assertEquals(4, PayloadRegistrar.REGISTERED.size());
        assertEquals("2", PayloadRegistrar.REGISTERED.get(VoiceNetwork.State.TYPE).version());
        assertNull(VoiceClient.settings);
        Example.load(Dist.CLIENT);
        assertNotNull(VoiceClient.audio);
        assertEquals(4, KeyMapping.ALL.size());
    }
}
