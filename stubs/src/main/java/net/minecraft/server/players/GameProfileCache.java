// Stand-in for Minecraft's GameProfileCache: names of players who have joined, kept in <world>/usercache.json.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    public GameProfileCache(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            // This reads a JSON object from UUID to name, while the real file is an array of
            // entries with name, UUID and expiry date.
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : o.keySet()) {
                UUID id = UUID.fromString(key);
                profiles.put(id, new GameProfile(id, o.get(key).getAsString()));
            }
        }
    }

    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
        JsonObject o = new JsonObject();
        profiles.forEach((id, p) -> o.addProperty(id.toString(), p.getName()));
        try {
            Files.writeString(file, o.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<GameProfile> get(UUID uuid) { return Optional.ofNullable(profiles.get(uuid)); }
    public Optional<GameProfile> m_11002_(UUID uuid) { return get(uuid); }
}
