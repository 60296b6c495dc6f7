// Stand-in for Fabric API's HudElementRegistry: adds a layer to the game's HUD.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;
import net.minecraft.class_310;

public interface HudElementRegistry {
    static void attachElementAfter(class_2960 afterThis, class_2960 identifier, HudElement element) {
        class_310.method_1551().field_1705.attachAfter(afterThis, identifier, element);
    }
}
