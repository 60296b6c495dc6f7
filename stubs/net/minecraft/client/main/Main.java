// Stand-in game: does the host's part of starting a Fabric client, then plays commands read from standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.terraformersmc.modmenu.gui.ModsScreen;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_7923;

public final class Main {
    public final class_310 client;
    public final FabricLoaderImpl loader;
    private double mouseX, mouseY;
    /** The mouse button held down, or -1. */
    private int heldButton = -1;

    /** Creates the client, loads the mods and reads the saved options. */
    public Main(Path gameDir, boolean modMenu) throws IOException, ReflectiveOperationException {
        Event.clearAll();
        client = new class_310(gameDir);
        loader = FabricLoaderImpl.start(gameDir, modMenu);
        client.field_1690.load();
    }

    /**
     * Reads only --gameDir and --no-modmenu and then plays commands from standard input, unlike
     * Minecraft's Main, which parses the launch options and runs the game's window and render
     * loop.
     */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        boolean modMenu = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[++i]);
            else if (args[i].equals("--no-modmenu")) modMenu = false;
        }
        Main game = new Main(gameDir, modMenu);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                game.exec(line);
            } catch (RuntimeException e) {
                System.out.println("[error] " + line.trim() + ": " + e);
            }
        }
        game.stop();
        System.exit(0);
    }

    /** Runs one command line; '#' starts a comment. */
    public void exec(String line) throws IOException {
        int comment = line.indexOf('#');
        String command = (comment < 0 ? line : line.substring(0, comment)).trim();
        String[] words = command.split("\\s+");
        String rest = command.substring(words[0].length()).trim();
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(rest);
            case "leave" -> {
                client.field_1687 = null;
                client.field_1724 = null;
                client.connection = null;
                client.serverEntry = null;
            }
            case "lang" -> client.method_1526().code = words[1];
            case "set" -> client.field_1687.setBlock(num(words[1]), num(words[2]), num(words[3]),
                    class_7923.field_41175.method_63535(class_2960.method_60656(words[4])));
            case "tp" -> {
                client.field_1724.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), words.length > 4 ? Float.parseFloat(words[4]) : client.field_1724.yaw);
                client.field_1687.loadAround(client.field_1724);
            }
            case "tick" -> tick(words.length > 1 ? num(words[1]) : 1);
            case "press", "release" -> key(class_3675.keyCode(words[1]), words[0].equals("press"));
            case "click", "unclick" -> mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    words.length > 3 ? num(words[3]) : 0, words[0].equals("click"));
            case "drag" -> drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "scroll" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                if (client.field_1755 != null) client.field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(words[3]));
            }
            case "chat" -> chat(rest);
            case "modmenu" -> {
                if (!loader.isModLoaded("modmenu")) throw new IllegalStateException("Mod Menu is not present");
                ModsScreen mods = new ModsScreen(loader.modMenuEntrypoints);
                client.method_1507(mods);
                mods.pressConfig(0);
            }
            case "frame" -> {
                boolean count = words.length > 1 && words[1].matches("\\d+");
                class_332 context = frame(count ? num(words[1]) : 1);
                context.texts.forEach(System.out::println);
                String file = words.length > (count ? 2 : 1) ? words[count ? 2 : 1] : null;
                if (file != null) ImageIO.write(context.image, "png", new File(file));
            }
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    private static int num(String word) {
        return Integer.parseInt(word);
    }

    /** A new connection to a server with this MOTD, and a new world with the player at 0.5 64 0.5. */
    public void join(String motd) {
        client.connection = new class_634();
        client.serverEntry = new class_642(class_2561.method_43470(motd));
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(0.5, 64, 0.5, 0);
        client.field_1687.loadAround(client.field_1724);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (client.field_1724 != null) client.field_1724.tick();
            // Only the end-of-tick event fires, unlike Fabric, which also fires START_CLIENT_TICK
            // before the client's own tick work.
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(client));
        }
    }

    /** A key goes to the open screen when there is one, else to the bindings; a release always reaches them. */
    public void key(int code, boolean down) {
        class_437 screen = client.field_1755;
        class_11908 input = new class_11908(code, 0, 0);
        if (screen != null && down) screen.method_25404(input);
        else if (screen != null) screen.method_16803(input);
        if (screen == null || !down) class_304.onKey(class_3675.keyboard(code), down);
    }

    public void mouse(double x, double y, int button, boolean down) {
        mouseX = x;
        mouseY = y;
        heldButton = down ? button : -1;
        class_437 screen = client.field_1755;
        if (screen != null && down) screen.method_25402(new class_11909(x, y, button), false);
        else if (screen != null) screen.method_25406(new class_11909(x, y, button));
        if (screen == null || !down) class_304.onKey(class_3675.mouse(button), down);
    }

    public void drag(double x, double y) {
        if (client.field_1755 != null && heldButton >= 0) {
            client.field_1755.method_25403(new class_11909(x, y, heldButton), x - mouseX, y - mouseY);
        }
        mouseX = x;
        mouseY = y;
    }

    /** The server sends a game message; it shows in chat only if every listener allows it. */
    public void chat(String text) {
        class_2561 message = class_2561.method_43470(text);
        if (ClientReceiveMessageEvents.ALLOW_GAME.listeners().stream()
                .allMatch(l -> l.allowReceiveGameMessage(message, false))) {
            client.field_1705.method_1743().method_1812(message);
        }
    }

    /** Draws frames about 16 ms apart: the world's HUD layers, then the open screen. Returns the last. */
    public class_332 frame(int count) {
        class_332 context = null;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                try {
                    // Frames are spaced by a fixed sleep, unlike Minecraft's loop, which paces
                    // frames by its frame limit or vsync.
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            context = new class_332(client.method_22683());
            if (client.field_1687 != null) {
                context.method_25294(0, 0, context.method_51421(), context.method_51443(), 0xFF78A7D8);
                // Tick progress is always 1, where Minecraft passes how far the frame is into the
                // current tick.
                client.field_1705.render(context, ignoreFreeze -> 1f);
            }
            class_437 screen = client.field_1755;
            if (screen != null) {
                screen.method_25420(context, (int) mouseX, (int) mouseY, 1f);
                screen.method_25394(context, (int) mouseX, (int) mouseY, 1f);
            }
        }
        return context;
    }

    /** The game stops: the client-stopping listeners run. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(l -> l.onClientStopping(client));
    }
}
