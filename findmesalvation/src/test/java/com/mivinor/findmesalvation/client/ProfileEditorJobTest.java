/*
 * Tests the ritual profile manager and editor screens through ScreenDriver, which clicks labelled
 * widgets or screen coordinates, types into boxes and returns the drawn text. Profiles live in the
 * JSON file at GlobalProfileData.path(). Tests write that file, reload it with the server command,
 * and read saved entries back with savedProfile. Four test creature types give the manager rows to
 * filter, select and edit: three ordinary ones in different categories and one whose factory
 * throws. cleanUp restores permission level 4, closes the screen, deletes the file and reloads, so
 * each test starts with no saved profiles.
 */
package com.mivinor.findmesalvation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.server.GlobalProfileData;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.ClientCommandSourceStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J9: the profile manager and editor, opened by the client command or the editor key. */
class ProfileEditorJobTest {
    /**
     * The three ordinary types differ only in category. In the kind dropdown, option 1 shows the
     * ghoul, 2 the fox and 3 the wisp.
     */
    static final EntityType<Critter> FOX = type("editor_fox", MobCategory.CREATURE);
    static final EntityType<Critter> GHOUL = type("editor_ghoul", MobCategory.MONSTER);
    static final EntityType<Critter> WISP = type("editor_wisp", MobCategory.MISC);
    static final String FOX_ID = "salvationtest:editor_fox";
    /**
     * Its factory always throws, so any attempt to create an instance for a preview fails; a later
     * test checks that the manager and editor still show and edit it.
     */
    static final EntityType<Critter> FRAGILE = new EntityType<>(new ResourceLocation("salvationtest", "fragile_golem"),
            MobCategory.CREATURE, 0.6F, 0.8F, (type, level) -> {
                throw new IllegalStateException("cannot be created outside its own mod");
            });

    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @AfterEach
    void cleanUp() throws IOException {
        // Restores level 4 even though the test restores it too, so a failed assertion made while
        // permission was lowered cannot carry over to other tests.
        TestHost.player.setPermissionLevel(4);
        TestHost.minecraft.m_91152_(null);
        // Deleting the file and then reloading leaves the server with no saved profiles.
        Files.deleteIfExists(GlobalProfileData.path());
        TestHost.command("/salvation profiles reload", 2);
    }

