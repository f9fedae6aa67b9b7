/*
 * Captures microphone audio on one daemon thread, Opus-encodes each 20 ms block per allowed
 * channel and queues the packets for the client tick to drain through poll. A second daemon thread
 * mixes the decoded incoming packets into stereo frames and writes them to the output line. The
 * public volatile fields are written by the client thread and read by both audio threads. A
 * Session owns the two lines and the per-speaker streams map, and all access to that map
 * synchronizes on it. receive does nothing until start has made a session, and stop resets the
 * transmit state so a later start begins fresh.
 */
package com.chad.tensuravoice.client;

import com.chad.tensuravoice.audio.MicrophoneProcessor;
import com.chad.tensuravoice.audio.OpusProfile;
import com.chad.tensuravoice.audio.VoiceRules;
import com.chad.tensuravoice.network.VoiceNetwork;
import com.mojang.logging.LogUtils;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public final class VoiceAudio {
    private final VoiceSettings settings;

    public record Listener(double x, double y, double z, double yaw, double range) {}
    private record Outgoing(VoiceNetwork.Up packet, long at) {}
    private record Incoming(VoiceNetwork.Down packet, long at) {}
    private record Key(UUID id, byte channel) {}

    /**
     * Bounded at twelve frames; offer drops the oldest entry when full, so a stalled tick loses
     * stale audio rather than blocking capture.
     */
    private final ArrayBlockingQueue<Outgoing> outgoing = new ArrayBlockingQueue<>(12);
    /**
     * One counter per channel index 0 and 1, kept on the outer object, so stop and restart do not
     * reset sequence numbers.
     */
    private final AtomicLong[] sequences = {new AtomicLong(), new AtomicLong()};
    private volatile long lastTransmission;

    /**
     * Bitmask in which bit (1 << channel) allows capture on that channel; 0 sends nothing.
     */
    public volatile int channels;
    public volatile boolean testing;
    /**
     * True only if poll handed out a packet within the last 250 ms; stop resets the stamp to 0,
     * which always reads false.
     */
    public boolean transmitting() { return lastTransmission != 0L && System.nanoTime() - lastTransmission < 250_000_000L; }
    public volatile Listener listener = new Listener(0, 0, 0, 0, 32);
    public volatile Set<UUID> party = Set.of();
    public volatile double levelDb = -96.0;
    public volatile String inputStatus = "Not started", outputStatus = "Not started";
    /**
     * Speaker id mapped to the nanoTime of their last audible mixed frame; playback prunes entries
     * older than 600 ms.
     */
    public final Map<UUID, Long> speaking = new ConcurrentHashMap<>();
    private Session session;

    public VoiceAudio(VoiceSettings settings) { this.settings = settings; }

    public synchronized void start() {
        if (session == null) { session = new Session(); session.start(); }
    }

    public synchronized void stop() {
        if (session != null) { session.close(); session = null; }
        outgoing.clear();
        speaking.clear();
        lastTransmission = 0;
        levelDb = -96.0;
        channels = 0;
        testing = false;
    }

    public synchronized void restart() { stop(); start(); }

    public void discardOutgoing() { outgoing.clear(); }

    public synchronized void clearProximity() {
        if (session != null) synchronized (session.streams) {
            session.streams.keySet().removeIf(key -> key.channel == VoiceRules.PROXIMITY);
        }
    }

    /**
     * Discards queued packets older than 200 ms, those whose channel bit is no longer set, and all
     * packets while testing, muted or deafened, then returns the first one that remains. Example:
     * with channels == 1, a party packet needs bit 2, and 1 & 2 == 0, so it is dropped. Returns
     * null once the queue is empty.
     */
    public VoiceNetwork.Up poll() {
        Outgoing next;
        while ((next = outgoing.poll()) != null) {
            int required = next.packet.channel() == VoiceRules.PARTY ? 2 : 1;
            if (System.nanoTime() - next.at < 200_000_000L && (channels & required) != 0
                    && !testing && !settings.muted && !settings.deafened) {
                lastTransmission = System.nanoTime();
                return next.packet;
            }
        }
        return null;
    }

    public synchronized void receive(VoiceNetwork.Down packet) {
        // Packets are dropped when there is no session, while deafened, or on an invalid channel;
        // party audio is also dropped from speakers missing from the roster.
        if (session == null || settings.deafened || !VoiceRules.validChannel(packet.channel())) return;
        if (packet.channel() == VoiceRules.PARTY && !party.contains(packet.speaker())) return;
        session.enqueue(packet);
    }

    public synchronized void roster(Set<UUID> ids) {
        // Copies the roster so later changes to the caller's set are not seen, then prunes party
        // streams of members who left.
        party = Set.copyOf(ids);
        if (session != null) session.trimParty();
    }

    private static <T> void offer(ArrayBlockingQueue<T> queue, T value) {
        // When the queue is full the oldest element is removed so the newest value still goes in.
        if (!queue.offer(value)) { queue.poll(); queue.offer(value); }
    }

    /**
     * Owns the capture and playback lines and the per-speaker decode state; alive is the single
     * flag that ends both thread loops.
     */
    private final class Session {
        volatile boolean alive = true;
        volatile TargetDataLine microphone;
        volatile SourceDataLine speakers;
        final Map<Key, Stream> streams = new LinkedHashMap<>();
        volatile short[] monitor;

        void start() {
            thread("Tensura Voice capture", this::capture);
            thread("Tensura Voice playback", this::playback);
        }

        void thread(String name, Runnable action) {
            Thread thread = new Thread(action, name);
            thread.setDaemon(true);
            thread.start();
        }

        void close() {
            // alive is cleared first, so a read or write that returns 0 after the lines close
            // counts as shutdown and not as a device failure.
            alive = false;
            TargetDataLine line = microphone;
            if (line != null) { line.stop(); line.flush(); line.close(); }
            SourceDataLine output = speakers;
            if (output != null) { output.stop(); output.flush(); output.close(); }
            synchronized (streams) { streams.clear(); }
            monitor = null;
        }

        void failure(boolean capture, Exception exception) {
            // Errors raised after close are expected and are not reported; otherwise the status
            // shows the message, or the exception class name when there is none.
            if (!alive) return;
            String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            if (capture) inputStatus = message; else outputStatus = message;
            LogUtils.getLogger().warn("Tensura Voice {}: {}", capture ? "capture" : "playback", message);
        }

        void capture() {
            try {
                TargetDataLine line = (TargetDataLine) AudioDevices.open(true, settings.microphone);
                // Stored before alive is checked, so if close ran while the device was opening,
                // this thread still closes the line it opened.
                microphone = line;
                if (!alive) { line.close(); return; }
                inputStatus = "Microphone ready";
                MicrophoneProcessor processor = new MicrophoneProcessor();
                OpusEncoder[] encoders = new OpusEncoder[2];
                boolean[] streaming = new boolean[2];
                AudioFormat format = line.getFormat();
                // Holds one fiftieth of a second of frames, e.g. 48000 Hz with 4-byte frames gives
                // 960 × 4 = 3840 bytes.
                byte[] bytes = new byte[(int) format.getSampleRate() / 50 * format.getFrameSize()];
                while (alive) {
                    int offset = 0;
                    // Fills the whole block; a read of 0 while still alive means the device went
                    // away, and the thrown exception ends capture.
                    while (alive && offset < bytes.length) {
                        int read = line.read(bytes, offset, bytes.length - offset);
                        if (read >= 1) offset += read;
                        else if (alive) throw new LineUnavailableException("Microphone stopped. Reconnect it and restart audio.");
                        else break;
                    }
                    // A partial block only happens when alive turned false, so it is skipped and
                    // the loop exits.
                    if (offset != bytes.length) continue;
                    short[] pcm = AudioDevices.monoFrame(bytes, format);
                    boolean voice = processor.process(pcm, settings.microphoneGain, settings.gateDb, settings.suppression);
                    levelDb = processor.levelDb;
                    // In test mode the frame goes to playback through monitor, and streaming is
                    // reset so the next real burst starts a new encoder.
                    if (testing) {
                        monitor = pcm;
                        Arrays.fill(streaming, false);
                        continue;
                    }
                    // Muted or deafened forces the mask to 0, which ends every burst.
                    int allowed = settings.muted || settings.deafened ? 0 : channels;
                    for (byte channel = 0; channel < 2; channel++) {
                        boolean send = voice && (allowed & (1 << channel)) != 0;
                        if (!send) { streaming[channel] = false; continue; }
                        // A new burst skips a sequence number and starts a fresh encoder.
                        if (!streaming[channel]) { sequences[channel].incrementAndGet(); encoders[channel] = OpusProfile.encoder(); }
                        streaming[channel] = true;
                        byte[] encoded = new byte[VoiceRules.MAX_OPUS];
                        // Encodes VoiceRules.FRAME samples into a buffer of at most MAX_OPUS
                        // bytes; only the returned length is copied into the packet.
                        int length = encoders[channel].encode(pcm, 0, VoiceRules.FRAME, encoded, 0, encoded.length);
                        // The nanoTime stamp lets poll drop the packet once it is 200 ms old.
                        if (alive) offer(outgoing, new Outgoing(new VoiceNetwork.Up(channel, sequences[channel].incrementAndGet(), Arrays.copyOf(encoded, length)), System.nanoTime()));
                    }
                }
            } catch (Exception exception) { failure(true, exception); }
            finally {
                TargetDataLine line = microphone;
                if (line != null) line.close();
                microphone = null;
            }
        }

        void enqueue(VoiceNetwork.Down packet) {
            // Caps the map at 48 speaker/channel keys; packets for new keys beyond that are
            // dropped, and each stream's queue of 15 keeps the newest.
            synchronized (streams) {
                Key key = new Key(packet.speaker(), packet.channel());
                Stream stream = streams.get(key);
                if (stream == null) {
                    if (streams.size() >= 48) return;
                    streams.put(key, stream = new Stream());
                }
                offer(stream.queue, new Incoming(packet, System.nanoTime()));
            }
        }

        void trimParty() {
            synchronized (streams) {
                streams.keySet().removeIf(key -> key.channel == VoiceRules.PARTY && !party.contains(key.id));
            }
        }

        /**
         * Each pass mixes one FRAME of every stream into left and right and writes it; the
         * blocking write paces the loop to the device.
         */
        void playback() {
            try {
                SourceDataLine line = (SourceDataLine) AudioDevices.open(false, settings.output);
                speakers = line;
                if (!alive) { line.close(); return; }
                outputStatus = "Stereo output ready";
                while (alive) {
                    double[] left = new double[VoiceRules.FRAME], right = new double[VoiceRules.FRAME];
                    long now = System.nanoTime();
                    // Read once per frame so every stream in this frame is panned against the same
                    // listener position.
                    Listener snapshot = listener;
                    synchronized (streams) {
                        Iterator<Map.Entry<Key, Stream>> iterator = streams.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Key, Stream> entry = iterator.next();
                            Key key = entry.getKey();
                            Stream stream = entry.getValue();
                            // Repeats the roster check so party streams end even if a packet
                            // arrived before trimParty ran.
                            if (key.channel == VoiceRules.PARTY && !party.contains(key.id)) { iterator.remove(); continue; }
                            Incoming first = stream.queue.peek();
                            // Jitter buffer: a stream does not start until its oldest packet is at
                            // least 60 ms old. An idle unstarted stream is removed 2 s after its
                            // last decoded packet.
                            if (!stream.started) {
                                if (first == null) { if (now - stream.lastAt > 2_000_000_000L) iterator.remove(); continue; }
                                if (now - first.at < 60_000_000L) continue;
                                stream.started = true;
                            }
                            Incoming current = stream.queue.poll();
                            while (current != null && now - current.at > 300_000_000L) current = stream.queue.poll();
                            boolean missed = current == null;
                            // A missing packet is concealed for up to three frames in a row:
                            // missing goes 1, 2, 3, and on the fourth the stream stops and
                            // rebuffers. Concealment needs an existing decoder and a last packet.
                            if (missed && (stream.decoder == null || stream.lastPacket == null || ++stream.missing > 3)) {
                                stream.started = false;
                                if (now - stream.lastAt > 2_000_000_000L) iterator.remove();
                                continue;
                            }
                            // While deafened or testing, queued audio is thrown away so it does
                            // not play late afterwards.
                            if (settings.deafened || testing) { stream.queue.clear(); continue; }
                            VoiceNetwork.Down packet = missed ? stream.lastPacket : current.packet;
                            // Duplicates and out-of-order packets, whose sequence is at or below
                            // the last one played, are dropped.
                            if (!missed && packet.sequence() <= stream.sequence) continue;
                            try {
                                // A fresh decoder is made when there is none, after a gap over 250
                                // ms, or when the sequence is not consecutive, such as the number
                                // skipped at each new capture burst (last 10, packet 12 → new
                                // decoder). Any exception resets the decoder and clears the queue.
                                if (!missed && (stream.decoder == null || now - stream.lastAt > 250_000_000L || packet.sequence() != stream.sequence + 1)) stream.decoder = new OpusDecoder(VoiceRules.RATE, 1);
                                short[] pcm = new short[VoiceRules.FRAME];
                                // A null buffer with length 0 asks the decoder for a
                                // loss-concealment frame.
                                int count = stream.decoder.decode(missed ? null : packet.opus(), 0, missed ? 0 : packet.opus().length, pcm, 0, VoiceRules.FRAME, false);
                                if (count != VoiceRules.FRAME) continue;
                                // Only real packets advance the stream state; a concealed frame
                                // reuses lastPacket's position for panning.
                                if (!missed) { stream.sequence = packet.sequence(); stream.lastAt = now; stream.lastPacket = packet; stream.missing = 0; }
                                double[] gains = VoiceRules.gains(key.channel, packet.x() - snapshot.x, packet.y() - snapshot.y, packet.z() - snapshot.z, snapshot.yaw, snapshot.range);
                                double volume = settings.masterVolume * (key.channel == VoiceRules.PARTY ? settings.memberVolume(key.id) : 1);
                                for (int index = 0; index < VoiceRules.FRAME; index++) {
                                    // Scales 16-bit samples to −1..1, e.g. 16384 gives 0.5 before
                                    // volume.
                                    double sample = (pcm[index] / 32768.0) * volume;
                                    left[index] += sample * gains[0];
                                    right[index] += sample * gains[1];
                                }
                                // A member whose volume works out to 0 is not listed as speaking.
                                if (volume > 0) speaking.put(key.id, now);
                            } catch (Exception ignored) { stream.decoder = null; stream.queue.clear(); }
                        }
                    }
                    // Taking monitor and clearing it plays each test frame once; in test mode it
                    // replaces the whole mix.
                    short[] localMonitor = monitor;
                    monitor = null;
                    if (testing && localMonitor != null && !settings.deafened) {
                        for (int index = 0; index < VoiceRules.FRAME; index++) {
                            left[index] = right[index] = (localMonitor[index] / 32768.0) * settings.masterVolume;
                        }
                    }
                    byte[] bytes = AudioDevices.stereoOutput(left, right, line.getFormat());
                    int written = 0;
                    // Write loop: a write of 0 while alive means the output device went away.
                    while (alive && written < bytes.length) {
                        int count = line.write(bytes, written, bytes.length - written);
                        if (count >= 1) written += count;
                        else if (alive) throw new LineUnavailableException("Output stopped. Reconnect it and restart audio.");
                        else break;
                    }
                    speaking.entrySet().removeIf(entry -> now - entry.getValue() > 600_000_000L);
                }
            } catch (Exception exception) { failure(false, exception); }
            finally {
                SourceDataLine line = speakers;
                if (line != null) line.close();
                speakers = null;
            }
        }

        /**
         * Per speaker/channel state. sequence starts at −1 so the first packet, even number 0, is
         * accepted, and lastAt starts at creation so an unused stream expires after 2 s.
         */
        final class Stream {
            final ArrayBlockingQueue<Incoming> queue = new ArrayBlockingQueue<>(15);
            OpusDecoder decoder;
            VoiceNetwork.Down lastPacket;
            boolean started;
            int missing;
            long sequence = -1;
            long lastAt = System.nanoTime();
        }
    }
}
