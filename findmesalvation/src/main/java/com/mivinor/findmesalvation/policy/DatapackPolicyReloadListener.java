package com.mivinor.findmesalvation.policy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.event.CreaturePoliciesReloadedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.common.MinecraftForge;

public final class DatapackPolicyReloadListener extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * SimpleJsonResourceReloadListener reads every JSON file under this path in each namespace's
     * data folder; the file path becomes the key.
     */
    private static final String DIRECTORY = "findme_salvation/creature_policies";

    public DatapackPolicyReloadListener() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(
        Map<ResourceLocation, JsonElement> objects,
        ResourceManager resources,
        ProfilerFiller profiler
    ) {
        List<LayeredPolicyRepository.Layer> decoded = new ArrayList<>();
        // Files are decoded in key order so logs are repeatable. The repository later sorts layers
        // by priority and then id.
        objects.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                // Only the bad file is skipped. The other layers still load.
                try {
                    CreaturePolicyJsonCodec.DecodedLayer layer =
                        CreaturePolicyJsonCodec.decode(entry.getKey().toString(), entry.getValue());
                    decoded.add(new LayeredPolicyRepository.Layer(
                        layer.id(),
                        layer.priority(),
                        LayeredPolicyRepository.Selector.anyOf(
                            layer.entityTypes(), layer.entityTags(), layer.matchAll()
                        ),
                        layer.patch()
                    ));
                } catch (RuntimeException exception) {
                    FindMeSalvationMod.LOGGER.error("Ignoring invalid creature policy {}", entry.getKey(), exception);
                }
            });

        // The event reports layers that decoded, not files found. Zero layers still triggers a
        // replacement.
        long revision = SalvationPolicyRuntime.replaceDatapackLayers(decoded);
        MinecraftForge.EVENT_BUS.post(new CreaturePoliciesReloadedEvent(revision, decoded.size()));
        FindMeSalvationMod.LOGGER.info("Loaded {} Salvation creature policy layers at revision {}", decoded.size(), revision);
    }
}