    @Test
    void editorSavesAsOpIsDeniedToOthersConflictsWhenStaleAndResets() throws Exception {
        // Opens the manager through the client command rather than a direct call, so the command's
        // registration is exercised too.
        TestHost.clientCommands.m_230957_(new ClientCommandSourceStack(TestHost.minecraft.f_91074_, 0), "salvation editor");
        assertInstanceOf(RitualProfileManagerScreen.class, ScreenDriver.screen());
        selectOnly("editor_fox");
        ScreenDriver.click("Edit");
        assertInstanceOf(RitualProfileEditorScreen.class, ScreenDriver.screen());

        ScreenDriver.click("Ritual");
        // Typing 40 into Health below saves as a threshold of 0.4, and the save records
        // ritual_core as the only owned field.
        ScreenDriver.type(ScreenDriver.widget("Health below"), "40");
        ScreenDriver.click("Save"); // straight after typing: accepted, back to the manager
        assertInstanceOf(RitualProfileManagerScreen.class, ScreenDriver.screen());
        JsonObject fox = savedProfile(FOX_ID);
        assertEquals(0.4F, fox.get("ritualHealthThreshold").getAsFloat(), 1e-6);
        assertEquals("[\"ritual_core\"]", fox.get("ownedFields").toString());

        ScreenDriver.click("Edit");
        ScreenDriver.click("Ritual");
        ScreenDriver.click("Ritual enabled");
        TestHost.command("/salvation profiles reload", 2); // another change advances the policy revision
        // The reload advances the revision after the editor opened, so the first Save is refused
        // with the conflict message and the second Save goes through.
        ScreenDriver.click("Save");
        assertTrue(ScreenDriver.render().contains("Profiles changed meanwhile; review and save again"));
        ScreenDriver.click("Save");
        assertInstanceOf(RitualProfileManagerScreen.class, ScreenDriver.screen());
        assertTrue(savedProfile(FOX_ID).get("ritualEnabled").getAsBoolean());

        ScreenDriver.click("Edit");
        // With permission dropped to 0, Save stays on the editor with a denial message, and the
        // file still holds ownerDamageAllowed as true.
        TestHost.player.setPermissionLevel(0);
        ScreenDriver.click("AI");
        ScreenDriver.click("Owner can hurt");
        ScreenDriver.click("Save");
        assertInstanceOf(RitualProfileEditorScreen.class, ScreenDriver.screen());
        assertTrue(ScreenDriver.render().contains("You may not change profiles"));
        assertTrue(savedProfile(FOX_ID).get("ownerDamageAllowed").getAsBoolean());
        TestHost.player.setPermissionLevel(4);
        ScreenDriver.click("Riding"); // pages and Cancel stay open to a user who may not edit
        ScreenDriver.click("Cancel");
        ScreenDriver.click("Done");
        assertNull(ScreenDriver.screen());

        // Binds the editor key to K and presses it; one tick later the manager is open. The
        // binding is set back at the end of the test.
        KeyMapping editorKey = KeyMapping.byName("key.findme_salvation.editor");
        InputConstants.Key k = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_K);
        editorKey.m_90848_(k);
        KeyMapping.click(k);
        TestHost.tick(1);
        assertInstanceOf(RitualProfileManagerScreen.class, ScreenDriver.screen());
        selectOnly("editor_fox");
        // Reset asks for confirmation: the file still holds the fox after the first click and
        // loses it only after Confirm Reset.
        ScreenDriver.click("Reset Profile");
        assertTrue(Files.readString(GlobalProfileData.path()).contains(FOX_ID));
        ScreenDriver.click("Confirm Reset");
        assertFalse(Files.readString(GlobalProfileData.path()).contains(FOX_ID));
        editorKey.m_90848_(InputConstants.f_84822_);
    }

    @Test
    void managerFiltersNarrowByStatusSourceAndDisposition() throws Exception {
        // Only the fox gets a saved profile, which lets the status and source filters tell it
        // apart from the other two types.
        writeProfiles("\"salvationtest:editor_fox\": {\"ritualEnabled\": true}");
        RitualProfileManagerScreen.open();
        ScreenDriver.type(ScreenDriver.widget("Search"), "editor_");
        assertEquals(List.of("editor_fox", "editor_ghoul", "editor_wisp"), shownRows());
        // filter(2, n) picks the kind: 1 shows the ghoul, 2 the fox, 3 the wisp, and 0 clears the
        // filter again.
        filter(2, 1);
        assertEquals(List.of("editor_ghoul"), shownRows());
        filter(2, 2);
        assertEquals(List.of("editor_fox"), shownRows());
        filter(2, 3);
        assertEquals(List.of("editor_wisp"), shownRows());
        filter(2, 0);
        // Source option 1 matches none of the rows. With source option 2 set, status option 1
        // leaves only the fox, which has a saved profile, and status option 2 leaves the other
        // two.
        filter(1, 1);
        assertEquals(List.of(), shownRows());
        filter(1, 2);
        filter(0, 1);
        assertEquals(List.of("editor_fox"), shownRows());
        filter(0, 2);
        assertEquals(List.of("editor_ghoul", "editor_wisp"), shownRows());
    }

    @Test
    void batchEditPatchesOnlyTheTouchedFieldOfEverySelectedType() throws Exception {
        // The ghoul starts with its own ritual setting and ownership, so the batch save must add
        // owner_damage without dropping either.
        writeProfiles("\"salvationtest:editor_ghoul\": {\"ritualEnabled\": true, \"ownedFields\": [\"ritual_core\"]}");
        RitualProfileManagerScreen.open();
        ScreenDriver.type(ScreenDriver.widget("Search"), "editor_");
        ScreenDriver.click(554 - 13, 28); // the header box selects every shown row
        ScreenDriver.click("Edit Selected");
        // In a batch edit Save starts inactive because no field has been touched yet.
        assertFalse(ScreenDriver.widget("Save").f_93623_);
        ScreenDriver.click("AI");
        ScreenDriver.click("Owner can hurt");
        ScreenDriver.click("Save");
        assertInstanceOf(RitualProfileManagerScreen.class, ScreenDriver.screen());
        // One toggle of Owner can hurt sets ownerDamageAllowed to false on all three types. Each
        // type's ownedFields gains owner_damage, which appears before the ghoul's existing
        // ritual_core.
        for (String id : List.of(FOX_ID, "salvationtest:editor_ghoul", "salvationtest:editor_wisp")) {
            assertFalse(savedProfile(id).get("ownerDamageAllowed").getAsBoolean(), id);
        }
        assertEquals("[\"owner_damage\",\"ritual_core\"]", savedProfile("salvationtest:editor_ghoul").get("ownedFields").toString());
        assertTrue(savedProfile("salvationtest:editor_ghoul").get("ritualEnabled").getAsBoolean());
        assertEquals("[\"owner_damage\"]", savedProfile(FOX_ID).get("ownedFields").toString());
    }

    @Test
    void typingKeepsSaveInStepWithTheDraftSingleAndBatch() throws Exception {
        RitualProfileManagerScreen.open();
        selectOnly("editor_fox");
        ScreenDriver.click("Edit");
        ScreenDriver.click("Ritual");
        // Keeps the original Health below text so that typing it back can show that a draft equal
        // to the saved profile turns Save off.
        String health = ((EditBox) ScreenDriver.widget("Health below")).m_94155_();
        ScreenDriver.type(ScreenDriver.widget("Range"), "abc"); // does not parse: Save stays inactive
        assertFalse(ScreenDriver.widget("Save").f_93623_);
        ScreenDriver.type(ScreenDriver.widget("Health below"), "40");
        assertTrue(ScreenDriver.widget("Save").f_93623_);
        ScreenDriver.type(ScreenDriver.widget("Range"), "abc"); // ... and stays active
        assertTrue(ScreenDriver.widget("Save").f_93623_);
        ScreenDriver.type(ScreenDriver.widget("Health below"), health); // the original value back
        assertFalse(ScreenDriver.widget("Save").f_93623_);

        ScreenDriver.click("Cancel");
        ScreenDriver.type(ScreenDriver.widget("Search"), "editor_");
        ScreenDriver.click(554 - 13, 28); // the header box selects every shown row
        ScreenDriver.click("Edit Selected");
        ScreenDriver.click("Ritual");
        ScreenDriver.type(ScreenDriver.widget("Health below"), "40"); // batchTouchedFields turns Save on
        ScreenDriver.click("Save");
        assertInstanceOf(RitualProfileManagerScreen.class, ScreenDriver.screen());
        for (String id : List.of(FOX_ID, "salvationtest:editor_ghoul", "salvationtest:editor_wisp")) {
            assertEquals(0.4F, savedProfile(id).get("ritualHealthThreshold").getAsFloat(), 1e-6, id);
        }
    }

    @Test
    void aTypeThatCannotBeCreatedIsShownAndEditedWithoutAPreview() {
        // Selecting, rendering and editing the type whose factory throws must complete without
        // error, and the render must still show its id.
        RitualProfileManagerScreen.open();
        selectOnly("fragile_golem");
        assertTrue(ScreenDriver.render().contains("salvationtest:fragile_golem"));
        ScreenDriver.click("Edit");
        assertInstanceOf(RitualProfileEditorScreen.class, ScreenDriver.screen());
        ScreenDriver.render();
    }

    @Test
    void seatDragAloneEnablesSaveWhileTheAdjustSwitchTouchesNothing() throws Exception {
        // The fox already owns seat with UNIFIED mode; turning on Drag seat in preview only
        // changes the view.
        writeProfiles("\"salvationtest:editor_fox\": {\"seatPositionMode\": \"UNIFIED\", \"ownedFields\": [\"seat\"]}");
        RitualProfileManagerScreen.open();
        ScreenDriver.type(ScreenDriver.widget("Search"), "editor_");
        ScreenDriver.click(554 - 13, 28); // the header box selects every shown row
        ScreenDriver.click("Edit Selected");
        ScreenDriver.click("Seat");
        ScreenDriver.click("Drag seat in preview");
        assertFalse(ScreenDriver.widget("Save").f_93623_); // a view switch is no change to save
        // Press, drag 40 pixels right and release in the preview area. That moves the seat, turns
        // Save on, and makes the offset text differ from all zeros; the save then gives the ghoul
        // seat ownership.
        ScreenDriver.screen().m_6375_(640, 240, 0);
        ScreenDriver.screen().m_7979_(680, 240, 0, 40, 0);
        ScreenDriver.screen().m_6348_(680, 240, 0);
        assertTrue(ScreenDriver.widget("Save").f_93623_);
        assertTrue(ScreenDriver.render().stream().anyMatch(text -> text.startsWith("Offset ") && !text.equals("Offset 0.00 / 0.00 / 0.00")));
        ScreenDriver.click("Save");
        assertInstanceOf(RitualProfileManagerScreen.class, ScreenDriver.screen());
        assertEquals("[\"seat\"]", savedProfile("salvationtest:editor_ghoul").get("ownedFields").toString());
    }

    @Test
    void aProfilesFileThatCannotBeReadIsNotOverwrittenBySaving() throws Exception {
        Files.createDirectories(GlobalProfileData.path().getParent());
        String broken = "{\"version\": 7, \"profiles\": {\"salvationtest:editor_fox\": {\"ritualEnabled\": true}"; // cut short
        Files.writeString(GlobalProfileData.path(), broken);
        TestHost.command("/salvation profiles reload", 2);
        RitualProfileManagerScreen.open();
        selectOnly("editor_fox");
        ScreenDriver.click("Edit");
        ScreenDriver.click("AI");
        ScreenDriver.click("Owner can hurt");
        // Saving over a profiles file that failed to parse reports Saving failed and leaves its
        // text exactly as written.
        ScreenDriver.click("Save");
        assertTrue(ScreenDriver.render().contains("Saving failed"));
        assertEquals(broken, Files.readString(GlobalProfileData.path()));
    }

    @Test
    void itemAndConditionPickersHandTheirChoiceBackToTheEditor() {
        RitualProfileManagerScreen.open();
        selectOnly("editor_fox");
        ScreenDriver.click("Edit");
        RitualProfileEditorScreen editor = (RitualProfileEditorScreen) ScreenDriver.screen();
        ScreenDriver.click("Taming");
        ScreenDriver.click("Add item taming");
        // The unlabelled button opens the item picker. After the compass search, the click at
        // (305, 63) selects one entry, as Confirm (1) shows, and confirming returns to the same
        // editor instance with the item id filled in.
        ScreenDriver.click("");
        assertInstanceOf(TamingItemPickerScreen.class, ScreenDriver.screen());
        ScreenDriver.type(ScreenDriver.widget("Search items"), "compass");
        ScreenDriver.render();
        ScreenDriver.click(305, 63);
        ScreenDriver.click("Confirm (1)");
        assertEquals(editor, ScreenDriver.screen());
        assertEquals("minecraft:compass", ((EditBox) ScreenDriver.widget("Item ID")).m_94155_());

        ScreenDriver.click("Ritual");
        ScreenDriver.click("Add condition");
        // Choosing Held item then Dimension leads the unlabelled button to the condition value
        // picker. Here a single click on the result returns straight to the editor with no confirm
        // step, fills Value and turns Save on.
        ScreenDriver.click("Held item");
        ScreenDriver.click("Dimension");
        ScreenDriver.click("");
        assertInstanceOf(RitualConditionValuePickerScreen.class, ScreenDriver.screen());
        ScreenDriver.type(ScreenDriver.widget("Search"), "minecraft:fall");
        ScreenDriver.render();
        ScreenDriver.click(232, 70);
        assertEquals(editor, ScreenDriver.screen());
        assertEquals("minecraft:fall", ((EditBox) ScreenDriver.widget("Value")).m_94155_());
        assertTrue(ScreenDriver.widget("Save").f_93623_);
    }

    /** Opens a manager filter dropdown (0 status, 1 source, 2 kind) and picks the option. */
    private static void filter(int dropdown, int option) {
        // Dropdowns start at x 18 and are 116 pixels apart, and their options are 20 pixels apart
        // from y 68. For example, filter(2, 3) clicks (270, 46) and then (270, 128).
        ScreenDriver.click(18 + dropdown * 116 + 20, 46);
        ScreenDriver.click(18 + dropdown * 116 + 20, 68 + option * 20);
    }

    private static List<String> shownRows() {
        // Rows are recognised by drawn text that starts with the test namespace; the prefix is
        // removed so results compare with short names.
        return ScreenDriver.render().stream().filter(text -> text.startsWith("salvationtest:"))
                .map(text -> text.substring("salvationtest:".length())).toList();
    }

    private static void writeProfiles(String entries) throws IOException {
        Files.createDirectories(GlobalProfileData.path().getParent());
        // Wraps the entries in a version 7 profiles object and reloads, so the server holds them
        // before any screen opens.
        Files.writeString(GlobalProfileData.path(), "{\"version\": 7, \"profiles\": {" + entries + "}}");
        TestHost.command("/salvation profiles reload", 2);
    }

    /** Types the search text and selects the first (only) row. */
    static void selectOnly(String search) {
        ScreenDriver.type(ScreenDriver.widget("Search"), search);
        List<String> drawn = ScreenDriver.render();
        // Requires the drawn text to show 1 of before the click, so the click at (60, 78) lands on
        // the single matching row.
        assertTrue(drawn.stream().anyMatch(text -> text.startsWith("1 of ")), drawn.toString());
        ScreenDriver.click(60, 64 + 14);
    }

    static JsonObject savedProfile(String id) throws IOException {
        Path file = GlobalProfileData.path();
        // Reads the file again on each call, so it reflects the latest save; an id with no entry
        // gives null.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("profiles").getAsJsonObject(id);
    }

    private static EntityType<Critter> type(String path, MobCategory category) {
        return new EntityType<>(new ResourceLocation("salvationtest", path), category, 0.6F, 0.8F, Critter::new);
    }

    /**
     * Minimal Mob subclass behind the test types here and in the judgment HUD test.
     */
    static final class Critter extends Mob {
        Critter(EntityType<Critter> type, Level level) {
            super(type, level);
        }
    }
}
