// Stand-in for NeoForge's HandlerThread: the thread payload handlers run on. The stand-in network runs them at once, on the sender's thread.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN
}
