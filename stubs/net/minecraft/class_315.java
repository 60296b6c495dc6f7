// Stand-in for Minecraft's GameOptions (class_315): the key bindings and options.txt.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_315 {
    private static final class_304.class_11900 VANILLA =
            class_304.class_11900.method_74698(class_2960.method_60656("gameplay"));

    /** Every binding: a few vanilla ones, then those that mods register. */
    public class_304[] field_1839 = {
            new class_304("key.forward", 87, VANILLA), new class_304("key.left", 65, VANILLA),
            new class_304("key.back", 83, VANILLA), new class_304("key.right", 68, VANILLA),
            new class_304("key.jump", 32, VANILLA), new class_304("key.inventory", 69, VANILLA),
            new class_304("key.chat", 84, VANILLA),
    };
    public boolean field_1842;
    private final Path file;

    public class_315(Path file) {
        this.file = file;
    }

    /** Reads the saved bindings, as the game does once the mods have registered theirs. */
    public void load() throws IOException {
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file)) {
                for (class_304 binding : field_1839) {
                    if (line.startsWith("key_" + binding.id + ":")) {
                        binding.method_1422(class_3675.method_15981(line.substring(binding.id.length() + 5)));
                    }
                }
            }
        }
        class_304.method_1426();
    }

    public void method_1640() {
        // Writes only the key lines, so any other lines in the file are lost, unlike the game,
        // which writes every option.
        List<String> lines = new ArrayList<>();
        for (class_304 binding : field_1839) {
            lines.add("key_" + binding.id + ":" + binding.boundKey().name());
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
