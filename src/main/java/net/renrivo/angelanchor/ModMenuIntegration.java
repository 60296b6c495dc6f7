package net.renrivo.angelanchor;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.renrivo.angelanchor.gui.AnchorScreen;

/**
 * Mod Menu entry point: the config button opens the AngelAnchor screen.
 */
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Fits the factory because the screen is built from the parent screen.
        return AnchorScreen::new;
    }
}
