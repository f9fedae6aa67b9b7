package com.chad.tensuravoice.client;

import com.chad.tensuravoice.audio.VoiceRules;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/** The player's voice settings, kept in config/tensura_voice-client.json. */
public final class VoiceSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public boolean enabled = true, muted, deafened;
    // Both channels start on push to talk, the V and B keys.
    public VoiceRules.Mode proximity = VoiceRules.Mode.PUSH_TO_TALK, party = VoiceRules.Mode.PUSH_TO_TALK;
    // 32 blocks is the server's default range.
    public double hearingDistance = 32.0, microphoneGain = 1.0, gateDb = -50.0, masterVolume = 1.0;
    public boolean suppression = true;
    /** AudioDevices ids; empty selects the system default. */
    public String microphone = "", output = "";
    public Map<UUID, Double> memberVolumes = new HashMap<>();

    public double memberVolume(UUID id) { return memberVolumes.getOrDefault(id, 1.0); }

    private static Path path() { return FMLPaths.CONFIGDIR.get().resolve("tensura_voice-client.json"); }

    /** A missing file gets the defaults written to it. */
    public static VoiceSettings load() {
        Path path = path();
        try {
            if (Files.exists(path)) return GSON.fromJson(Files.readString(path), VoiceSettings.class);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read voice settings: " + path, exception);
        }
        VoiceSettings settings = new VoiceSettings();
        settings.save();
        return settings;
    }

    public void save() {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(this));
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Cannot save voice settings {}: {}", path, exception.getMessage());
        }
    }
}
