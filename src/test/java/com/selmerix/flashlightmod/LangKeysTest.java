/*
 * Collects every translation key that the main Java sources and the advancement JSON files use,
 * then checks each one against the keys in en_us.json. The Java scan takes three kinds of key:
 * dotted string literals that have a "flashlightmod" segment, item names passed to ITEMS.register
 * with the "item.flashlightmod." prefix added, and the item group key built from MOD_ID. The
 * advancement scan takes each "translate" value. The two sanity checks on the size and contents of
 * the used set make the test fail if the scans find almost nothing, so an empty result cannot
 * pass.
 */
package com.selmerix.flashlightmod;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every translation key the code (and the advancement data) uses must be in en_us.json.
 */
class LangKeysTest {

    private static final Path RESOURCES = Path.of("src/main/resources");
    // A dotted string literal with a "flashlightmod" segment, e.g. "flashlightmod.tooltip.battery",
    // "config.flashlightmod.maxEnergy" or "key.categories.flashlightmod".
    private static final Pattern KEY_LITERAL = Pattern.compile("\"([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+)\"");
    /**
     * Captures the registry name, so a call like ITEMS.register("battery" gives the key
     * item.flashlightmod.battery.
     */
    private static final Pattern ITEM_REGISTER = Pattern.compile("ITEMS\\.register\\(\"([a-z0-9_]+)\"");
    /**
     * Takes the value of each "translate" field anywhere in the file, however deeply it is nested
     * in the JSON.
     */
    private static final Pattern TRANSLATE = Pattern.compile("\"translate\"\\s*:\\s*\"([^\"]+)\"");

    @Test
    void everyUsedKeyIsInEnUs() throws IOException {
        Set<String> used = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            // Files.walk has to be closed, so it is iterated through the try-with-resources stream
            // instead of being collected into a list.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String src = Files.readString(file);
                Matcher m = KEY_LITERAL.matcher(src);
                while (m.find()) {
                    String literal = m.group(1);
                    // The dotted pattern also matches package and class names, so "com." literals
                    // are dropped, and the name must be a whole segment:
                    // "flashlightmod.tooltip.battery" is kept, while "flashlightmodx.foo" is not.
                    if (!literal.startsWith("com.") && Arrays.asList(literal.split("\\.")).contains("flashlightmod")) {
                        used.add(literal);
                    }
                }
                Matcher items = ITEM_REGISTER.matcher(src);
                while (items.find()) used.add("item.flashlightmod." + items.group(1));
                // This key is built by concatenation and never appears as a literal, so its
                // presence is detected from the source text instead.
                if (src.contains("\"itemGroup.\" + MOD_ID")) used.add("itemGroup.flashlightmod");
            }
        }
        try (Stream<Path> files = Files.walk(RESOURCES.resolve("data/flashlightmod/advancements"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json"))::iterator) {
                Matcher m = TRANSLATE.matcher(Files.readString(file));
                while (m.find()) used.add(m.group(1));
            }
        }

        Config lang;
        try (Reader reader = Files.newBufferedReader(RESOURCES.resolve("assets/flashlightmod/lang/en_us.json"))) {
            lang = new JsonParser().parse(reader);
        }
        Set<String> missing = new TreeSet<>(used);
        // Whatever remains after removing the language file's top-level keys is what the file
        // lacks.
        missing.removeAll(lang.valueMap().keySet());

        assertTrue(used.size() > 150, "too few keys found in the sources: " + used.size());
        assertTrue(used.contains("item.flashlightmod.flashlight") && used.contains("key.flashlightmod.toggle"));
        assertTrue(missing.isEmpty(), "keys missing from en_us.json: " + missing);
    }
}
