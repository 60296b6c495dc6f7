// Stand-in for Fabric Loader itself: reads each fabric.mod.json on the class path and starts its entry points.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static FabricLoaderImpl instance;

    private final Path gameDir;
    /** The game, the loader and the API stand-ins count as loaded mods too. */
    private final Set<String> mods = new HashSet<>(Set.of("minecraft", "fabricloader", "fabric-api"));
    /** The "modmenu" entry points, kept for Mod Menu when it is present. */
    public final List<ModMenuApi> modMenuEntrypoints = new ArrayList<>();

    private FabricLoaderImpl(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Creates every mod's entry points and runs the "client" ones. */
    public static FabricLoaderImpl start(Path gameDir, boolean modMenu) throws IOException, ReflectiveOperationException {
        FabricLoaderImpl loader = new FabricLoaderImpl(gameDir);
        instance = loader;
        if (modMenu) loader.mods.add("modmenu");
        List<ClientModInitializer> clients = new ArrayList<>();
        // Only fabric.mod.json files on the class path are read, with no dependency checks and no
        // "main" entry points, both of which Fabric Loader handles.
        for (URL file : Collections.list(FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                loader.mods.add(mod.get("id").getAsString());
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                for (Object entrypoint : create(entrypoints, "client")) clients.add((ClientModInitializer) entrypoint);
                if (modMenu) {
                    for (Object entrypoint : create(entrypoints, "modmenu")) loader.modMenuEntrypoints.add((ModMenuApi) entrypoint);
                }
            }
        }
        for (ClientModInitializer client : clients) client.onInitializeClient();
        return loader;
    }

    private static List<Object> create(JsonObject entrypoints, String kind) throws ReflectiveOperationException {
        List<Object> created = new ArrayList<>();
        JsonArray names = entrypoints == null ? null : entrypoints.getAsJsonArray(kind);
        if (names == null) return created;
        for (JsonElement name : names) {
            // Only plain class names with a no-argument constructor work here, unlike Fabric
            // Loader, which also takes the object and Class::member forms.
            created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return created;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
