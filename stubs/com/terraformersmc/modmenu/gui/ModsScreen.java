// Stand-in for Mod Menu's mod list screen: one config button per mod with a config screen.
package com.terraformersmc.modmenu.gui;

import java.util.List;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ModsScreen extends class_437 {
    private final List<ModMenuApi> mods;

    /**
     * Takes the mods; Mod Menu's real ModsScreen takes its parent screen.
     */
    public ModsScreen(List<ModMenuApi> mods) {
        super(class_2561.method_43470("Mods"));
        this.mods = mods;
    }

    /** The config button of the mod at this index opens its screen over this one. */
    public void pressConfig(int index) {
        field_22787.method_1507(mods.get(index).getModConfigScreenFactory().create(this));
    }
}
