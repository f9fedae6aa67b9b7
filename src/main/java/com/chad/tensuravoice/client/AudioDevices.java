/*
 * Lists Java Sound mixers, opens capture or playback lines, and converts between device PCM and
 * the 960-sample mono voice frame. Devices are identified by a joined name, vendor and description
 * string, and an empty id means the system default. open tries formats in a fixed order and
 * returns a started line that the caller must close. monoFrame and stereoOutput resample linearly
 * and read or write 16-bit little-endian signed samples, the formats open requests.
 */
package com.chad.tensuravoice.client;

import com.chad.tensuravoice.audio.VoiceRules;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public final class AudioDevices {
    public record Device(String id, String name) {
    }

    private AudioDevices() {
    }

    private static String id(Mixer.Info info) {
        // Joining three fields separates mixers that share a display name; the same string is
        // stored in Device.id and matched in open.
        return info.getName() + " | " + info.getVendor() + " | " + info.getDescription();
    }

    public static List<Device> list(boolean capture) {
        List<Device> devices = new ArrayList<>();
        // The default entry always comes first, with an empty id.
        devices.add(new Device("", "System default"));
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            Line.Info[] lines = capture ? mixer.getTargetLineInfo() : mixer.getSourceLineInfo();
            // Only mixers exposing a line in the requested direction are listed; List.copyOf
            // returns an unmodifiable list.
            if (lines.length > 0) devices.add(new Device(id(info), info.getName()));
        }
        return List.copyOf(devices);
    }

    public static DataLine open(boolean capture, String selectedId) throws LineUnavailableException {
        Mixer.Info selected = null;
        if (!selectedId.isEmpty()) {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (id(info).equals(selectedId)) {
                    selected = info;
                    break;
                }
            }
            // A saved device that matches no mixer fails here rather than falling back to the
            // default.
            if (selected == null) throw new LineUnavailableException("Selected " + (capture ? "microphone" : "output") + " is disconnected. Select another device.");
        }
        Exception last = null;
        // Try common sample rates and channel layouts until one opens
        for (int rate : new int[]{48000, 44100, 16000}) {
            // Capture tries mono before stereo; playback opens only stereo, matching the 4-byte
            // frames stereoOutput writes.
            for (int channels : capture ? new int[]{1, 2} : new int[]{2}) {
                AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
                DataLine line = null;
                try {
                    Class<? extends DataLine> type = capture ? TargetDataLine.class : SourceDataLine.class;
                    DataLine.Info info = new DataLine.Info(type, format);
                    line = selected == null ? (DataLine) AudioSystem.getLine(info) : (DataLine) AudioSystem.getMixer(selected).getLine(info);
                    // Buffer holds 100 ms, e.g. 4800 frames × 2 channels × 2 bytes = 19200 bytes
                    // at 48 kHz.
                    int size = rate / 10 * channels * 2;
                    if (capture) ((TargetDataLine) line).open(format, size);
                    else ((SourceDataLine) line).open(format, size);
                    line.start();
                    return line;
                } catch (Exception exception) {
                    last = exception;
                    // Closes a line that was obtained but failed to open or start before the next
                    // format is tried.
                    if (line != null) line.close();
                }
            }
        }
        // Only the last failure's message is reported.
        throw new LineUnavailableException("Cannot open " + (capture ? "microphone" : "stereo output") + ": " + (last == null ? "no supported PCM format" : last.getMessage()));
    }

    public static short[] monoFrame(byte[] pcm, AudioFormat format) {
        int channels = format.getChannels();
        // Frame count comes from the buffer length, dropping any partial trailing frame; pcm must
        // hold at least one whole frame.
        int sourceFrames = pcm.length / (2 * channels);
        short[] mono = new short[VoiceRules.FRAME];
        for (int output = 0; output < mono.length; output++) {
            // Maps each output sample to a fractional source position; a 44.1 kHz 20 ms buffer has
            // 882 frames, so output 100 reads 91.875 and blends frames 91 and 92.
            double source = (double) output * sourceFrames / mono.length;
            int index = (int) source;
            int next = Math.min(sourceFrames - 1, index + 1);
            double fraction = source - index;
            double sum = 0;
            for (int channel = 0; channel < channels; channel++) {
                int low = (index * channels + channel) * 2;
                int high = (next * channels + channel) * 2;
                // Low byte is masked to unsigned; the high byte keeps its sign through the shift.
                short a = (short) ((pcm[low] & 255) | (pcm[low + 1] << 8));
                short b = (short) ((pcm[high] & 255) | (pcm[high + 1] << 8));
                sum += a + (b - a) * fraction;
            }
            // Channels are averaged into one mono sample.
            mono[output] = (short) Math.round(sum / channels);
        }
        return mono;
    }

    public static byte[] stereoOutput(double[] left, double[] right, AudioFormat format) {
        // Output always spans 20 ms at the line's rate, e.g. 882 frames of 4 bytes at 44.1 kHz.
        int outputFrames = (int) format.getSampleRate() / 50;
        byte[] data = new byte[outputFrames * 4];
        double peak = 1;
        // Scale starts at 1 and grows only when a sample exceeds 0.98, so a loud mix is scaled
        // down as a whole; e.g. a 1.96 peak halves every sample.
        for (int index = 0; index < left.length; index++) peak = Math.max(peak, Math.max(Math.abs(left[index]), Math.abs(right[index])) / 0.98);
        // left and right must have the same length, since both are read at the same indices.
        for (int frame = 0; frame < outputFrames; frame++) {
            double source = (double) frame * left.length / outputFrames;
            int index = (int) source;
            int next = Math.min(left.length - 1, index + 1);
            double fraction = source - index;
            for (int channel = 0; channel < 2; channel++) {
                double input = channel == 0 ? left[index] * (1 - fraction) + left[next] * fraction : right[index] * (1 - fraction) + right[next] * fraction;
                int value = Math.clamp(Math.round(input / peak * 32768), -32768, 32767);
                int offset = frame * 4 + channel * 2;
                // Each sample is written little-endian, low byte first.
                data[offset] = (byte) value;
                data[offset + 1] = (byte) (value >> 8);
            }
        }
        return data;
    }
}
