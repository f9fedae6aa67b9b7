/*
 * Mod entry point that sets up voice networking and server handling on both sides, then client
 * setup only on a client.
 */
package com.chad.tensuravoice;

import com.chad.tensuravoice.network.VoiceNetwork;
import com.chad.tensuravoice.server.VoiceServer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("tensura_voice")
public final class TensuraVoice {
    public TensuraVoice(IEventBus bus, Dist dist) {
        VoiceNetwork.init(bus);
        VoiceServer.init();
        if (dist.isClient()) {
            try {
                // Reflection keeps a direct reference to the client class out of this file; any
                // lookup or call failure is rethrown below.
                Class.forName("com.chad.tensuravoice.client.VoiceClient").getMethod("init", IEventBus.class).invoke(null, bus);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot initialize Tensura Voice", exception);
            }
        }
    }
}
