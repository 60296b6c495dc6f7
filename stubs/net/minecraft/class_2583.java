// Stand-in for Minecraft's Style (class_2583): colour and bold only.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 EMPTY = new class_2583(null, null);

    public final Integer color;
    public final Boolean bold;

    class_2583(Integer color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold);
    }
}
