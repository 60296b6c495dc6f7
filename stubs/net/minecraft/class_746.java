// Stand-in for Minecraft's ClientPlayerEntity (class_746): position and yaw, with last tick's for lerping.
package net.minecraft;

public class class_746 {
    /**
     * Fixed, unlike Minecraft, where eye height depends on pose and is lower when sneaking or
     * swimming.
     */
    private static final double EYE_HEIGHT = 1.62;

    public double x, y, z;
    public float yaw;
    private double lastX, lastY, lastZ;
    private float lastYaw;

    public class_746(double x, double y, double z, float yaw) {
        moveTo(x, y, z, yaw);
        tick();
    }

    public void moveTo(double x, double y, double z, float yaw) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    /** A new tick starts from where the last one ended. */
    public void tick() {
        lastX = x;
        lastY = y;
        lastZ = z;
        lastYaw = yaw;
    }

    public int method_31477() {
        return (int) Math.floor(x);
    }

    public int method_31479() {
        return (int) Math.floor(z);
    }

    public class_243 method_33571() {
        return new class_243(x, y + EYE_HEIGHT, z);
    }

    public class_243 method_30950(float delta) {
        return new class_243(lastX + (x - lastX) * delta, lastY + (y - lastY) * delta, lastZ + (z - lastZ) * delta);
    }

    public class_243 method_5836(float delta) {
        class_243 feet = method_30950(delta);
        return new class_243(feet.field_1352, feet.field_1351 + EYE_HEIGHT, feet.field_1350);
    }

    public float method_5705(float delta) {
        return lastYaw + (yaw - lastYaw) * delta;
    }
}
