package net.renrivo.angelanchor;

import java.util.Locale;

import net.renrivo.angelanchor.gui.AnchorScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entrypoint: wires every subsystem and runs the per-tick scan budget. */
public final class AngelAnchorClient implements ClientModInitializer {
	public static final String MOD_ID = "angelanchor";
	public static final String VERSION = "1.2.0";
	public static final Logger LOG = LoggerFactory.getLogger("AngelAnchor");

	/**
	 * Set in onInitializeClient; get() returns null before that.
	 */
	private static AngelAnchorClient instance;

	public static AngelAnchorClient get() { return instance; }

	private AnchorConfig config;
	private final AnchorScanner scanner = new AnchorScanner();
	private final AnchorTarget target = new AnchorTarget();
	private final AnchorHud hud = new AnchorHud();

	public AnchorConfig config() { return config; }

	public AnchorTarget target() { return target; }

	public AnchorScanner scanner() { return scanner; }

	public class_304 toggleKey;
	public class_304 menuKey;
	private boolean greeted;
	private boolean toggleLatch;
	/** Latched per press so the menu opens once. */
	public boolean menuLatch;
	/** World seen last tick, to notice world changes. */
	private Object lastWorld;

	/** Invisible opt-out marker a server can send in chat or its MOTD. */
	public static final String OPT_OUT_HIDDEN = "\u00a7a\u00a7n\u00a7c\u00a7h\u00a7o\u00a7r\u00a7o\u00a7f\u00a7f";
	/** The plain-text form, matched case-insensitively. */
	public static final String OPT_OUT_PLAIN = "angelanchor:off";

	/** This server opted out: everything off. */
	private boolean serverBlocked;

	/** Connection and MOTD seen last tick, to notice a server change. */
	private Object lastHandler;
	private class_2561 lastMotd;

	/** Anchors in radius last tick, for the collected message. */
	private int lastInRadius;
	/** {@code config.enabled} last tick, for the ON<->OFF transition test. */
	private boolean wasEnabled;
	/** Set by a toggle to report the anchor count once the next full pass is done. */
	private boolean announceCount;

	public boolean serverBlocked() { return serverBlocked; }

	/** The one predicate for "scan and draw": switch on, server consent present. */
	public boolean active() { return config.enabled && !serverBlocked; }

	/** True iff the text carries either opt-out tag. */
	static boolean hasOptOut(class_2561 msg) {
		return msg != null && hasOptOut(msg.getString());
	}

	/** Same test against plain text. */
	static boolean hasOptOut(String s) {
		// The hidden marker must match exactly. The plain tag is lowered with Locale.ROOT so the
		// default locale cannot change the letters.
		return s.contains(OPT_OUT_HIDDEN) || s.toLowerCase(Locale.ROOT).contains(OPT_OUT_PLAIN);
	}

	/** Switch everything off for this server and say so once. */
	private void blockByServer(class_310 client) {
		class_634 h = client.method_1562();
		// Recording the connection here keeps tick from seeing it as new and lifting the block at
		// once.
		lastHandler = h;
		// Repeated markers log and message only once.
		if (serverBlocked) return;
		serverBlocked = true;
		scanner.reset();
		target.clear();
		lastInRadius = 0;
		LOG.info("[AngelAnchor] disabled by this server (fair-play opt-out)");
		if (client.field_1705 != null) {
			client.field_1705.method_1758(
				class_2561.method_43470(L.t("angelanchor.msg.server_off"))
					.method_54663(0xFFB060), false);
		}
	}

