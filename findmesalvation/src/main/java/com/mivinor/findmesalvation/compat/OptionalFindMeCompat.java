/*
 * Connects to the FindMe mod through reflection, and only when that mod is loaded. register
 * installs a proxy ownership provider that reports Salvation's own persisted owner. It also caches
 * four query methods and, separately, a storage method in the nested holder. The public queries
 * read those cached handles and fall back to empty or false while the holder's flags are unset, so
 * register must run first for them to return real answers. Because control and storage are
 * resolved independently, storage can be unavailable while queries still work. A storage call that
 * throws switches storage off until register resolves it again.
 */
package com.mivinor.findmesalvation.compat;

import com.mivinor.findmesalvation.FindMeSalvationMod;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/** Reflective optional FindMe bridge; compilation and non-FindMe runtime never bind to it. */
public final class OptionalFindMeCompat {
    /**
     * UNAVAILABLE means no attempt was made; REJECTED covers every false result of an attempt,
     * whether a precondition miss, a refusal from FindMe or a thrown exception.
     */
    public enum StorageHandoff { UNAVAILABLE, ACCEPTED, REJECTED }

    private OptionalFindMeCompat() {}

    public static void register() {
        // FindMe classes are only looked up inside Loaded.register, so without the mod both holder
        // flags stay false.
        if (ModList.get().isLoaded("find_me")) {
            Loaded.register();
        }
    }

    public static Optional<UUID> registeredOwnerUuid(LivingEntity entity) {
        // available becomes true only after every control lookup in register succeeded.
        return Loaded.available ? Loaded.registeredOwnerUuid(entity) : Optional.empty();
    }

    public static boolean isMovementControlled(LivingEntity entity) {
        return Loaded.available && Loaded.invokeBoolean(Loaded.movementControlled, entity);
    }

    public static boolean isFixedPost(LivingEntity entity) {
        return Loaded.available && Loaded.invokeBoolean(Loaded.fixedPost, entity);
    }

    public static Optional<UUID> tacticalTargetUuid(LivingEntity entity) {
        return Loaded.available ? Loaded.invokeUuid(Loaded.tacticalTarget, entity) : Optional.empty();
    }

    public static StorageHandoff bindAndStore(ServerPlayer player, LivingEntity entity) {
        if (!Loaded.storageAvailable) {
            return StorageHandoff.UNAVAILABLE;
        }
        return Loaded.bindAndStore(player, entity)
                ? StorageHandoff.ACCEPTED : StorageHandoff.REJECTED;
    }

    /**
     * These strings must match constant names in FindMe's CompanionKind enum, because Enum.valueOf
     * looks them up by name; an unknown name throws and is handled as a failed handoff.
     */
    static String storageKindName(boolean genericControl) {
        return genericControl ? "MOUNT" : "COMPANION";
    }

    /**
     * Every handle is null until register resolves it, and the two flags decide whether the
     * handles are used.
     */
    private static final class Loaded {
        private static boolean available;
        private static boolean storageAvailable;
        private static Method registeredOwner;
        private static Method movementControlled;
        private static Method fixedPost;
        private static Method tacticalTarget;
        private static Method bindAndStore;
        private static Class<?> companionKindType;

