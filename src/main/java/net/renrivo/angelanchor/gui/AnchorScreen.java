package net.renrivo.angelanchor.gui;

import net.renrivo.angelanchor.AngelAnchorClient;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The anchor's own menu screen. It does not pause the game.
 */
public final class AnchorScreen extends class_437 {
	private final class_437 parent;
	private AnchorMenu menu;
	/** The menu key is still held from before it opened (keep-open-on-hold mode). */
	private boolean keyHeld;

	public AnchorScreen(class_437 parent) {
		this(parent, false);
	}

	public AnchorScreen(class_437 parent, boolean keyHeld) {
		super(class_2561.method_43470("AngelAnchor"));
		this.parent = parent;
		this.keyHeld = keyHeld;
	}

	@Override
	protected void method_25426() {
		// The menu is built once and kept across later init calls, such as after a resize, so its
		// state survives; only its layout is redone.
		if (menu == null) {
			// The menu closes through this screen's close method, so it also saves the config and
			// arms the latch.
			menu = new AnchorMenu(field_22787, field_22793, this::method_25419);
		}
		menu.layout(field_22789, field_22790);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25419() {
		AngelAnchorClient client = AngelAnchorClient.get();
		client.config().saveLater();
		// Closing always arms the latch so a held key does not reopen the menu right away.
		client.menuLatch = true;
		field_22787.method_1507(parent);
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
		// Without a world use the default background; inside one, dim it with a translucent overlay.
		if (field_22787.field_1687 == null) {
			super.method_25420(graphics, mouseX, mouseY, deltaTicks);
			return;
		}
		graphics.method_25294(0, 0, field_22789, field_22790, 0x88000000);
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float deltaTicks) {
		menu.render(graphics, mouseX, mouseY);
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// The menu sees the click first; a click it handles never closes the screen.
		if (menu.mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245())) {
			return true;
		}
		class_304 menuKey = AngelAnchorClient.get().menuKey;
		if (menuKey != null && !menuKey.method_1415() && menuKey.method_1433(click) && !keyHeld) {
			method_25419();
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25403(class_11909 click, double unusedX, double unusedY) {
		return menu.mouseDragged(click.comp_4798());
	}

	@Override
	public boolean method_25406(class_11909 click) {
		class_304 menuKey = AngelAnchorClient.get().menuKey;
		// Releasing the menu key, by mouse or keyboard, ends the hold, so the next press closes
		// the menu.
		if (menuKey != null && menuKey.method_1433(click)) {
			keyHeld = false;
		}
		return menu.mouseReleased();
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return menu.mouseScrolled(mouseX, mouseY, verticalAmount);
	}

	@Override
	public boolean method_25404(class_11908 key) {
		if (menu.keyPressed(key)) {
			return true;
		}
		class_304 menuKey = AngelAnchorClient.get().menuKey;
		if (menuKey != null && !menuKey.method_1415() && menuKey.method_1417(key)) {
			// The hold mode only leaves an open menu alone while the key stays pressed;
			// a fresh press after releasing it closes the menu.
			if (!keyHeld) {
				method_25419();
			}
			// The press is consumed even while the key is still held, so it never reaches the
			// default key handling.
			return true;
		}
		return super.method_25404(key);
	}

	@Override
	public boolean method_16803(class_11908 key) {
		class_304 menuKey = AngelAnchorClient.get().menuKey;
		if (menuKey != null && menuKey.method_1417(key)) {
			keyHeld = false;
		}
		return super.method_16803(key);
	}
}
