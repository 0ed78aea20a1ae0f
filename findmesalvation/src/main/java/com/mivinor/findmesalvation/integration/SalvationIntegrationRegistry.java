/*
 * Holds integration adapters and rejects any adapter whose id, trimmed and lowercased, matches one
 * already held. Each successful register re-sorts the list by ascending priority, then by
 * normalized id, and runs the invalidation callback given at construction. adapters() hands out an
 * immutable copy, so readers never see later registrations.
 */
package com.mivinor.findmesalvation.integration;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.integration.IntegrationRegistry;
import com.mivinor.findmesalvation.api.integration.SalvationIntegrationAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;

/** Runtime registry publishing an immutable, priority-sorted adapter snapshot. */
public final class SalvationIntegrationRegistry implements IntegrationRegistry {
    private final CopyOnWriteArrayList<SalvationIntegrationAdapter> adapters = new CopyOnWriteArrayList<>();
    private final Runnable invalidation;

    public SalvationIntegrationRegistry(Runnable invalidation) {
        this.invalidation = Objects.requireNonNull(invalidation, "invalidation");
    }

    @Override
    public boolean register(SalvationIntegrationAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        String id = normalizedId(adapter.id());
        // Ids differing only in case or spacing count as duplicates. An invalid id throws
        // IllegalArgumentException from normalizedId before anything is added.
        if (adapters.stream().anyMatch(existing -> normalizedId(existing.id()).equals(id))) {
            FindMeSalvationMod.LOGGER.warn("Ignoring duplicate Salvation integration adapter {}", id);
            return false;
        }
        adapters.add(adapter);
        // Equal priorities fall back to id order, so priority 0 "alpha" sorts before priority 0
        // "beta" whatever order they were registered in.
        adapters.sort(Comparator.comparingInt(SalvationIntegrationAdapter::priority)
                .thenComparing(value -> normalizedId(value.id())));
        // Invalidation runs only after the list has actually changed, because duplicates return
        // earlier.
        invalidation.run();
        FindMeSalvationMod.diagnostic("[Salvation integration/register] id={} priority={}", id, adapter.priority());
        return true;
    }

    @Override
    public List<SalvationIntegrationAdapter> adapters() {
        return List.copyOf(new ArrayList<>(adapters));
    }

    private static String normalizedId(String value) {
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // A null result from this ResourceLocation check marks the id as unusable, so the id is
        // rejected.
        if (ResourceLocation.m_135820_(id) == null) {
            throw new IllegalArgumentException("Invalid adapter id: " + value);
        }
        return id;
    }
}
