/*
 * Tests the client audio path: the microphone gate, Opus framing, conversion between device
 * formats and mono frames, positional gains, capture into outgoing packets, and incoming packets
 * played in stereo. The helpers write a tone as 16-bit little-endian samples to
 * run/microphone.raw, which the capture reads. They also read back run/speakers.raw, where
 * playback writes interleaved left and right samples.
 */
package com.chad.tensuravoice.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chad.tensuravoice.audio.MicrophoneProcessor;
import com.chad.tensuravoice.audio.OpusProfile;
import com.chad.tensuravoice.audio.VoiceRules;
import com.chad.tensuravoice.network.VoiceNetwork;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

/** Capture and playback run through Java Sound on the ALSA device stand-in (stubs/asoundrc). */
class VoiceAudioTest {
    private static short[] tone(int samples) {
        short[] pcm = new short[samples];
        // A 440 Hz sine with a peak of 10000, repeating every RATE/440 samples.
        for (int index = 0; index < samples; index++) pcm[index] = (short) (10000 * Math.sin(index * 2 * Math.PI * 440 / VoiceRules.RATE));
        return pcm;
    }

    /** Puts a 440 Hz tone of the given length at the microphone. */
    static void microphone(int seconds) throws Exception {
        // Two bytes for each mono sample, so the buffer holds seconds × RATE × 2 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(seconds * VoiceRules.RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The view takes the little-endian order set on the line above, so each sample is written
        // low byte first.
        bytes.asShortBuffer().put(tone(seconds * VoiceRules.RATE));
        Files.createDirectories(Path.of("run"));
        Files.write(Path.of("run/microphone.raw"), bytes.array());
    }

    /** The loudest sample at the speakers on the left and on the right. */
    private static int[] speakers() throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Path.of("run/speakers.raw"))).order(ByteOrder.LITTLE_ENDIAN);
        int[] peak = new int[2];
        // Even sample indices are left and odd ones right, so index % 2 picks the channel; a
        // trailing odd byte is left unread.
        for (int index = 0; bytes.remaining() >= 2; index++) peak[index % 2] = Math.max(peak[index % 2], Math.abs(bytes.getShort()));
        return peak;
    }

    @Test
    void gateOpensOnVoiceAndStaysShutOnSilence() {
        MicrophoneProcessor processor = new MicrophoneProcessor();
        // 960 zero samples never open the gate at −50 dB, but the tone with its 10000 peak does.
        assertFalse(processor.process(new short[960], 1, -50, true));
        assertTrue(processor.process(tone(960), 1, -50, true));
    }

    @Test
    void opusFrameDecodesToTwentyMilliseconds() throws Exception {
        byte[] packet = new byte[400];
        // One 960-sample frame fits in 400 bytes, the same Opus size that VoiceNetworkTest shows
        // is the largest accepted.
        int length = OpusProfile.encoder().encode(tone(960), 0, 960, packet, 0, packet.length);
        // The decoder returns the sample count: 960 samples at 48 kHz is 20 ms.
        assertEquals(960, new OpusDecoder(48000, 1).decode(packet, 0, length, new short[960], 0, 960, false));
    }

    @Test
    void deviceFormatsKeepTheSignal() {
        // 20 ms of 44.1 kHz stereo at 1000 on the left and 3000 on the right averages to 2000.
        ByteBuffer stereo = ByteBuffer.allocate(882 * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (stereo.hasRemaining()) stereo.putShort((short) 1000).putShort((short) 3000);
        // 882 stereo frames of 4 bytes each come in, and 960 mono samples, a 48 kHz frame, come
        // out; the constant level has to survive the resampling exactly.
        short[] mono = AudioDevices.monoFrame(stereo.array(), new AudioFormat(44100, 16, 2, true, false));
        short[] expected = new short[960];
        Arrays.fill(expected, (short) 2000);
        assertArrayEquals(expected, mono);
        double[] left = new double[960], right = new double[960];
        Arrays.fill(left, 0.5);
        Arrays.fill(right, -0.25);
        // Samples scale by 32768: 0.5 gives 16384 and −0.25 gives −8192, and 960 stereo frames
        // take 960 × 4 bytes.
        ByteBuffer output = ByteBuffer.wrap(AudioDevices.stereoOutput(left, right, new AudioFormat(48000, 16, 2, true, false))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(List.of((short) 16384, (short) -8192, 960 * 4), List.of(output.getShort(0), output.getShort(2), output.capacity()));
    }

    @Test
    void voiceOnTheRightIsLouderOnTheRightAndFadesWithDistance() {
        // A player facing south (yaw 0) has the west, negative x, on his right.
        double[] near = VoiceRules.gains(VoiceRules.PROXIMITY, -4, 0, 0, 0, 16);
        // Both sources are to the west, at 4 and at 12 blocks.
        double[] far = VoiceRules.gains(VoiceRules.PROXIMITY, -12, 0, 0, 0, 16);
        assertTrue(near[1] > near[0] && far[1] < near[1]);
        // hypot checks the overall level whatever the split between the ears: at 4 blocks the two
        // gains form a vector of length 0.75.
        assertEquals(0.75, Math.hypot(near[0], near[1]), 1e-9);
    }

    @Test
    void captureQueuesFramesAndTheMicrophoneTestPlaysThemBackUnsent() throws Exception {
        microphone(10);
        VoiceAudio audio = new VoiceAudio(new VoiceSettings());
        // Set by hand to what a client tick with V held would set, since no VoiceClient tick runs
        // here.
        audio.channels = 1;
        audio.start();
        VoiceNetwork.Up packet = null;
        // Polls every 20 ms for up to three seconds; on a timeout the message shows inputStatus.
        for (long end = System.nanoTime() + 3_000_000_000L; packet == null && System.nanoTime() < end; Thread.sleep(20)) packet = audio.poll();
        assertNotNull(packet, audio.inputStatus);
        assertEquals(VoiceRules.PROXIMITY, packet.channel());
        // In test mode frames go to the speakers and are not queued, so after 1.5 s the queue must
        // be empty.
        audio.testing = true;
        Thread.sleep(1500);
        assertNull(audio.poll());
        audio.stop();
        // A left peak above 3000 shows that the looped-back tone was played.
        assertTrue(speakers()[0] > 3000);
    }

    @Test
    void incomingVoiceIsMixedByPositionAndItsSpeakerShown() throws Exception {
        VoiceAudio audio = new VoiceAudio(new VoiceSettings());
        audio.start();
        OpusEncoder encoder = OpusProfile.encoder();
        UUID speaker = UUID.randomUUID();
        short[] pcm = tone(960);
        // Fifty 20 ms frames, one every 20 ms: a second of voice with increasing sequences from 0.
        for (int sequence = 0; sequence < 50; sequence++) {
            byte[] opus = new byte[400];
            int length = encoder.encode(pcm, 0, 960, opus, 0, opus.length);
            // Two blocks east of a listener facing south: on his left.
            audio.receive(new VoiceNetwork.Down(speaker, VoiceRules.PROXIMITY, sequence, 2, 0, 0, Arrays.copyOf(opus, length)));
            Thread.sleep(20);
        }
        // Checked before stop, while the speaker is still marked as speaking.
        assertTrue(audio.speaking.containsKey(speaker));
        audio.stop();
        int[] peak = speakers();
        // The source on the left must be more than four times louder on the left than on the
        // right.
        assertTrue(peak[0] > 3000 && peak[1] < peak[0] / 4, Arrays.toString(peak));
    }
}
