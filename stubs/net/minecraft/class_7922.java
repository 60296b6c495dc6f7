// Stand-in for Minecraft's DefaultedRegistry (class_7922): a registry that falls back to one entry.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
    class_2960 method_10137();
}