	@Override
	public void onInitializeClient() {
		instance = this;
		config = AnchorConfig.load();

		// Own category in the controls screen.
		class_304.class_11900 category =
			class_304.class_11900.method_74698(
				class_2960.method_60655(MOD_ID, "main"));
		toggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.angelanchor.toggle", GLFW.GLFW_KEY_J, category));
		menuKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.angelanchor.menu", class_3675.field_16237.method_1444(), category));

		ClientChunkEvents.CHUNK_LOAD.register(scanner::onChunkLoad);
		ClientChunkEvents.CHUNK_UNLOAD.register(scanner::onChunkUnload);
		ClientTickEvents.END_CLIENT_TICK.register(this::tick);

		// A chat line with the opt-out tag blocks the finder on this server. The
		// line is hidden only when nothing but the invisible marker is left.
		ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
			if (!hasOptOut(message)) return true;
			blockByServer(class_310.method_1551());
			// Returning false hides the line. Only the hidden marker is stripped, so a line
			// carrying the plain tag stays visible.
			return !message.getString().replace(OPT_OUT_HIDDEN, "").isBlank();
		});

		// Write any pending config change on shutdown.
		ClientLifecycleEvents.CLIENT_STOPPING.register(c -> config.flush());

		// Draw the arrow right after vanilla's crosshair.
		HudElementRegistry.attachElementAfter(
			VanillaHudElements.CROSSHAIR,
			class_2960.method_60655(MOD_ID, "arrow"),
			hud::render);

		// Starting from the saved state, the first tick sees no OFF->ON edge.
		wasEnabled = config.enabled;
		LOG.info("[AngelAnchor] {} loaded", VERSION);
	}

	private void tick(class_310 client) {
		// Toggle key; on a blocked server it only explains.
		boolean press = false;
		while (toggleKey.method_1436()) press = true;
		if (press && !toggleLatch) {
			if (serverBlocked) {
				client.field_1705.method_1758(
					class_2561.method_43470(L.t("angelanchor.msg.server_off"))
						.method_54663(0xFFB060), false);
			} else {
				setEnabled(!config.enabled, true); // count in the confirmation
			}
		}
		// Stays set while the key is held after a press, blocking another toggle until release.
		toggleLatch = toggleKey.method_1434() && (press || toggleLatch);
		// Menu key: opens the menu once per press, only when no screen is open.
		boolean menuPress = false;
		while (menuKey.method_1436()) menuPress = true;
		// While a screen is open, the menu latch is left as it is.
		if (client.field_1755 == null) {
			if (menuPress && !menuLatch) {
				// The screen is told whether the key is still held.
				boolean holdMode = menuKey.method_1434();
				client.method_1507(new AnchorScreen(null, holdMode));
				menuLatch = true;
			} else {
				menuLatch = menuKey.method_1434() && (menuPress || menuLatch);
			}
		}
		class_634 conn = client.method_1562();
		// Any new connection, null included, lifts the block and forgets the MOTD, so each server
		// is checked afresh.
		if (conn != lastHandler) { lastHandler = conn; serverBlocked = false; lastMotd = null; }
		// The server's MOTD may carry the opt-out too.
		class_642 info = client.method_1558();
		// Compared by reference: only a new MOTD object is checked again.
		if (info != null && info.field_3757 != lastMotd) {
			lastMotd = info.field_3757;
			if (hasOptOut(info.field_3757)) blockByServer(client);
		}
		// New world: the old target means nothing there.
		if (client.field_1687 != lastWorld) { lastWorld = client.field_1687; target.clear(); lastInRadius = 0; }

		class_746 player = client.field_1724;
		if (player == null || client.field_1687 == null) {
			target.clear();
			// A null world makes the scanner drop its cache.
			scanner.tick(null, 0, 0, 0, config.radius, 0);
			return;
		}
		greet(client);

		// Set before the early return so chunk loads stop queueing while off.
		scanner.active = active();
		if (!active()) {
			// Forget everything once, on the ON->OFF edge.
			if (wasEnabled) {
				scanner.reset();
				target.clear();
			}
			wasEnabled = false;
			return;
		}
		// Fresh scan on the OFF->ON edge.
		if (!wasEnabled) scanner.reset();
		wasEnabled = true;

		// Less budget once the first full pass is done.
		long budget = scanner.firstPassDone() ? 400_000 : 2_000_000; // 0.4 ms warm, 2 ms cold
		// The shift floors negative coordinates to the right chunk.
		int playerCX = player.method_31477() >> 4;
		int playerCZ = player.method_31479() >> 4;
		class_243 eye = player.method_33571();
		// Eye height sets the section band, and the same eye position is used for target
		// distances.
		scanner.tick(client.field_1687, playerCX, playerCZ, eye.field_1351,
			config.radius, budget);
		target.update(scanner, client.field_1687,
			eye.field_1352, eye.field_1351, eye.field_1350, config.radius);
		// After the update so inRadius is this tick's count.
		if (announceCount && scanner.firstPassDone()) {
			announceCount = false;
			int n = target.inRadius();
			client.field_1705.method_1758(
				n > 0 ? class_2561.method_43470(L.f("angelanchor.msg.count", config.radius))
					.method_10852(class_2561.method_43470(Integer.toString(n)).method_54663(accentText()))
				: class_2561.method_43470(L.f("angelanchor.msg.none", config.radius))
					.method_54663(0xA0A0A8),
				false);
		}
		// The target vanished close by and no anchor is left in range.
		if (target.consumeCollected() && target.inRadius() == 0 && lastInRadius > 0) {
			client.field_1705.method_1758(
				class_2561.method_43470(L.t("angelanchor.msg.collected"))
					.method_54663(accentText()), false);
		}
		lastInRadius = target.inRadius();
	}

	/** Flip the finder; with {@code count} the change is shown and the count follows
		after the next full pass. */
	public void setEnabled(boolean value, boolean count) {
		config.enabled = value;
		config.saveLater();
		announceCount = value && count;
		class_310 client = class_310.method_1551();
		if (count && client.field_1705 != null) {
			class_5250 m =
				class_2561.method_43470(L.t("angelanchor.msg.finder"))
					.method_10852(value ? class_2561.method_43470(L.t("angelanchor.msg.on"))
						.method_54663(accentText())
					: class_2561.method_43470(L.t("angelanchor.msg.off"))
						.method_54663(0xA0A0A8));
			client.field_1705.method_1758(m, false);
		}
	}

	/** The accent brightened toward white — the confirmations' one readability rule. */
	private int accentText() {
		int a = config.accent;
		int r = a >> 16 & 0xFF, g = a >> 8 & 0xFF, b = a & 0xFF;
		// Each channel moves a quarter of the way to 255: 0x000000 gives 0x3F3F3F; 0xFF0000 gives
		// 0xFF3F3F.
		return (r + (255 - r) / 4) << 16 | (g + (255 - g) / 4) << 8 | (b + (255 - b) / 4);
	}

	/**
	 * Chat greeting on the first tick in a world, once per version: a short
	 * update note, or on first install a hello naming the toggle key and where
	 * to configure the mod.
	 */
	private void greet(class_310 client) {
		if (greeted) return;
		// Set before the checks, so greet does its work at most once per session, across world
		// changes too.
		greeted = true;
		if (VERSION.equals(config.seenVersion)) return;
		// A differing non-empty seenVersion gives the update note, an empty one the hello.
		boolean updated = !config.seenVersion.isEmpty();
		config.seenVersion = VERSION;
		config.saveLater(); // booting a new version must not re-greet
		// Uses the key's current binding.
		String key = toggleKey.method_16007().getString();
		// Branded prefix in the accent colour, the text in white.
		class_2561 prefix = class_2561.method_43470("[AngelAnchor] ").method_54663(accentText());
		if (updated) {
			client.field_1705.method_1743().method_1812(prefix.method_27661().method_10852(
				class_2561.method_43470(L.f("angelanchor.chat.updated", VERSION))
					.method_54663(0xFFFFFF)));
			return;
		}
		client.field_1705.method_1743().method_1812(prefix.method_27661()
			.method_10852(class_2561.method_43470(L.f("angelanchor.chat.hello", 50))
				.method_54663(0xFFFFFF))
			.method_10852(class_2561.method_43470(key).method_54663(accentText()))
			.method_10852(class_2561.method_43470(L.t(FabricLoader.getInstance().isModLoaded("modmenu")
				? "angelanchor.chat.hello_tail" : "angelanchor.chat.hello_tail_controls"))
				.method_54663(0xFFFFFF)));
	}
}
