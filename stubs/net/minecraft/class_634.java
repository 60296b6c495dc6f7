// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): one object per connection.
package net.minecraft;

/**
 * Empty, unlike Minecraft's handler, which carries the connection and its state.
 */
public class class_634 {
}
