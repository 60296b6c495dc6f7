// Stand-in for Minecraft's MutableText (class_5250): literal content, style and appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Unlike MutableText, content is a bare string and style keeps only colour and bold, with no
 * click, hover or font.
 */
public class class_5250 implements class_2561 {
    private final String content;
    public final List<class_2561> siblings = new ArrayList<>();
    public class_2583 style = class_2583.EMPTY;

    class_5250(String content) {
        this.content = content;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(content);
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(content);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_54663(int rgb) {
        style = new class_2583(rgb, style.bold);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> edit) {
        style = edit.apply(style);
        return this;
    }
}
