/*
 * Uses reflection to collect every field whose declared type is ServerBossEvent or a subtype,
 * where the declaring class lies on an entity class's superclass chain and its name starts with a
 * given package prefix. Each field is made accessible, and the result is an unmodifiable list that
 * callers can cache.
 */
package com.mivinor.findmesalvation.integration.builtin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerBossEvent;

final class BossEventFieldResolver {
    private BossEventFieldResolver() {
    }

    static List<Field> find(Class<?> root, String packagePrefix) {
        List<Field> result = new ArrayList<>();
        // Walks from root up through its superclasses and stops before Object. Classes outside the
        // prefix are skipped, but their superclasses are still visited, so a prefixed base class
        // under a foreign subclass is still searched.
        for (Class<?> type = root; type != null && type != Object.class; type = type.getSuperclass()) {
            if (!type.getName().startsWith(packagePrefix)) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                // Matches on declared type, so a field declared as a supertype such as Object is
                // not collected, even if it holds a boss event at run time.
                if (!ServerBossEvent.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    result.add(field);
                } catch (RuntimeException ignored) {
                    // setAccessible may be refused; such a field is skipped.
                }
            }
        }
        return List.copyOf(result);
    }
}
