/*
 * A settings screen whose controls write straight into VoiceClient.settings and VoiceClient.audio.
 * Each button runs its action, calls VoiceClient.changed(), and then rebuilds every widget so the
 * labels show the new values. Each slider maps its 0 to 1 position onto a range and reports every
 * change. init lays out three columns, and the right column is filled from the party the server
 * last sent. render adds a microphone level meter and the device statuses under the controls.
 */
package com.chad.tensuravoice.client;

import com.chad.tensuravoice.network.VoiceNetwork;

import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The voice settings. Every change is saved and sent through VoiceClient.changed(). */
public final class VoiceScreen extends Screen {
    /**
     * The screen shown again by onClose.
     */
    private final Screen previous;

    public VoiceScreen(Screen previous) {
        super(Component.literal("Voice Settings"));
        this.previous = previous;
    }

    @Override
    protected void init() {
        // Read afresh on each init; every button click rebuilds the widgets and so runs init
        // again.
        VoiceSettings settings = VoiceClient.settings;
        VoiceAudio audio = VoiceClient.audio;
        // Three columns of 150-pixel controls, 22 pixels a row.
        int left = width / 2 - 235, middle = width / 2 - 75, right = width / 2 + 85;
        // Each label holds the value as it was at init; the rebuild after a click redraws it.
        button(left, 30, "Voice: " + onOff(settings.enabled), () -> settings.enabled = !settings.enabled);
        button(left, 52, "Mute: " + onOff(settings.muted), () -> settings.muted = !settings.muted);
        button(left, 74, "Deafen: " + onOff(settings.deafened), () -> settings.deafened = !settings.deafened);
        button(left, 96, "Proximity: " + settings.proximity.label(), () -> settings.proximity = settings.proximity.next());
        button(left, 118, "Party: " + settings.party.label(), () -> settings.party = settings.party.next());
        button(left, 140, "Noise suppression: " + onOff(settings.suppression), () -> settings.suppression = !settings.suppression);
        button(left, 162, "Microphone test: " + onOff(audio.testing), () -> audio.testing = !audio.testing);
        button(left, 184, "Restart audio", audio::restart);
        // Before the server has sent its maximum, 64 blocks is assumed, as VoiceClient.range() does.
        double maximum = VoiceClient.state == null ? 64 : Math.max(2, VoiceClient.state.maxRange());
        // Rounded to whole blocks both when it is stored and when it is shown.
        slider(middle, 30, "Hearing distance", settings.hearingDistance, 1, maximum,
                value -> settings.hearingDistance = Math.round(value), value -> Math.round(value) + " blocks");
        slider(middle, 52, "Microphone gain", settings.microphoneGain, 0, 4, value -> settings.microphoneGain = value, VoiceScreen::percent);
        // The same −96 to 0 dB span as the meter, so the white gate mark lines up with the slider.
        slider(middle, 74, "Noise gate", settings.gateDb, -96, 0, value -> settings.gateDb = value, value -> Math.round(value) + " dB");
        slider(middle, 96, "Volume", settings.masterVolume, 0, 2, value -> settings.masterVolume = value, VoiceScreen::percent);
        device(middle, 118, true);
        device(middle, 140, false);
        // One volume for each party member, as many as the column holds.
        List<VoiceNetwork.Member> party = VoiceClient.state == null ? List.of() : VoiceClient.state.party();
        // At most eight rows; the last is at 30 + 7 × 22 = 184, level with Restart audio.
        for (int index = 0; index < Math.min(party.size(), 8); index++) {
            VoiceNetwork.Member member = party.get(index);
            // A member never adjusted starts at 1.0. A change is stored under his UUID, not under
            // his list position.
            slider(right, 30 + index * 22, member.name(), settings.memberVolume(member.id()), 0, 2,
                    value -> settings.memberVolumes.put(member.id(), value), VoiceScreen::percent);
        }
        // At a height of 270 this puts Done at y 244.
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(width / 2 - 75, height - 26, 150, 20).build());
    }

    @Override
    public void onClose() { minecraft.setScreen(previous); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the title, meter and statuses drawn after them lie on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        VoiceAudio audio = VoiceClient.audio;
        graphics.drawCenteredString(font, title.getString(), width / 2, 12, 0xFFFFFFFF);
        // The meter spans -96 to 0 dB; the white mark is the gate, and the bar turns green above it.
        int x = width / 2 - 150, y = 210, gate = x + meter(VoiceClient.settings.gateDb);
        graphics.fill(x, y, x + 300, y + 6, 0xFF202020);
        graphics.fill(x, y, x + meter(audio.levelDb), y + 6, audio.levelDb >= VoiceClient.settings.gateDb ? 0xFF55DD55 : 0xFF808080);
        graphics.fill(gate, y - 2, gate + 1, y + 8, 0xFFFFFFFF);
        graphics.drawString(font, "Microphone: " + audio.inputStatus, x, y + 10, 0xFFA9B7CC);
        graphics.drawString(font, "Output: " + audio.outputStatus, x, y + 21, 0xFFA9B7CC);
    }

    /**
     * Maps −96 to 0 dB linearly onto 0 to 300 pixels, clamped at both ends. For example, −50 dB
     * gives 46/96 × 300 = 143.75, truncated to 143; −120 gives 0 and +6 gives 300.
     */
    private static int meter(double decibels) { return (int) (300 * Math.clamp((decibels + 96) / 96, 0.0, 1.0)); }

    private static String onOff(boolean value) { return value ? "On" : "Off"; }

    /**
     * For example, 1.0 gives "100%" and 0.355 gives 35.5, rounded to "36%".
     */
    private static String percent(double value) { return Math.round(value * 100) + "%"; }

    /**
     * The order is needed: the action changes the value, changed() passes it on, and
     * rebuildWidgets runs init again so that every label and every next-device choice is worked
     * out from the new settings.
     */
    private void button(int x, int y, String label, Runnable action) {
        addRenderableWidget(Button.builder(Component.literal(label), button -> {
            action.run();
            VoiceClient.changed();
            rebuildWidgets();
        }).bounds(x, y, 150, 20).build());
    }

    /** Cycles through the devices Java Sound lists, by name; a change restarts audio on the new device. */
    private void device(int x, int y, boolean capture) {
        List<AudioDevices.Device> devices = AudioDevices.list(capture);
        String selected = capture ? VoiceClient.settings.microphone : VoiceClient.settings.output;
        int index = -1;
        // If ids repeat, the last match wins; no match leaves −1.
        for (int candidate = 0; candidate < devices.size(); candidate++) if (devices.get(candidate).id().equals(selected)) index = candidate;
        // A saved device that is no longer listed shows its id; the next click picks the first listed.
        String name = index < 0 ? selected : devices.get(index).name();
        // From −1 this picks index 0. With three devices and the saved one at index 2, (2 + 1) % 3
        // wraps to 0.
        AudioDevices.Device next = devices.get((index + 1) % devices.size());
        // next is fixed at init; the rebuild after the click works it out again from the new
        // selection.
        button(x, y, (capture ? "Mic: " : "Output: ") + name, () -> {
            if (capture) VoiceClient.settings.microphone = next.id();
            else VoiceClient.settings.output = next.id();
            VoiceClient.audio.restart();
        });
    }

    private void slider(int x, int y, String name, double current, double minimum, double maximum,
            DoubleConsumer apply, DoubleFunction<String> text) {
        // The starting position is clamped. A stored hearing distance of 100 with a maximum of 64
        // gives (100 − 1) / 63 ≈ 1.57, so the knob sits at 1.0 while the setting stays unchanged
        // until the slider moves.
        addRenderableWidget(new AbstractSliderButton(x, y, 150, 20, Component.literal(""), Math.clamp((current - minimum) / (maximum - minimum), 0.0, 1.0)) {
            {
                // Fills in the empty label once, after the superclass has set value.
                updateMessage();
            }

            // For gain (0 to 4), a position of 0.25 gives 1.0.
            private double actual() { return minimum + value * (maximum - minimum); }

            @Override
            protected void updateMessage() { setMessage(Component.literal(name + ": " + text.apply(actual()))); }

            // Runs when the value changes, so each drag step passes the setting on. The widgets
            // are not rebuilt here, since that would replace the slider being dragged.
            @Override
            protected void applyValue() {
                apply.accept(actual());
                VoiceClient.changed();
            }
        });
    }
}
