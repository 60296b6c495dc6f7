// Stand-in for Minecraft's Screen (class_437), with the input methods of Element flattened into it.
package net.minecraft;

public abstract class class_437 {
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
    }

    /** Called by setScreen: sizes the screen to the GUI and builds it. */
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25296(0, 0, field_22789, field_22790, 0xFF202028, 0xFF101014);
    }

    /**
     * Draws nothing, unlike Minecraft's Screen, which draws the widgets added to it.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    /** Escape closes the screen. */
    public boolean method_25404(class_11908 key) {
        // Escape always closes here, with no shouldCloseOnEsc check and no Tab focus navigation,
        // both of which Minecraft's Screen has.
        if (key.method_74228() == 256) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_16803(class_11908 key) {
        return false;
    }
}
