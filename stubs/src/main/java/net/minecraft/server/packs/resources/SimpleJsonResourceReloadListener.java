// Stand-in for Minecraft's net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener, not the real one.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) { this.gson = gson; this.directory = directory; }

    /** Reads data/<ns>/<directory>/**.json under the pack root; id = ns:relative path without .json. */
    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        // Reads only from one pack root's data folder on disk, walking subfolders; the game's
        // listener gathers these files through the resource manager across every loaded pack.
        Path data = manager.packRoot().resolve("data");
        if (!Files.isDirectory(data)) return out;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.filter(Files::isDirectory).sorted().toList()) {
                Path dir = ns.resolve(directory);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String rel = dir.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = new ResourceLocation(ns.getFileName().toString(), rel.substring(0, rel.length() - 5));
                        try (Reader reader = Files.newBufferedReader(file)) {
                            JsonElement json = gson.fromJson(reader, JsonElement.class);
                            // A duplicate id keeps the first file, and the exception is caught and
                            // logged below; the game stores with put, so a later file would
                            // replace the entry.
                            if (json != null && out.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                        } catch (RuntimeException e) {
                            LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
