/*
 * Per-world store of profile overrides keyed by entity type id, kept as SavedData in the data
 * storage of the level given by server.m_129783_(). A profile lookup applies the world override,
 * if there is one, on top of the global effective profile from GlobalProfileData. Overrides change
 * in batches through applyProfiles and are saved as a profiles list, where each entry carries the
 * type, the profile compound and a fields value.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.RitualProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SalvationSavedData extends SavedData {
  /**
   * Storage key for this data; data saved under another name is not found by get.
   */
  private static final String DATA_NAME = "findme_salvation_world_data";

  private final Map<String, ProfileOverride> profiles = new HashMap<>();

  private SalvationSavedData() {
  }

  public static SalvationSavedData get(MinecraftServer server) {
    return server.m_129783_().m_8895_().m_164861_(
            SalvationSavedData::load,
            SalvationSavedData::new,
            DATA_NAME);
  }

  public RitualProfile profile(String entityType) {
    ProfileOverride world = profiles.get(entityType);
    RitualProfile global = GlobalProfileData.effectiveProfile(entityType);
    // Without a world override the global profile is returned as it is.
    return world == null ? global : world.applyTo(global);
  }

  public boolean hasProfile(String entityType) {
    return profiles.containsKey(entityType);
  }

  public RitualProfile worldProfile(String entityType) {
    ProfileOverride override = profiles.get(entityType);
    return override == null ? null : override.profile();
  }

  public ProfileOverride worldOverride(String entityType) {
    return profiles.get(entityType);
  }

  public boolean hasGlobalProfile(String entityType) {
    return GlobalProfileData.hasProfile(entityType);
  }

  /**
   * Removes and then adds world profile overrides without replacing the complete profile set.
   * The data is only marked dirty when something actually changed.
   */
  public void applyProfiles(Map<String, ProfileOverride> replacements, Set<String> removals) {
    // A copy is kept for comparison, so a batch that leaves the overrides comparing equal to this
    // copy does not mark the data dirty.
    Map<String, ProfileOverride> before = new HashMap<>(profiles);
    if (removals != null) {
      // Removals run before replacements, so a type named in both ends up with its replacement.
      removals.forEach(profiles::remove);
    }
    if (replacements != null) {
      replacements.forEach((entityType, profile) -> {
        // Null or blank type keys and null overrides are skipped without error.
        if (entityType != null && !entityType.isBlank() && profile != null) {
          profiles.put(entityType, profile);
        }
      });
    }
    if (profiles.equals(before)) {
      return;
    }
    m_77762_();
  }

  private static SalvationSavedData load(CompoundTag tag) {
    SalvationSavedData data = new SalvationSavedData();
    ListTag profileList = tag.m_128437_("profiles", 10);
    for (int index = 0; index < profileList.size(); index++) {
      CompoundTag entry = profileList.m_128728_(index);
      String type = entry.m_128461_("entityType");
      // Entries with a blank type or no profile compound are dropped on load.
      if (!type.isBlank() && entry.m_128425_("profile", 10)) {
        // Entries saved without a fields value load with ProfileFieldPatch.ALL, so they count as
        // covering every field.
        long fields = entry.m_128425_("fields", 4)
                ? entry.m_128454_("fields") : ProfileFieldPatch.ALL;
        data.profiles.put(type, new ProfileOverride(
                RitualProfile.load(entry.m_128469_("profile")), fields));
      }
    }
    return data;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag tag) {
    ListTag profileList = new ListTag();
    profiles.forEach((type, override) -> {
      CompoundTag entry = new CompoundTag();
      entry.m_128359_("entityType", type);
      entry.m_128365_("profile", override.profile().save());
      entry.m_128356_("fields", override.fields());
      profileList.add(entry);
    });
    tag.m_128365_("profiles", profileList);
    return tag;
  }
}
