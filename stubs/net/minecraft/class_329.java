// Stand-in for Minecraft's InGameHud (class_329): overlay line, chat and the HUD layers in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;

public class class_329 {
    private final class_338 chat = new class_338();
    public class_2561 overlay;
    /** HUD layers in drawing order, starting with the vanilla crosshair. */
    private final List<Map.Entry<class_2960, HudElement>> layers =
            new ArrayList<>(List.of(Map.entry(VanillaHudElements.CROSSHAIR, class_329::crosshair)));

    public void method_1758(class_2561 text, boolean tinted) {
        // The tinted flag is ignored here, unlike the game, where it cycles the overlay's colour.
        overlay = text;
        System.out.println("[overlay] " + text.getString());
    }

    public class_338 method_1743() {
        return chat;
    }

    public void attachAfter(class_2960 after, class_2960 id, HudElement element) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(after)) {
                layers.add(i + 1, Map.entry(id, element));
                return;
            }
        }
        throw new IllegalArgumentException("no HUD layer " + after);
    }

    public void render(class_332 context, class_9779 tickCounter) {
        for (Map.Entry<class_2960, HudElement> layer : layers) {
            layer.getValue().render(context, tickCounter);
        }
    }

    /**
     * Two plain filled bars, unlike the game, which draws a sprite blended inversely against the
     * scene.
     */
    private static void crosshair(class_332 g, class_9779 tickCounter) {
        int cx = g.method_51421() / 2, cy = g.method_51443() / 2;
        g.method_25294(cx - 4, cy, cx + 5, cy + 1, 0xFFE6E6E6);
        g.method_25294(cx, cy - 4, cx + 1, cy + 5, 0xFFE6E6E6);
    }
}
