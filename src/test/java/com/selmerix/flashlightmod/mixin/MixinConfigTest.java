package com.selmerix.flashlightmod.mixin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Job 20: every mixin of the mod is joined through the mixin config that the jar's manifest names. */
class MixinConfigTest {

    @Test
    void mixinConfigListsEveryMixinClass() throws IOException {
        Config config;
        try (Reader in = new InputStreamReader(
                getClass().getResourceAsStream("/flashlightmod.mixins.json"), StandardCharsets.UTF_8)) {
            config = new JsonParser().parse(in);
        }
        String pkg = config.get("package");
        List<String> listed = config.get("client");
        Set<String> sources = new TreeSet<>();
        try (Stream<Path> files = Files.list(Path.of("src/main/java", pkg.replace('.', '/')))) {
            files.forEach(f -> sources.add(f.getFileName().toString().replace(".java", "")));
        }
        assertEquals(sources, new TreeSet<>(listed));
        for (String name : listed) {
            assertDoesNotThrow(() -> Class.forName(pkg + "." + name, false, getClass().getClassLoader()), name);
        }
    }
}
