/*
 * Declares four boolean Forge config options on one shared builder, builds the spec from them, and
 * exposes static getters and setters for each value. Static fields are initialized in declaration
 * order, so every option is defined on BUILDER before SPEC is built. Moving SPEC above an option
 * would leave that option out of the spec. Getters read the live values, and setters change a
 * value and write it to the config file at once.
 */
package com.mivinor.findmesalvation.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SalvationConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue SPEED_FOV = BUILDER
            .translation("config.findme_salvation.speed_fov")
            .comment("Expand the field of view as a ridden creature gains speed.")
            .define("enableSpeedFov", true);

    private static final ForgeConfigSpec.BooleanValue SPRINT = BUILDER
            .translation("config.findme_salvation.sprint")
            .comment("Allow ridden creatures to sprint while the sprint key is held.")
            .define("enableSprint", true);

    private static final ForgeConfigSpec.BooleanValue HIDDEN_TECHNIQUE_BOOSTS = BUILDER
            .translation("config.findme_salvation.hidden_technique_boosts")
            .comment("Award acceleration for hidden movement techniques such as drifting and deep ascent.")
            .define("enableHiddenTechniqueBoosts", true);

    private static final ForgeConfigSpec.BooleanValue DIAGNOSTIC_LOGGING = BUILDER
            .translation("config.findme_salvation.diagnostic_logging")
            .comment("Write detailed ritual and ride-control diagnostics to the game log.")
            .define("enableDiagnosticLogging", false);

    /**
     * This must stay after every define call, because build() captures only the options defined up
     * to that point.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private SalvationConfig() {
    }

    public static boolean speedFovEnabled() {
        return SPEED_FOV.get();
    }

    public static boolean sprintEnabled() {
        return SPRINT.get();
    }

    public static boolean hiddenTechniqueBoostsEnabled() {
        return HIDDEN_TECHNIQUE_BOOSTS.get();
    }

    public static boolean diagnosticLoggingEnabled() {
        // The isLoaded guard lets this be called before the config file is loaded, returning false
        // instead of reading an unloaded value; the other three getters have no such guard.
        return SPEC.isLoaded() && DIAGNOSTIC_LOGGING.get();
    }

    public static void setSpeedFovEnabled(boolean value) {
        // set changes the in-memory value and save persists it, so the choice survives a restart;
        // the other setters follow the same pair of steps.
        SPEED_FOV.set(value);
        SPEED_FOV.save();
    }

    public static void setSprintEnabled(boolean value) {
        SPRINT.set(value);
        SPRINT.save();
    }

    public static void setHiddenTechniqueBoostsEnabled(boolean value) {
        HIDDEN_TECHNIQUE_BOOSTS.set(value);
        HIDDEN_TECHNIQUE_BOOSTS.save();
    }

    public static void setDiagnosticLoggingEnabled(boolean value) {
        DIAGNOSTIC_LOGGING.set(value);
        DIAGNOSTIC_LOGGING.save();
    }
}
