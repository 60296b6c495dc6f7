// Stand-in for Minecraft's Registry (class_2378): lookup by id.
package net.minecraft;

public interface class_2378<T> {
    T method_63535(class_2960 id);
}
