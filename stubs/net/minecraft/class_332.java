// Stand-in for Minecraft's DrawContext (class_332): paints into an image with Java2D, no renderer.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public class class_332 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);

    /** Each text drawn, as {@code [text] X Y "string"} in GUI coordinates. */
    public final List<String> texts = new ArrayList<>();
    public final BufferedImage image;
    private final Graphics2D graphics;
    private final int scale;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final class_11246 state = new class_11246(this);
    private final class_8214 scissorStack = new class_8214();

    /** The clip rectangles, innermost last. */
    private static final class class_8214 {
        private final Deque<class_8030> stack = new ArrayDeque<>();
    }

    public class_332(class_1041 window) {
        image = new BufferedImage(window.width, window.height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(FONT);
        scale = window.method_4495();
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public int method_51421() {
        return image.getWidth() / scale;
    }

    public int method_51443() {
        return image.getHeight() / scale;
    }

    /** Paints a shape given in GUI coordinates under the pose, clipped to a GUI rectangle. */
    void paint(Shape shape, Paint paint, Matrix3x2fc pose, class_8030 clip) {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(clip == null ? null
                : new Rectangle(clip.x() * scale, clip.y() * scale, clip.width() * scale, clip.height() * scale));
        graphics.scale(scale, scale);
        graphics.transform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        graphics.setPaint(paint);
        if (shape != null) graphics.fill(shape);
    }

    /**
     * Each call paints at once, in call order, unlike the game, which records elements into its
     * render state and draws them later by layer.
     */
    private void rect(int x1, int y1, int x2, int y2, Paint paint) {
        paint(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)),
                paint, matrices, scissorStack.stack.peekLast());
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        rect(x1, y1, x2, y2, new Color(argb, true));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        rect(x1, y1, x2, y2, new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
    }

    public void method_25303(class_327 font, String text, int x, int y, int argb) {
        method_51433(font, text, x, y, argb, true);
    }

    public void method_27535(class_327 font, class_2561 text, int x, int y, int argb) {
        method_51433(font, text.getString(), x, y, argb, true);
    }

    public void method_51433(class_327 font, String text, int x, int y, int argb, boolean shadow) {
        if (argb >>> 24 == 0) return;
        Vector2f at = matrices.transformPosition(x, y, new Vector2f());
        texts.add(String.format("[text] %d %d \"%s\"", Math.round(at.x), Math.round(at.y), text));
        if (shadow) {
            paint(null, new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true), matrices, scissorStack.stack.peekLast());
            graphics.drawString(text, x + 1, y + 8.5f);
        }
        paint(null, new Color(argb, true), matrices, scissorStack.stack.peekLast());
        graphics.drawString(text, x, y + 7.5f);
    }

    /** No game art exists here: a texture is a blank grey placeholder. */
    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        method_25294(x, y, x + width, y + height, 0xFF5A5A66);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        class_8030 rect = new class_8030(x1, y1, x2 - x1, y2 - y1).method_71523(matrices);
        class_8030 outer = scissorStack.stack.peekLast();
        if (outer != null) {
            rect = outer.method_49701(rect);
            if (rect == null) rect = new class_8030(0, 0, 0, 0);
        }
        scissorStack.stack.addLast(rect);
    }

    public void method_44380() {
        // On an empty stack this throws NoSuchElementException, unlike the game, which throws
        // IllegalStateException.
        scissorStack.stack.removeLast();
    }
}
