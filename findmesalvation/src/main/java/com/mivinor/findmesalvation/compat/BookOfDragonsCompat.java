/*
 * Completes a Book of Dragons dragon's taming ritual through reflection alone, so the dragon mod
 * never has to be on the compile path. The entry point first checks the entity's class chain for
 * the dragon base class by name. It then calls a fixed sequence of setters by name through the
 * invoke helpers. Each helper swallows lookup and invocation failures and reports them as false or
 * null, so a missing method skips that step instead of aborting the rest. Once the guard passes,
 * only the ritual-flag setter's outcome decides the return value; every other step is best effort.
 */
package com.mivinor.findmesalvation.compat;

import com.mivinor.findmesalvation.FindMeSalvationMod;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

/** Bridges Salvation's native ritual to Book of Dragons without a hard dependency. */
public final class BookOfDragonsCompat {
    /**
     * Compared by name against each class in the entity's superclass chain, so subclasses match
     * and the class never has to be loaded here.
     */
    private static final String DRAGON_BASE =
            "net.magister.bookofdragons.entity.base.dragon.DragonBase";
    /**
     * Affection the owner is raised to once the ritual is done.
     */
    private static final int POST_RITUAL_AFFECTION = 210;

    private BookOfDragonsCompat() {}

    /**
     * Marks a Book of Dragons dragon's taming ritual as completed for the given owner, raises the
     * owner's affection to the post-ritual level and clears any hostile state. Returns whether the
     * ritual flag could be set.
     */
    public static boolean completeSalvationTaming(LivingEntity entity, UUID ownerUuid) {
        // Null inputs or a non-dragon entity return false before any reflective call is made.
        if (entity == null || ownerUuid == null
                || !inheritsFrom(entity.getClass(), DRAGON_BASE)) {
            return false;
        }

        // getMethod only finds public methods, so a non-public or renamed setter makes this false
        // and the whole call reports failure, even though the later steps still run.
        boolean ritualCompleted = invoke(entity, "setTamingRitualCompleted",
                boolean.class, true);
        invoke(entity, "setAwaitingTamingRitual", boolean.class, false);
        invoke(entity, "setTamingRitualTimer", int.class, 0);
        invoke(entity, "setCommand", int.class, 2);
        invoke(entity, "setCautious", boolean.class, false);

        // Existing affection above the post-ritual level is kept as it is.
        Integer affection = invokeInt(entity, "getAffection", UUID.class, ownerUuid);
        // A null affection means the getter was missing, failed or returned a non-Number, and it
        // is treated as below the threshold. For example, 150 is raised to 210, while 300 stays
        // 300.
        if (affection == null || affection < POST_RITUAL_AFFECTION) {
            invoke(entity, "setAffection", UUID.class, ownerUuid,
                    int.class, POST_RITUAL_AFFECTION);
        }

        // These calls go through the game's own entity types, not reflection, so they run whether
        // or not the reflective setters above were found.
        if (entity instanceof TamableAnimal tamable) {
            tamable.m_21816_(ownerUuid);
            tamable.m_7105_(true);
        }
        if (entity instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_6703_(null);
            mob.m_21335_(null);
            mob.m_21561_(false);
            mob.m_21573_().m_26573_();
        }
        // Runs after the generic mob calls and only adds to them; a failure here is silent.
        clearNativeHostility(entity);

        // affectionBefore logs the value read before any update, or null when it could not be
        // read.
        FindMeSalvationMod.diagnostic(
                "[Salvation compat/bookofdragons] entity={} owner={} ritualCompleted={} affectionBefore={} nativeTame={}",
                entity.m_20148_(), ownerUuid, ritualCompleted, affection,
                entity instanceof TamableAnimal tamable && tamable.m_21824_());
        return ritualCompleted;
    }

    /**
     * Looks up getHostilitySystem on the entity. If that returns an object, calls
     * clearHostilityForPlayers on the object's runtime class; any lookup or invocation failure is
     * ignored.
     */
    private static void clearNativeHostility(LivingEntity entity) {
        try {
            Method getter = entity.getClass().getMethod("getHostilitySystem");
            Object hostility = getter.invoke(entity);
            if (hostility != null) {
                hostility.getClass().getMethod("clearHostilityForPlayers").invoke(hostility);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Builds without a hostility system keep only the basic hostile cleanup above.
        }
    }

    /**
     * Walks from the runtime class up through its superclasses, comparing binary names; interfaces
     * are not checked, and it returns false once the chain runs out.
     */
    private static boolean inheritsFrom(Class<?> type, String expectedName) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (expectedName.equals(current.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up a public one-argument method by exact parameter type, so boolean.class and
     * int.class must match the declared primitive; reflection unboxes the literal. Returns false
     * on lookup or access failure and also when the target itself throws, since that arrives
     * wrapped as InvocationTargetException.
     */
    private static boolean invoke(Object target, String name, Class<?> parameterType, Object literal) {
        try {
            target.getClass().getMethod(name, parameterType).invoke(target, literal);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Two-argument form, used for setAffection(UUID, int); same failure rule as the one-argument
     * form.
     */
    private static boolean invoke(Object target, String name, Class<?> firstType, Object first,
            Class<?> secondType, Object second) {
        try {
            target.getClass().getMethod(name, firstType, secondType).invoke(target, first, second);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns null rather than 0 on failure, so the caller can tell an unreadable value from a
     * real zero; any Number result is narrowed with intValue.
     */
    private static Integer invokeInt(Object target, String name, Class<?> parameterType,
            Object value) {
        try {
            Object result = target.getClass().getMethod(name, parameterType).invoke(target, value);
            return result instanceof Number number ? number.intValue() : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