        private static void register() {
            try {
                Class<?> api = Class.forName("com.mivinor.findme.api.FindMeApi");
                Class<?> providerType = Class.forName("com.mivinor.findme.api.FindMeApi$OwnershipProvider");
                // The proxy answers Object's equals, hashCode and toString itself, so the provider
                // behaves as an identity object; every other call is treated as an ownership
                // query.
                Object provider = Proxy.newProxyInstance(
                        providerType.getClassLoader(),
                        new Class<?>[]{providerType},
                        (proxy, method, arguments) -> {
                            if (method.getDeclaringClass() == Object.class) {
                                return switch (method.getName()) {
                                    case "equals" -> proxy == arguments[0];
                                    case "hashCode" -> System.identityHashCode(proxy);
                                    case "toString" -> "SalvationOwnershipProvider";
                                    default -> null;
                                };
                            }
                            // If the sole argument is not a living entity, or the entity fails
                            // either persistent-data check on the SalvationTamed and
                            // SalvationOwner keys, the result is Optional.empty().
                            LivingEntity tamedEntity = arguments != null && arguments.length == 1
                                    && arguments[0] instanceof LivingEntity living ? living : null;
                            if (tamedEntity != null
                                    && tamedEntity.getPersistentData().m_128471_("SalvationTamed")
                                    && tamedEntity.getPersistentData().m_128403_("SalvationOwner")) {
                                return Optional.of(tamedEntity.getPersistentData().m_128342_("SalvationOwner"));
                            }
                            return Optional.empty();
                        });
                // The provider is registered before the query methods are looked up, so if a later
                // lookup fails, available stays false while the provider remains registered.
                api.getMethod("registerOwnershipProvider", providerType).invoke(null, provider);
                registeredOwner = api.getMethod(
                        "registeredOwnerUuid", MinecraftServer.class, LivingEntity.class);
                movementControlled = api.getMethod("isMovementControlled", LivingEntity.class);
                fixedPost = api.getMethod("isFixedPost", LivingEntity.class);
                tacticalTarget = api.getMethod("tacticalTargetUuid", LivingEntity.class);
                // Storage resolution catches its own failures, so it cannot make the control
                // integration fail.
                resolveStorageApi(api);
                available = true;
                FindMeSalvationMod.diagnostic("[Salvation findme/control] integration ready");
            } catch (ReflectiveOperationException | RuntimeException exception) {
                available = false;
                FindMeSalvationMod.LOGGER.warn(
                        "FindMe control API unavailable; Salvation will remain autonomous", exception);
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static void resolveStorageApi(Class<?> api) {
            try {
                Class<?> rawKind = Class.forName("com.mivinor.findme.common.CompanionKind");
                // asSubclass confirms the loaded type is an enum; a non-enum throws
                // ClassCastException, which is caught below.
                companionKindType = rawKind.asSubclass(Enum.class);
                bindAndStore = api.getMethod("bindAndStore",
                        ServerPlayer.class, LivingEntity.class, rawKind);
                storageAvailable = true;
                FindMeSalvationMod.diagnostic("[Salvation findme/storage] integration ready");
            } catch (ReflectiveOperationException | RuntimeException exception) {
                storageAvailable = false;
                FindMeSalvationMod.LOGGER.info(
                        "FindMe storage API unavailable; redeemed creatures will remain in the world");
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static boolean bindAndStore(ServerPlayer player, LivingEntity entity) {
            // Null inputs, the two entity state checks, differing m_9236_ values for player and
            // entity, or a missing handle all return false without calling FindMe.
            if (player == null || entity == null || !entity.m_6084_() || entity.m_213877_()
                    || player.m_9236_() != entity.m_9236_()
                    || bindAndStore == null || companionKindType == null) {
                return false;
            }
            try {
                // For example, an entity whose FindMeSalvationGenericControl flag reads true is
                // stored as MOUNT, and any other entity as COMPANION.
                boolean genericControl = entity.getPersistentData()
                        .m_128471_("FindMeSalvationGenericControl");
                Enum<?> kind = Enum.valueOf(
                        (Class<Enum>) companionKindType, storageKindName(genericControl));
                boolean accepted = Boolean.TRUE.equals(
                        bindAndStore.invoke(null, player, entity, kind));
                if (!accepted) {
                    FindMeSalvationMod.LOGGER.warn(
                            "FindMe rejected Salvation storage handoff for entity {} owned by {}",
                            entity.m_20148_(), player.m_20148_());
                }
                return accepted;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // A thrown error disables storage, so later calls report UNAVAILABLE instead of
                // trying again.
                storageAvailable = false;
                FindMeSalvationMod.LOGGER.error(
                        "FindMe storage handoff failed for entity {} owned by {}",
                        entity.m_20148_(), player.m_20148_(), exception);
                return false;
            }
        }

        private static Optional<UUID> registeredOwnerUuid(LivingEntity entity) {
            // The entity's m_20194_ value is passed as the MinecraftServer argument, and a null
            // value returns empty.
            if (entity == null || entity.m_20194_() == null || registeredOwner == null) {
                return Optional.empty();
            }
            try {
                Object result = registeredOwner.invoke(null, entity.m_20194_(), entity);
                if (result instanceof Optional<?> optional) {
                    // A non-Optional result, or an Optional holding something other than a UUID,
                    // ends as empty.
                    return optional.filter(UUID.class::isInstance).map(UUID.class::cast);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // An incompatible optional API keeps Salvation fully autonomous.
            }
            return Optional.empty();
        }

        private static boolean invokeBoolean(Method method, LivingEntity entity) {
            if (method == null || entity == null) {
                return false;
            }
            try {
                // The FindMe query methods are static, hence the null receiver; null and
                // non-Boolean results read as false.
                return Boolean.TRUE.equals(method.invoke(null, entity));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }

        private static Optional<UUID> invokeUuid(Method method, LivingEntity entity) {
            if (method == null || entity == null) {
                return Optional.empty();
            }
            try {
                Object result = method.invoke(null, entity);
                if (result instanceof Optional<?> optional) {
                    return optional.filter(UUID.class::isInstance).map(UUID.class::cast);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // An incompatible FindMe version yields no UUID.
            }
            return Optional.empty();
        }
    }
}
