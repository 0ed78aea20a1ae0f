/*
 * Holds a sorted list of policy layers and resolves an entity's effective policy by starting from
 * a base and applying, in list order, the patch of each layer whose selector matches the entity's
 * id or tags. Layers are sorted by ascending priority and then by id, so higher-priority patches
 * are applied later. Results are memoized by normalized id, tags, revision and base, and the
 * revision is stamped into each resolved policy.
 */
package com.mivinor.findmesalvation.policy;

import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.PolicyRepository;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Immutable authored layers plus a resolved-policy cache that is cleared on every revision change.
 */
public final class LayeredPolicyRepository implements PolicyRepository {
    /**
     * Resolution reads this counter once and embeds it in the cache key. After a bump, any entry
     * stored under the old revision by a resolve that overlapped the clear can no longer match new
     * lookups.
     */
    private final AtomicLong revision = new AtomicLong();
    private final ConcurrentHashMap<CacheKey, ResolvedCreaturePolicy> cache = new ConcurrentHashMap<>();
    private volatile List<Layer> layers = List.of();

    /**
     * Synchronized with invalidate so a clear and its revision bump are not interleaved with
     * another update. A null collection empties the layers. Example: layers (100, "b"), (5, "z"),
     * (100, "a") apply in the order z, a, b.
     */
    public synchronized long replaceLayers(Collection<Layer> replacement) {
        List<Layer> copy = new ArrayList<>(replacement == null ? List.of() : replacement);
        copy.sort(Comparator.comparingInt(Layer::priority).thenComparing(Layer::id));
        layers = List.copyOf(copy);
        cache.clear();
        return revision.incrementAndGet();
    }

    public synchronized long invalidate() {
        cache.clear();
        return revision.incrementAndGet();
    }

    @Override
    public ResolvedCreaturePolicy resolve(String entityId, Set<String> entityTags) {
        return resolveFrom(ResolvedCreaturePolicy.defaults(entityId, revision.get()), entityId, entityTags);
    }

    public ResolvedCreaturePolicy resolveFrom(
        ResolvedCreaturePolicy base,
        String entityId,
        Set<String> entityTags
    ) {
        // A null entityId throws NullPointerException with the message "entityType". Ids and tags
        // are trimmed and lower-cased to match the normalized strings the selectors compare
        // against.
        String normalizedId = Objects.requireNonNull(entityId, "entityType").trim().toLowerCase(Locale.ROOT);
        Set<String> normalizedTags = entityTags == null
            ? Set.of()
            : entityTags.stream()
                .filter(Objects::nonNull)
                .map(tag -> tag.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        long currentRevision = revision.get();
        // The base is restamped with the normalized id and the current revision, so the result
        // carries them even when the caller's base came from an earlier revision.
        ResolvedCreaturePolicy normalizedBase = base == null
            ? ResolvedCreaturePolicy.defaults(normalizedId, currentRevision)
            : base.withIdentity(normalizedId, currentRevision);
        // The base is part of the key, so different bases never share an entry. The map has no
        // size limit and only shrinks when replaceLayers or invalidate clears it.
        CacheKey key = new CacheKey(normalizedId, normalizedTags, currentRevision, normalizedBase);
        return cache.computeIfAbsent(key, ignored -> resolveUncached(
            normalizedBase, normalizedId, normalizedTags, currentRevision
        ));
    }

    @Override
    public long revision() {
        return revision.get();
    }

    public int layerCount() {
        return layers.size();
    }

    private ResolvedCreaturePolicy resolveUncached(
        ResolvedCreaturePolicy base,
        String entityId,
        Set<String> entityTags,
        long currentRevision
    ) {
        ResolvedCreaturePolicy resolved = base;
        // The volatile field is read once for the loop, so a concurrent replaceLayers cannot
        // change the sequence of layers partway through a resolution.
        for (Layer layer : layers) {
            if (layer.selector().matches(entityId, entityTags)) {
                resolved = layer.patch().apply(resolved, entityId, currentRevision);
            }
        }
        return resolved;
    }

    public record Layer(String id, int priority, Selector selector, CreaturePolicyPatch patch) {
        public Layer {
            // A null or blank id becomes "unnamed" and still serves as the tie-breaker when
            // replaceLayers sorts equal priorities.
            id = id == null || id.isBlank() ? "unnamed" : id.trim();
            selector = Objects.requireNonNull(selector, "selector");
            patch = patch == null ? CreaturePolicyPatch.empty() : patch;
        }
    }

    @FunctionalInterface
    public interface Selector {
        boolean matches(String entityId, Set<String> entityTags);

        static Selector all() {
            return (entityId, tags) -> true;
        }

        static Selector entity(String expectedId) {
            String normalized = Objects.requireNonNull(expectedId).trim().toLowerCase(Locale.ROOT);
            return (entityId, tags) -> normalized.equals(entityId);
        }

        static Selector tag(String expectedTag) {
            String normalized = Objects.requireNonNull(expectedTag).trim().toLowerCase(Locale.ROOT);
            return (entityId, tags) -> tags.contains(normalized);
        }

        /**
         * When all is true the id and tag sets are ignored. Otherwise an entity matches if its id
         * or any of its tags is listed, and two empty sets match nothing.
         */
        static Selector anyOf(Set<String> entityIds, Set<String> tags, boolean all) {
            Set<String> normalizedIds = normalize(entityIds);
            Set<String> normalizedTags = normalize(tags);
            if (all) {
                return Selector.all();
            }
            return (entityId, entityTags) -> normalizedIds.contains(entityId)
                || entityTags.stream().anyMatch(normalizedTags::contains);
        }

        private static Set<String> normalize(Set<String> input) {
            if (input == null) {
                return Set.of();
            }
            return input.stream()
                .filter(Objects::nonNull)
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isBlank())
                .collect(Collectors.toUnmodifiableSet());
        }
    }

    private record CacheKey(String entityId, Set<String> tags, long revision, ResolvedCreaturePolicy base) {
    }
}
