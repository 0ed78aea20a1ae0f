/*
 * Checks that the mixin config resource and the compiled mixin classes agree both ways. Each name
 * under the mixins and client arrays must load, relative to the config's package, as a class
 * carrying the Mixin annotation; then the package folder on the test classpath is walked and every
 * class file ending in Mixin.class must appear among the listed names.
 */
package com.mivinor.findmesalvation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;

/** J16: every compiled mixin is listed in the mixin config, and every listed name is a mixin. */
class MixinConfigTest {
    @Test
    void configListsExactlyTheCompiledMixins() throws Exception {
        JsonObject config;
        try (var in = getClass().getResourceAsStream("/findme_salvation.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        List<String> listed = new ArrayList<>();
        for (String side : List.of("mixins", "client")) {
            config.getAsJsonArray(side).forEach(name -> listed.add(name.getAsString()));
        }
        for (String name : listed) {
            // The entry name is the failure message, so a listed class without the annotation is
            // named in the report.
            assertNotNull(Class.forName(pkg + "." + name).getAnnotation(Mixin.class), name);
        }
        Path root = Path.of(getClass().getResource("/" + pkg.replace('.', '/')).toURI());
        try (Stream<Path> files = Files.walk(root)) {
            List<String> compiled = files.map(root::relativize).map(Path::toString)
                    .filter(file -> file.endsWith("Mixin.class"))
                    .map(file -> file.replace(".class", "").replace('/', '.')).sorted().toList();
            // Comparing sorted lists instead of sets also fails when a name is listed twice.
            assertEquals(compiled, listed.stream().sorted().toList());
        }
    }
}
