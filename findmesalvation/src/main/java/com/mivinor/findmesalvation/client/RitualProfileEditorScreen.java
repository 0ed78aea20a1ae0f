/*
 * A client screen for editing one or more creature profiles. It keeps a baseline from the server
 * and a local draft, builds a paged form whose controls replace the draft with modified copies,
 * and shows an entity preview that can be turned, panned and zoomed. Widgets are never updated in
 * place: almost every change calls rebuild(), which throws away all controls and recreates them
 * for the current page and scroll offset. Saving sends a ProfileUpdatePayload and marks the
 * request as pending. The static receive() hook merges the server's ProfileSyncPayload into the
 * open editor, keeps unsaved edits on top of it, and returns to the parent screen once a save is
 * accepted. In batch mode each control records which profile field groups it touched, and only
 * those groups are sent.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.common.CombatPolicy;
import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.common.GenericRideAuthority;
import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.ProfileMovement;
import com.mivinor.findmesalvation.common.ProfileScope;
import com.mivinor.findmesalvation.common.RideFeelPreset;
import com.mivinor.findmesalvation.common.RideTuning;
import com.mivinor.findmesalvation.common.RideTuningLevel;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.RitualTriggerPolicy;
import com.mivinor.findmesalvation.common.SeatAnchor;
import com.mivinor.findmesalvation.common.SeatPoseMode;
import com.mivinor.findmesalvation.common.SeatPositionMode;
import com.mivinor.findmesalvation.common.TamingCompatibility;
import com.mivinor.findmesalvation.common.TamingRule;
import com.mivinor.findmesalvation.common.UnifiedSeatPositioner;
import com.mivinor.findmesalvation.network.ProfileRequestPayload;
import com.mivinor.findmesalvation.network.ProfileSyncPayload;
import com.mivinor.findmesalvation.network.ProfileUpdatePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class RitualProfileEditorScreen extends CrispScreen {
    /**
     * CONTROL_HEIGHT is the row height of every control, and it also offsets the clipped
     * viewport's top edge below formTop(). CONTROL_STEP is the largest spacing the navigation
     * column may use between tabs.
     */
    private static final int CONTROL_HEIGHT = 18;
    private static final int CONTROL_STEP = 26;
    /**
     * Holds the most recently constructed editor, and receive() delivers sync packets only to it.
     * closeToParent() clears it only while it still points at the closing screen, so closing an
     * older editor leaves a newer editor's registration in place.
     */
    private static RitualProfileEditorScreen current;

    private final Screen parent;
    private final List<String> ids;
    /**
     * Holds the last profile known from the server, or the template until a sync arrives. Reset
     * copies it back into draft, and in single-type mode Save is offered only while draft differs
     * from it.
     */
    private RitualProfile baseline;
    /**
     * Profiles are replaced with with* copies rather than mutated, so baseline and draft can be
     * compared with equals and patched field by field.
     */
    private RitualProfile draft;
    /**
     * This stays -1 in single-type mode until a sync arrives, and saveDraft() sends nothing while
     * it is negative. The batch constructor takes it from the caller instead.
     */
    private long policyRevision = -1L;
    /**
     * Holds the id of the save in flight. While it is non-null, controls built by rebuild() come
     * out disabled, and receive() treats the packet carrying this id as the answer to that save.
     */
    private UUID pendingRequest;
    private Button save;
    /**
     * These hold the field mask and draft snapshot of the save in flight. receive() re-applies
     * them on top of the server's profile when that save is answered, whatever the outcome.
     */
    private long pendingFields;
    private RitualProfile pendingValues;
    private Component feedback;
    /**
     * editable is overwritten from every sync packet. loaded turns true once profile data exists.
     * requested makes init send ProfileRequestPayload at most once.
     */
    private boolean editable;
    private boolean loaded;
    private boolean requested;

    private Page page = Page.OVERVIEW;
    /**
     * These hold indices into draft.tamingRules() and into the filtered list from
     * editableRitualTriggerPolicy(). receive() drops any index that falls out of range after a
     * sync.
     */
    private final Set<Integer> selectedRules = new HashSet<>();
    private final Set<Integer> selectedConditions = new HashSet<>();
    /**
     * Icon positions are recorded during rebuild() so the draw pass can paint item stacks over the
     * picker buttons, which are created with an empty label.
     */
    private final List<ItemIcon> itemIcons = new ArrayList<>();
    private final List<ConditionIcon> conditionIcons = new ArrayList<>();
    /**
     * This is the open menu, or null. While it is set it takes every press and blocks scrolling
     * over itself.
     */
    private DropdownMenu dropdown;
    /**
     * These hold the cursor position from the last draw. renderDropdown() uses it for row hover,
     * since it has no mouse parameters of its own.
     */
    private int lastMouseX;
    private int lastMouseY;

    private LivingEntity preview;
    /**
     * Holds the type id plus preview NBT that the current preview entity was built from. Setting
     * it to "" forces the next ensurePreview() to build a fresh entity.
     */
    private String previewSignature = "";
    /**
     * yaw and pitch feed Quaternionf.rotateXYZ, so they are radians. Pitch is kept between -0.8
     * and 0.8 by the drag handler, and zoom multiplies the fitted scale.
     */
    private float yaw = 0.55F;
    private float pitch = 0.06F;
    private float zoom = 1.0F;
    /**
     * The pan offsets are in screen pixels, each bounded to ±90 by the drag handler.
     */
    private float panX;
    private float panY;
    /**
     * Holds the pixels-per-block scale from the last renderPreview(). Seat dragging divides mouse
     * movement by it to turn pixels into block offsets.
     */
    private float previewRenderScale = 40.0F;
    private RemotePlayer previewRider;
    /**
     * When this is set on the SEAT page in UNIFIED mode, a left-drag over the preview moves the
     * seat instead of rotating the model.
     */
    private boolean seatAdjustMode;
    /**
     * Holds the pixels the form is scrolled down. Every form row is built at its natural y minus
     * this value, so a change needs a rebuild.
     */
    private int contentScroll;
    /**
     * Holds the lowest on-screen pixel reached by any form row in the last build.
     * maxContentScroll() adds contentScroll back to it to get the unscrolled content height.
     */
    private int formContentBottom;
    /**
     * This is true only while page rows are being created, so viewport hiding, bottom tracking and
     * field capture apply to form rows but not to tabs or commands.
     */
    private boolean buildingForm;
    private boolean draggingScrollbar;
    private int scrollbarDragOffset;
    /**
     * -1 means no drag over the preview is in progress; otherwise it holds the mouse button that
     * started the drag.
     */
    private int dragButton = -1;
    private double dragX;
    private double dragY;
    private final List<Label> labels = new ArrayList<>();

    private final boolean batchMode;
    /**
     * A bitmask of ProfileFieldPatch groups changed since the last Reset or rejected batch save.
     * In batch mode this alone decides whether Save is enabled and what it sends.
     */
    private long batchTouchedFields;
    /**
     * Names the field group that the next controls belong to. Page builders set it before each
     * block, and addControl() and the numeric inputs copy it at build time for their later touch()
     * call.
     */
    private long buildingField;

    /**
     * This is the single-type editor. editable, loaded and requested all start false, so init asks
     * the server for the profile and every form control stays disabled until receive() fills in
     * the data. A null template falls back to RitualProfile.defaults().
     */
    RitualProfileEditorScreen(Screen parent, String id, RitualProfile template, ProfileScope scope) {
        super(Component.m_237115_("screen.findme_salvation.editor.title"));
        this.parent = parent;
        this.ids = List.of(id);
        this.baseline = template == null ? RitualProfile.defaults() : template;
        this.draft = baseline;
        this.batchMode = false;
        current = this;
    }

    /**
     * This is the batch editor, over up to 128 distinct ids, with the first id's template shown as
     * the baseline. If every id already has a template, the screen counts as loaded and skips the
     * first request. An empty id list stays unloaded and still sends a request.
     */
    RitualProfileEditorScreen(Screen parent, List<String> ids, Map<String, RitualProfile> templates,
            ProfileScope scope, boolean editable, long policyRevision) {
        super(Component.m_237115_("screen.findme_salvation.editor.title"));
        this.parent = parent;
        this.ids = List.copyOf(ids == null ? List.of() : ids.stream().distinct().limit(128).toList());
        this.baseline = this.ids.isEmpty() ? RitualProfile.defaults()
                : templates.getOrDefault(this.ids.get(0), RitualProfile.defaults());
        this.draft = baseline;
        this.batchMode = true;
        this.editable = editable;
        this.loaded = !this.ids.isEmpty() && this.ids.stream().allMatch(templates::containsKey);
        this.requested = loaded;
        this.policyRevision = policyRevision;
        current = this;
    }

    /**
     * Applies a server sync to the open editor. The entry for the first id is preferred, with any
     * entry whose type is among the ids as the fallback. A packet with neither is ignored, as is
     * any packet while no editor is open.
     */
    static void receive(ProfileSyncPayload packet) {
        if (current == null) return;
        ProfileSyncPayload.Entry entry = packet.entries().stream()
                .filter(candidate -> !current.ids.isEmpty() && current.ids.get(0).equals(candidate.entityType()))
                .findFirst()
                .orElseGet(() -> packet.entries().stream()
                        .filter(candidate -> current.ids.contains(candidate.entityType()))
                        .findFirst().orElse(null));
        if (entry == null) return;
        // A packet answering this editor's pending save restores the submitted fields and values.
        // Any other packet keeps whatever the draft changed against the old baseline. For example,
        // an unsaved ritual range edit survives an unrelated profile update.
        boolean ownResponse = current.pendingRequest != null && current.pendingRequest.equals(packet.requestId());
        long fields = ownResponse ? current.pendingFields
                : ProfileFieldPatch.changedFields(current.baseline, current.draft);
        RitualProfile values = ownResponse ? current.pendingValues : current.draft;

        // Server sync is authoritative; pending or locally changed fields are re-applied on top of it.
        current.baseline = entry.profile();
        // With no fields to keep, the server profile is taken unchanged, so draft and baseline
        // become equal again.
        current.draft = fields == 0L ? entry.profile()
                : ProfileFieldPatch.apply(entry.profile(), values, fields);
        current.policyRevision = entry.policyRevision();
        current.loaded = true;
        current.editable = packet.editable();
        if (ownResponse) {
            current.pendingRequest = null;
            // A rejected batch save sets the touched mask back to exactly the submitted fields, so
            // Save stays enabled for a retry after the merge.
            if (current.batchMode && packet.result() != ProfileSyncPayload.Result.ACCEPTED) {
                current.batchTouchedFields = fields;
            }
            current.pendingFields = 0L;
            current.pendingValues = null;
            current.feedback = switch (packet.result()) {
                case CONFLICT -> Component.m_237115_("screen.findme_salvation.editor.save_conflict");
                case DENIED -> Component.m_237115_("screen.findme_salvation.editor.save_denied");
                case FAILED -> Component.m_237115_("screen.findme_salvation.editor.save_failed");
                default -> null;
            };
            // On acceptance the draft is replaced by the server profile and the editor returns to
            // its parent without rebuilding.
            if (packet.result() == ProfileSyncPayload.Result.ACCEPTED) {
                current.draft = entry.profile();
                current.closeToParent();
                return;
            }
        }
        // The lists may be shorter now, so pruning keeps the checkboxes and the delete count in
        // step with the rows actually shown.
        current.selectedRules.removeIf(index -> index < 0 || index >= current.draft.tamingRules().size());
        current.selectedConditions.removeIf(index -> index < 0 || index >= current.editableRitualTriggerPolicy().conditions().size());
        // The profile may carry different preview NBT, so the preview entity is rebuilt on the
        // next ensurePreview().
        current.previewSignature = "";
        current.rebuild();
    }

    @Override
    protected void m_7856_() {
        rebuild();
        if (!requested) {
            requested = true;
            SalvationNetwork.sendToServer(new ProfileRequestPayload(ids));
        }
    }

    /**
     * Discards every widget, label, icon and the dropdown, then recreates the navigation column,
     * the current page's rows offset by contentScroll, and the fixed command row. Callers rely on
     * this to refresh any state that controls bake in when built: labels, [x] marks, enabled flags
     * and positions.
     */
    private void rebuild() {
        m_169413_();
        labels.clear();
        itemIcons.clear();
        conditionIcons.clear();
        dropdown = null;
        int top = formTop();
        int h = CONTROL_HEIGHT;
        List<Page> pages = Page.navigation();
        // Tabs share the form height, with spacing kept between 18 and 26. With a height of 480:
        // (452 - 28 - 2) / 7 = 60, capped to 26, so the tabs are 18 tall. With a height of 200:
        // (172 - 30) / 7 = 20, so the tabs shrink to 16.
        int navStep = Math.max(CONTROL_HEIGHT, Math.min(CONTROL_STEP,
                (formBottom() - formTop() - 2) / Math.max(1, pages.size())));
        int navHeight = navStep < CONTROL_STEP ? CONTROL_HEIGHT - 2 : h;
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            // Each tab switches page, resets the scroll to the top and rebuilds. Switching pages
            // leaves the draft unchanged.
            Button tab = addControl(Component.m_237115_(p.key), navLeft(), top + i * navStep, navWidth(), navHeight,
                    ControlStyle.NAV, page == p, b -> {
                        page = p;
                        contentScroll = 0;
                        rebuild();
                    });
            // Tabs have f_93623_ set to true whatever the editable, loaded or pending state,
            // unlike form controls, so pages stay reachable while a save is pending.
            tab.f_93623_ = true;
        }

        int x = formLeft() + 8;
        // Form rows start 20 pixels below formTop() and move up as the content scrolls.
        int y = top + 20 - contentScroll;
        formContentBottom = y;
        buildingForm = true;
        switch (page) {
            case OVERVIEW -> overview(x, y, h);
            case TAMING -> taming(x, y, h);
            case RITUAL -> ritual(x, y, h);
            case AI -> ai(x, y, h);
            case RIDING -> riding(x, y, h);
            case HANDLING -> handling(x, y, h);
            case SEAT -> seat(x, y, h);
        }
        buildingForm = false;
        // If the page got shorter, for example after deleting rules, the scroll offset may exceed
        // the new maximum. A second build at the lowered offset produces the same unscrolled
        // height, so the recursion stops after one extra pass.
        int maxScroll = maxContentScroll();
        if (contentScroll > maxScroll) {
            contentScroll = maxScroll;
            rebuild();
            return;
        }

        // Keep sticky commands outside the scrolling content viewport so they cannot overlap
        // scrollable form rows or remain hidden under an active scroll offset.
        int commandY = f_96544_ - 24;
        // Each of the three commands takes a third of the form width, at least 34. With formWidth
        // 325 this gives (325 - 8) / 3 = 105.
        int commandW = Math.max(34, (formWidth() - 8) / 3);
        addControl(Component.m_237115_("screen.findme_salvation.editor.reset"), formLeft(), commandY, commandW, h,
                ControlStyle.COMMAND, false, b -> {
                    // Reset restores the server baseline and clears the batch mask, so after a
                    // Reset nothing counts as touched. It is built outside form mode, so it
                    // touches no field itself.
                    draft = baseline;
                    batchTouchedFields = 0L;
                    rebuild();
                });
        Button cancel = addControl(Component.m_237115_("screen.findme_salvation.editor.cancel"),
                formLeft() + commandW + 4, commandY, commandW, h, ControlStyle.COMMAND, false,
                b -> closeToParent());
        // Cancel stays usable while a save is pending or the profile is not editable.
        cancel.f_93623_ = true;
        save = addControl(Component.m_237115_("screen.findme_salvation.editor.save_short"),
                formLeft() + (commandW + 4) * 2, commandY, commandW, h, ControlStyle.COMMAND, true, b -> saveDraft());
        // This must follow the save assignment, because refreshSave() writes to that button.
        refreshSave();
        // A new page may be SEAT, which shows the rider, so the preview entities are checked here
        // as well as in the draw pass.
        ensurePreview();
    }

    // Text boxes change the draft without a rebuild, so they bring Save up to date through this too.
    private void refreshSave() {
        // Save needs an editable, loaded editor with no save in flight, plus something to send: a
        // touched field in batch mode, or a draft unequal to baseline in single mode.
        save.f_93623_ = editable && loaded && pendingRequest == null
                && (batchMode ? batchTouchedFields != 0L : !draft.equals(baseline));
    }

    /**
     * Shows a read-only summary of four settings. The preview NBT box is the only input on this
     * page.
     */
    private void overview(int x, int y, int h) {
        addLabel("screen.findme_salvation.editor.overview.taming", x, y,
                Component.m_237115_("screen.findme_salvation.compatibility."
                        + draft.tamingCompatibility().name().toLowerCase(Locale.ROOT)).getString());
        addLabel("screen.findme_salvation.editor.overview.ritual", x, y + 20,
                draft.ritualEnabled()
                        ? Component.m_237115_("screen.findme_salvation.editor.trigger.automatic").getString()
                        : Component.m_237115_("screen.findme_salvation.manager.summary.off").getString());
        addLabel("screen.findme_salvation.editor.overview.follow", x, y + 40,
                Component.m_237115_(draft.combatPolicy().nativeFollow()
                        ? "screen.findme_salvation.manager.summary.native"
                        : "screen.findme_salvation.manager.summary.fallback").getString());
        addLabel("screen.findme_salvation.editor.overview.riding", x, y + 60,
                Component.m_237115_(draft.genericControl()
                        ? "screen.findme_salvation.manager.summary.on"
                        : "screen.findme_salvation.manager.summary.off").getString());

        addLabel("screen.findme_salvation.editor.preview_nbt", x, y + 86);
        // The box accepts up to 65535 characters. Each edit touches PREVIEW and clears
        // previewSignature, so the next frame builds the preview from the new NBT. Text that does
        // not parse just leaves the entity at its defaults.
        EditBox nbt = textInput(x, y + 100, formWidth() - 16, h,
                Component.m_237115_("screen.findme_salvation.editor.preview_nbt"), draft.previewNbt(), 65535);
        nbt.m_257771_(Component.m_237113_("{NoAI:1b}"));
        nbt.m_94151_(value -> {
            touch(ProfileFieldPatch.PREVIEW);
            draft = draft.withPreviewNbt(value);
            previewSignature = "";
            refreshSave();
        });
    }

    /**
     * Splits the compatibility enum into two independent toggles: BOTH sets both, OURS_ONLY and
     * ORIGINAL_ONLY set one each, and DISABLED sets neither.
     */
    private void taming(int x, int y, int h) {
        buildingField = ProfileFieldPatch.TAMING_COMPATIBILITY;
        boolean ours = draft.tamingCompatibility() == TamingCompatibility.OURS_ONLY
                || draft.tamingCompatibility() == TamingCompatibility.BOTH;
        boolean original = draft.tamingCompatibility() == TamingCompatibility.ORIGINAL_ONLY
                || draft.tamingCompatibility() == TamingCompatibility.BOTH;
        int half = Math.max(64, (formWidth() - 20) / 2);
        // Each toggle flips only its own flag. For example, from BOTH, clicking the salvation
        // toggle calls setCompatibility(false, true), which yields ORIGINAL_ONLY.
        toggleWidth("screen.findme_salvation.editor.allow_salvation_taming", x, y, half, h, ours,
                b -> setCompatibility(!ours, original));
        toggleWidth("screen.findme_salvation.editor.allow_original_taming", x + half + 4, y, half, h, original,
                b -> setCompatibility(ours, !original));

        // Everything below belongs to the rules group, so its controls touch TAMING_RULES.
        buildingField = ProfileFieldPatch.TAMING_RULES;
        addButton(Component.m_237115_("screen.findme_salvation.editor.add_item_taming"), x, y + 30,
                Math.min(146, formWidth() - 16), h, b -> addRule(TamingRule.feed()));
        int listTop = y + 58;
        // Wide forms put chance and health side by side, which shortens each rule block from 102
        // to 76 pixels. At 854 pixels of screen width formWidth is 325, so two columns are used;
        // at 500 it is 212, so one column is used.
        boolean twoColumns = formWidth() >= 250;
        int ruleStride = twoColumns ? 76 : 102;
        for (int i = 0; i < draft.tamingRules().size(); i++) {
            final int ruleIndex = i;
            TamingRule rule = draft.tamingRules().get(ruleIndex);
            int rowY = listTop + ruleIndex * ruleStride;
            int rowRight = formRight() - 6;
            int checkboxW = 22;
            int iconW = 24;
            int inputW = Math.max(48, rowRight - x - checkboxW - iconW - 8);
            // The text box shows and edits only the first item of the rule. Typing replaces the
            // whole item list with that one id, while the picker can set several ids.
            EditBox item = textInput(x, rowY, inputW, h,
                    Component.m_237115_("screen.findme_salvation.editor.item_id"),
                    rule.items().isEmpty() ? "" : rule.items().get(0), 128);
            item.m_257771_(Component.m_237113_("minecraft:apple"));
            // Text edits patch the draft without a rebuild, because a rebuild would replace the
            // very box being typed in.
            item.m_94151_(value -> updateRuleItemsWithoutRebuild(ruleIndex, value));
            int iconX = x + inputW + 4;
            itemIcons.add(new ItemIcon(ruleIndex, iconX, rowY));
            // The picker button has an empty label; renderItemButtonIcons() draws the rule's item
            // over it. As a passive control it touches nothing, and the picker callback touches
            // TAMING_RULES itself.
            addPassiveControl(Component.m_237119_(), iconX, rowY, iconW, h, ControlStyle.COMMAND,
                    b -> openItemPicker(ruleIndex));
            addPassiveControl(Component.m_237113_(selectedRules.contains(ruleIndex) ? "[x]" : "[ ]"),
                    rowRight - checkboxW, rowY, checkboxW, h, ControlStyle.SEGMENT,
                    b -> toggleRuleSelection(ruleIndex));

            // In two columns each value takes half of the row, at least 70 wide; in one column
            // each takes the full row width.
            int valueW = twoColumns ? Math.max(70, (rowRight - x - 8) / 2) : rowRight - x;
            percentInput(x, rowY + 24, valueW, h, "screen.findme_salvation.editor.chance_label", rule.chance(),
                    value -> updateRuleWithoutRebuild(ruleIndex, currentRule(ruleIndex).withChance(value)));
            percentInput(twoColumns ? x + valueW + 8 : x, rowY + (twoColumns ? 24 : 50), valueW, h,
                    "screen.findme_salvation.editor.rule_health", rule.healthThreshold(),
                    value -> updateRuleWithoutRebuild(ruleIndex,
                            currentRule(ruleIndex).withHealthThreshold(value)));
            // The toggle shows the inverse of consumeOnFailure, so checked means the item comes
            // back when taming fails. Each click re-reads the current rule, so edits made since
            // the build are kept.
            toggleWidth("screen.findme_salvation.editor.return_failure_label", x,
                    rowY + (twoColumns ? 50 : 76),
                    Math.min(150, formWidth() - 16), h, !rule.consumeOnFailure(),
                    b -> updateRule(ruleIndex, currentRule(ruleIndex)
                            .withConsumeOnFailure(!currentRule(ruleIndex).consumeOnFailure())));
        }
        if (!selectedRules.isEmpty()) {
            // The delete button sits just under the last rule and appears only while something is
            // selected.
            int deleteY = listTop + draft.tamingRules().size() * ruleStride;
            addControl(Component.m_237110_("screen.findme_salvation.editor.delete_selected_rules",
                    selectedRules.size()), x, deleteY, Math.min(150, formWidth() - 16), h,
                    ControlStyle.DANGER, false, b -> deleteSelectedRules());
        }
    }

    private void ritual(int x, int y, int h) {
        // Three groups are built on this page, each set just before its controls: RITUAL_CORE for
        // enable, health and range; PRESENTATION for visual scale; and RITUAL_TRIGGER for the
        // conditions.
        buildingField = ProfileFieldPatch.RITUAL_CORE;
        toggle("screen.findme_salvation.editor.ritual_enabled", x, y, h, draft.ritualEnabled(),
                b -> draft = draft.withRitual(!draft.ritualEnabled(),
                        draft.ritualHealthThreshold(), draft.ritualRange()));
        // Ritual health accepts 1 to 95 percent, unlike the 0 to 100 default of percentInput().
        percentInput(x, y + 26, Math.min(146, formWidth() - 16), h,
                "screen.findme_salvation.editor.ritual_health", draft.ritualHealthThreshold(), 1.0F, 95.0F,
                value -> draft = draft.withRitual(draft.ritualEnabled(), value, draft.ritualRange()));
        decimalInput(x, y + 52, Math.min(146, formWidth() - 16), h,
                "screen.findme_salvation.editor.ritual_range", draft.ritualRange(), RitualProfile.MIN_RITUAL_RANGE, RitualProfile.MAX_RITUAL_RANGE,
                value -> draft = draft.withRitual(draft.ritualEnabled(), draft.ritualHealthThreshold(), value));
        buildingField = ProfileFieldPatch.PRESENTATION;
        decimalInput(x, y + 78, Math.min(146, formWidth() - 16), h,
                "screen.findme_salvation.editor.ritual_visual_scale", draft.ritualVisualScale(), 0.5F, 10.0F,
                value -> draft = draft.withRitualVisualScale(value));
        buildingField = ProfileFieldPatch.RITUAL_TRIGGER;
        addLabel("screen.findme_salvation.editor.trigger_desc", x, y + 108);
        ritualTriggerControls(x, y + 124, h);
    }

    /**
     * Recomposes the two toggles into one enum value and keeps the rules. TAMING_COMPATIBILITY is
     * touched by the toggle's addControl wrapper, not here.
     */
    private void setCompatibility(boolean ours, boolean original) {
        draft = draft.withTaming(
                ours
                        ? (original ? TamingCompatibility.BOTH : TamingCompatibility.OURS_ONLY)
                        : (original ? TamingCompatibility.ORIGINAL_ONLY : TamingCompatibility.DISABLED),
                draft.tamingRules());
        rebuild();
    }

    private void ritualTriggerControls(int x, int y, int h) {
        buildingField = ProfileFieldPatch.RITUAL_TRIGGER;
        // Rows are built from the filtered view, so the row indices here match selectedConditions
        // and the update helpers.
        RitualTriggerPolicy trigger = editableRitualTriggerPolicy();
        addControl(Component.m_237115_(trigger.logic() == RitualTriggerPolicy.Logic.ALL
                ? "screen.findme_salvation.editor.trigger.all"
                : "screen.findme_salvation.editor.trigger.any"), x, y,
                Math.min(146, formWidth() - 16), h, ControlStyle.SEGMENT, true, b -> {
            // Flips the logic between ALL and ANY. The old trigger is captured at build time,
            // which holds because each trigger change rebuilds.
            updateRitualTrigger(trigger.withLogic(trigger.logic() == RitualTriggerPolicy.Logic.ALL
                    ? RitualTriggerPolicy.Logic.ANY : RitualTriggerPolicy.Logic.ALL));
            rebuild();
        });
        Button add = addControl(Component.m_237115_("screen.findme_salvation.editor.trigger.add"), x, y + 28,
                Math.min(146, formWidth() - 16), h, ControlStyle.COMMAND, false,
                b -> addRitualCondition(RitualTriggerPolicy.Condition.Type.HELD_ITEM));
        // This keeps the flag from addControl and also disables the button once eight conditions
        // exist, matching the cap in addRitualCondition().
        add.f_93623_ = add.f_93623_ && trigger.conditions().size() < 8;
        int rowTop = y + 56;
        for (int index = 0; index < trigger.conditions().size(); index++) {
            final int conditionIndex = index;
            RitualTriggerPolicy.Condition condition = trigger.conditions().get(index);
            int rowY = rowTop + index * 26;
            int rowRight = formRight() - 6;
            int checkboxW = 22;
            int iconW = 24;
            int typeW = Math.min(86, Math.max(64, formWidth() / 3));
            // The value box gets what is left after the checkbox, icon and type button, with at
            // least 36 pixels.
            int inputW = Math.max(36, rowRight - x - checkboxW - iconW - typeW - 12);
            // Held-item values may hold a comma-joined list from the picker, so they are allowed
            // 4095 characters; other types are allowed 128.
            EditBox value = textInput(x, rowY, inputW, h,
                    Component.m_237115_("screen.findme_salvation.editor.trigger.value"),
                    condition.value(), condition.type() == RitualTriggerPolicy.Condition.Type.HELD_ITEM ? 4095 : 128);
            // The type is captured at build time; cycling the type rebuilds, which keeps it
            // current.
            value.m_94151_(text -> updateRitualConditionWithoutRebuild(conditionIndex,
                    new RitualTriggerPolicy.Condition(condition.type(), text)));
            int iconX = x + inputW + 4;
            conditionIcons.add(new ConditionIcon(conditionIndex, iconX, rowY));
            addPassiveControl(Component.m_237119_(), iconX, rowY, iconW, h, ControlStyle.COMMAND,
                    b -> openConditionPicker(conditionIndex));
            // Clicking the type button cycles it and clears the value; see
            // cycleRitualConditionType().
            addControl(Component.m_237115_("screen.findme_salvation.editor.trigger.condition."
                    + condition.type().name().toLowerCase(Locale.ROOT)), iconX + iconW + 4, rowY, typeW, h,
                    ControlStyle.SEGMENT, false, b -> cycleRitualConditionType(conditionIndex));
            addPassiveControl(Component.m_237113_(selectedConditions.contains(conditionIndex) ? "[x]" : "[ ]"),
                    rowRight - checkboxW, rowY, checkboxW, h, ControlStyle.SEGMENT,
                    b -> toggleConditionSelection(conditionIndex));
        }
        if (!selectedConditions.isEmpty()) {
            int deleteY = rowTop + trigger.conditions().size() * 26;
            addControl(Component.m_237110_("screen.findme_salvation.editor.trigger.delete_selected",
                    selectedConditions.size()), x, deleteY, Math.min(166, formWidth() - 16), h,
                    ControlStyle.DANGER, false, b -> deleteSelectedConditions());
        }
    }

    private void updateRitualTrigger(RitualTriggerPolicy trigger) {
        // Every trigger edit also forces AUTOMATIC mode, so a stored policy in any other mode is
        // switched on its first edit.
        touch(ProfileFieldPatch.RITUAL_TRIGGER);
        draft = draft.withRitualTriggerPolicy(
                trigger.withMode(RitualTriggerPolicy.Mode.AUTOMATIC));
    }

    /**
     * Returns the draft's trigger policy without lethal-damage conditions, which the editor does not show.
     */
    private RitualTriggerPolicy editableRitualTriggerPolicy() {
        RitualTriggerPolicy trigger = draft.ritualTriggerPolicy();
        List<RitualTriggerPolicy.Condition> conditions = trigger.conditions().stream()
                .filter(condition -> condition.type() != RitualTriggerPolicy.Condition.Type.LETHAL_DAMAGE)
                .toList();
        // The original instance comes back when nothing was filtered. Every edit builds its new
        // list from this filtered view, so lethal-damage conditions leave the draft at the first
        // trigger change.
        return conditions.size() == trigger.conditions().size() ? trigger : trigger.withConditions(conditions);
    }

    private void addRitualCondition(RitualTriggerPolicy.Condition.Type type) {
        List<RitualTriggerPolicy.Condition> conditions = new ArrayList<>(editableRitualTriggerPolicy().conditions());
        // A new condition starts with an empty value, and the list never grows past eight.
        if (conditions.size() >= 8) return;
        conditions.add(new RitualTriggerPolicy.Condition(type, ""));
        updateRitualTrigger(editableRitualTriggerPolicy().withConditions(conditions));
        rebuild();
    }

    private void cycleRitualConditionType(int index) {
        List<RitualTriggerPolicy.Condition> conditions = new ArrayList<>(editableRitualTriggerPolicy().conditions());
        if (index < 0 || index >= conditions.size()) return;
        // The visible cycle is HELD_ITEM, then DIMENSION, then DAMAGE_TYPE, then back to
        // HELD_ITEM.
        RitualTriggerPolicy.Condition.Type nextType = switch (conditions.get(index).type()) {
            case HELD_ITEM -> RitualTriggerPolicy.Condition.Type.DIMENSION;
            case DIMENSION -> RitualTriggerPolicy.Condition.Type.DAMAGE_TYPE;
            // Lethal-damage conditions fall back into the visible type cycle.
            case DAMAGE_TYPE, LETHAL_DAMAGE -> RitualTriggerPolicy.Condition.Type.HELD_ITEM;
        };
        // The value is cleared on each type change rather than carried into the new type.
        conditions.set(index, new RitualTriggerPolicy.Condition(nextType, ""));
        updateRitualTrigger(editableRitualTriggerPolicy().withConditions(conditions));
        rebuild();
    }

    private void updateRitualConditionWithoutRebuild(int index, RitualTriggerPolicy.Condition replacement) {
        List<RitualTriggerPolicy.Condition> conditions = new ArrayList<>(editableRitualTriggerPolicy().conditions());
        // An index that went stale is ignored, and nothing is touched in that case.
        if (index < 0 || index >= conditions.size()) return;
        conditions.set(index, replacement);
        updateRitualTrigger(editableRitualTriggerPolicy().withConditions(conditions));
        refreshSave();
    }

    private void toggleConditionSelection(int index) {
        // The add returns false when the index was already selected, which turns the call into a
        // toggle.
        if (!selectedConditions.add(index)) selectedConditions.remove(index);
        rebuild();
    }

    private void deleteSelectedConditions() {
        List<RitualTriggerPolicy.Condition> conditions = new ArrayList<>(editableRitualTriggerPolicy().conditions());
        // Removing from the highest index down keeps lower indices valid. For example, selecting
        // {1, 3} in [a, b, c, d] removes d and then b, leaving [a, c].
        selectedConditions.stream().sorted(Comparator.reverseOrder())
                .filter(index -> index >= 0 && index < conditions.size())
                .forEach(index -> conditions.remove(index.intValue()));
        selectedConditions.clear();
        updateRitualTrigger(editableRitualTriggerPolicy().withConditions(conditions));
        rebuild();
    }

    private void openConditionPicker(int index) {
        List<RitualTriggerPolicy.Condition> conditions = editableRitualTriggerPolicy().conditions();
        if (index < 0 || index >= conditions.size()) return;
        RitualTriggerPolicy.Condition condition = conditions.get(index);
        if (condition.type() == RitualTriggerPolicy.Condition.Type.HELD_ITEM) {
            // Held-item conditions open the multi-item picker with this screen as its parent. The
            // callback re-reads the list, because it may have changed while the picker was open,
            // and stores the chosen ids joined with commas. The local named current shadows the
            // static field.
            f_96541_.m_91152_(new TamingItemPickerScreen(this, condition.itemValues(), items -> {
                List<RitualTriggerPolicy.Condition> current = editableRitualTriggerPolicy().conditions();
                if (index >= 0 && index < current.size()) {
                    updateRitualConditionWithoutRebuild(index,
                            new RitualTriggerPolicy.Condition(current.get(index).type(), String.join(",", items)));
                }
            }, Component.m_237115_("screen.findme_salvation.condition_picker.items_title")));
            return;
        }
        // Other types use the value picker and store its single returned string.
        f_96541_.m_91152_(new RitualConditionValuePickerScreen(this, condition.type(), condition.value(), value -> {
            List<RitualTriggerPolicy.Condition> current = editableRitualTriggerPolicy().conditions();
            if (index >= 0 && index < current.size()) {
                updateRitualConditionWithoutRebuild(index,
                        new RitualTriggerPolicy.Condition(current.get(index).type(), value));
            }
        }));
    }

    /**
     * New rules start from TamingRule.feed(), and the rebuild adds their row at the end of the
     * list.
     */
    private void addRule(TamingRule rule) {
        List<TamingRule> rules = new ArrayList<>(draft.tamingRules());
        rules.add(rule);
        touch(ProfileFieldPatch.TAMING_RULES);
        draft = draft.withTaming(draft.tamingCompatibility(), rules);
        rebuild();
    }

    private TamingRule currentRule(int index) {
        // An out-of-range index yields a fresh TamingRule.feed() rather than failing, so callbacks
        // holding a stale index still get a rule to derive from.
        return index < 0 || index >= draft.tamingRules().size()
                ? TamingRule.feed() : draft.tamingRules().get(index);
    }

    private void updateRule(int index, TamingRule replacement) {
        // This version rebuilds, for controls such as toggles whose label shows the new value.
        touch(ProfileFieldPatch.TAMING_RULES);
        updateRuleWithoutRebuild(index, replacement);
        rebuild();
    }

    private void updateRuleWithoutRebuild(int index, TamingRule replacement) {
        List<TamingRule> rules = new ArrayList<>(draft.tamingRules());
        // A stale index leaves the draft untouched and does not mark the field.
        if (index < 0 || index >= rules.size()) return;
        touch(ProfileFieldPatch.TAMING_RULES);
        rules.set(index, replacement);
        draft = draft.withTaming(draft.tamingCompatibility(), rules);
        refreshSave();
    }

    private void updateRuleItemsWithoutRebuild(int index, String value) {
        // Input is trimmed, and blank text clears the rule's item list instead of storing an empty
        // id.
        String item = value == null ? "" : value.trim();
        updateRuleWithoutRebuild(index,
                currentRule(index).withItems(item.isBlank() ? List.of() : List.of(item)));
    }

    private void openItemPicker(int index) {
        TamingRule rule = currentRule(index);
        // The picker replaces the whole item list, and clearing previewSignature forces the
        // preview entity to be rebuilt.
        f_96541_.m_91152_(new TamingItemPickerScreen(this, rule.items(), items -> {
            touch(ProfileFieldPatch.TAMING_RULES);
            updateRuleWithoutRebuild(index, currentRule(index).withItems(items));
            previewSignature = "";
        }));
    }

    private void toggleRuleSelection(int index) {
        if (!selectedRules.remove(index)) {
            selectedRules.add(index);
        }
        rebuild();
    }

    /**
     * Deletes in descending index order so earlier removals do not shift later ones, then clears
     * the selection, since every index has now moved.
     */
    private void deleteSelectedRules() {
        if (selectedRules.isEmpty()) return;
        List<TamingRule> rules = new ArrayList<>(draft.tamingRules());
        List<Integer> descending = selectedRules.stream()
                .sorted(Comparator.reverseOrder()).toList();
        descending.forEach(index -> {
            if (index >= 0 && index < rules.size()) rules.remove(index.intValue());
        });
        touch(ProfileFieldPatch.TAMING_RULES);
        selectedRules.clear();
        draft = draft.withTaming(draft.tamingCompatibility(), rules);
        rebuild();
    }

    private void ai(int x, int y, int h) {
        // Native following is its own FOLLOW group; the combat toggles below belong to COMBAT.
        buildingField = ProfileFieldPatch.FOLLOW;
        CombatPolicy p = draft.combatPolicy();
        policy("screen.findme_salvation.companion.native_follow", x, y, h, p.nativeFollow(),
                new CombatPolicy(p.originalAi(), p.retaliateSelf(), p.defendOwner(), p.assistOwner(), p.huntHostiles(), !p.nativeFollow()));
        buildingField = ProfileFieldPatch.COMBAT;
        // The original-AI toggle flips only that flag. Each behaviour toggle below also forces
        // originalAi to false, so clicking any of them, whether on or off, leaves original AI off.
        // Each next policy is computed when the page is built, and the rebuild after every toggle
        // keeps it current.
        policy("screen.findme_salvation.combat_policy.original", x, y + 26, h, p.originalAi(),
                new CombatPolicy(!p.originalAi(), p.retaliateSelf(), p.defendOwner(), p.assistOwner(), p.huntHostiles(), p.nativeFollow()));
        policy("screen.findme_salvation.combat_policy.retaliate", x, y + 52, h, p.retaliateSelf(),
                new CombatPolicy(false, !p.retaliateSelf(), p.defendOwner(), p.assistOwner(), p.huntHostiles(), p.nativeFollow()));
        policy("screen.findme_salvation.combat_policy.defend_owner", x, y + 78, h, p.defendOwner(),
                new CombatPolicy(false, p.retaliateSelf(), !p.defendOwner(), p.assistOwner(), p.huntHostiles(), p.nativeFollow()));
        policy("screen.findme_salvation.combat_policy.assist_owner", x, y + 104, h, p.assistOwner(),
                new CombatPolicy(false, p.retaliateSelf(), p.defendOwner(), !p.assistOwner(), p.huntHostiles(), p.nativeFollow()));
        policy("screen.findme_salvation.combat_policy.hunt", x, y + 130, h, p.huntHostiles(),
                new CombatPolicy(false, p.retaliateSelf(), p.defendOwner(), p.assistOwner(), !p.huntHostiles(), p.nativeFollow()));
        buildingField = ProfileFieldPatch.OWNER_DAMAGE;
        toggle("screen.findme_salvation.editor.owner_damage_label", x, y + 156, h, draft.ownerDamageAllowed(),
                b -> draft = draft.withOwnerDamageAllowed(!draft.ownerDamageAllowed()));
    }

    private void policy(String key, int x, int y, int h, boolean selected, CombatPolicy next) {
        // Replaces the combat policy with the value computed at build time; the toggle wrapper
        // touches the group and rebuilds.
        toggle(key, x, y, h, selected, b -> draft = draft.withCombatPolicy(next));
    }

    private void riding(int x, int y, int h) {
        buildingField = ProfileFieldPatch.RIDING;
        // Generic control, movement and ride feel are written together through withRiding, so each
        // control copies the other two from the current draft.
        toggle("screen.findme_salvation.editor.generic_control", x, y, h, draft.genericControl(),
                b -> draft = draft.withRiding(!draft.genericControl(),
                        draft.movement(), draft.rideFeel()));
        CompanionMoveType[] types = {CompanionMoveType.WALK, CompanionMoveType.FLY, CompanionMoveType.SWIM};
        int moveW = Math.max(48, (formWidth() - 24) / 3);
        // A movement toggle shows as checked when the draft's movement supports that type.
        for (int i = 0; i < types.length; i++) {
            CompanionMoveType type = types[i];
            toggleWidth("screen.findme_salvation.movement." + type.name().toLowerCase(Locale.ROOT), x + i * (moveW + 4),
                    y + 26, moveW, h, draft.movement().supports(type),
                    b -> draft = draft.withRiding(draft.genericControl(), toggleMovement(type), draft.rideFeel()));
        }
        addLabel("screen.findme_salvation.editor.ride_size", x, y + 58);
        RideFeelPreset[] sizes = {RideFeelPreset.LIGHT, RideFeelPreset.MEDIUM, RideFeelPreset.HEAVY};
        int sizeW = Math.max(48, (formWidth() - 24) / 3);
        for (int i = 0; i < sizes.length; i++) {
            RideFeelPreset size = sizes[i];
            // Labels come from the position in the array: LIGHT shows as small, MEDIUM as medium
            // and HEAVY as large.
            segment(Component.m_237115_("screen.findme_salvation.ride_size."
                    + (i == 0 ? "small" : i == 1 ? "medium" : "large")), x + i * (sizeW + 4), y + 72, sizeW,
                    draft.rideFeel() == size, b -> draft = draft.withRiding(draft.genericControl(), draft.movement(), size));
        }
    }

    private ProfileMovement toggleMovement(CompanionMoveType type) {
        // From auto movement, clicking a type switches to that type alone. Otherwise the type is
        // toggled, but a result that would be auto is refused and the current movement is kept.
        if (draft.movement().isAuto()) {
            return ProfileMovement.fromType(type);
        }
        ProfileMovement next = draft.movement().toggle(type);
        return next.isAuto() ? draft.movement() : next;
    }

    private void handling(int x, int y, int h) {
        // All four handling controls share the HANDLING group.
        buildingField = ProfileFieldPatch.HANDLING;
        RideTuning t = draft.rideTuning();
        tuning(x, y + 12, "screen.findme_salvation.ride_tuning.speed", 0, t.speed());
        tuning(x, y + 52, "screen.findme_salvation.ride_tuning.acceleration", 1, t.acceleration());
        tuning(x, y + 92, "screen.findme_salvation.ride_tuning.steering", 2, t.steering());
        // The lean stepper changes the maximum lean by 5 degrees per click and shows the rounded
        // value.
        stepper(x, y + 132, "screen.findme_salvation.ride_tuning.lean",
                Component.m_237110_("screen.findme_salvation.editor.value.degrees",
                        Math.round(t.maxLeanDegrees())).getString(),
                () -> setLean(-5.0F), () -> setLean(5.0F));
    }

    /**
     * Draws one row of segments, one per RideTuningLevel, with the label 11 pixels above. The
     * field index selects which setting the row edits: 0 speed, 1 acceleration, 2 steering.
     */
    private void tuning(int x, int y, String key, int field, RideTuningLevel selected) {
        addLabel(key, x, y - 11);
        RideTuningLevel[] values = RideTuningLevel.values();
        int w = Math.max(48, (formWidth() - 24) / 3);
        for (int i = 0; i < values.length; i++) {
            RideTuningLevel value = values[i];
            segment(Component.m_237115_("screen.findme_salvation.ride_tuning.level." + value.name().toLowerCase(Locale.ROOT)),
                    x + i * (w + 4), y, w, selected == value, b -> setTuning(field, value));
        }
    }

    private void setTuning(int field, RideTuningLevel value) {
        // Only the setting chosen by field is replaced; the other two and the lean are copied
        // over.
        RideTuning t = draft.rideTuning();
        draft = draft.withRideTuning(new RideTuning(
                field == 0 ? value : t.speed(), field == 1 ? value : t.acceleration(),
                field == 2 ? value : t.steering(), t.maxLeanDegrees()));
        rebuild();
    }

    private void setLean(float delta) {
        RideTuning t = draft.rideTuning();
        draft = draft.withRideTuning(new RideTuning(t.speed(), t.acceleration(), t.steering(),
                t.maxLeanDegrees() + delta));
        rebuild();
    }

    private void seat(int x, int y, int h) {
        // Mode and pose segments are always shown. Extra controls depend on the mode: a height
        // stepper and anchor summary for ADAPTIVE, and an adjust toggle, height stepper and offset
        // summary for UNIFIED. NATIVE adds nothing.
        buildingField = ProfileFieldPatch.SEAT;
        int modeW = Math.max(42, (formWidth() - 24) / 3);
        segment(Component.m_237115_("screen.findme_salvation.seat_mode.native"), x, y, modeW,
                draft.seatPositionMode() == SeatPositionMode.NATIVE, b -> setSeatMode(SeatPositionMode.NATIVE));
        segment(Component.m_237115_("screen.findme_salvation.seat_mode.adaptive"), x + modeW + 4, y, modeW,
                draft.seatPositionMode() == SeatPositionMode.ADAPTIVE, b -> setSeatMode(SeatPositionMode.ADAPTIVE));
        segment(Component.m_237115_("screen.findme_salvation.seat_mode.custom"), x + (modeW + 4) * 2, y, modeW,
                draft.seatPositionMode() == SeatPositionMode.UNIFIED, b -> setSeatMode(SeatPositionMode.UNIFIED));
        int seatW = Math.max(64, (formWidth() - 20) / 2);
        segment(Component.m_237115_("screen.findme_salvation.seat_pose.standing"), x, y + 26, seatW,
                draft.seatPoseMode() == SeatPoseMode.STANDING, b -> {
                    draft = draft.withSeatPoseMode(SeatPoseMode.STANDING);
                    rebuild();
                });
        segment(Component.m_237115_("screen.findme_salvation.seat_pose.sitting"), x + seatW + 4, y + 26,
                seatW, draft.seatPoseMode() == SeatPoseMode.SITTING, b -> {
                    draft = draft.withSeatPoseMode(SeatPoseMode.SITTING);
                    rebuild();
                });
        if (draft.seatPositionMode() == SeatPositionMode.ADAPTIVE) {
            SeatAnchor a = draft.seatAnchor();
            // In adaptive mode the stepper changes only the anchor's vertical ratio, by 0.05 per
            // click; lateral and forward ratios are shown but not editable here.
            stepper(x, y + 52, "screen.findme_salvation.editor.seat_height_short",
                    String.format(Locale.ROOT, "%.2f", a.verticalRatio()),
                    () -> setAnchor(a.lateralRatio(), a.verticalRatio() - 0.05F, a.forwardRatio()),
                    () -> setAnchor(a.lateralRatio(), a.verticalRatio() + 0.05F, a.forwardRatio()));
            addLabel("screen.findme_salvation.editor.seat_anchor_summary", x, y + 82,
                    String.format(Locale.ROOT, "%.2f", a.lateralRatio()),
                    String.format(Locale.ROOT, "%.2f", a.verticalRatio()),
                    String.format(Locale.ROOT, "%.2f", a.forwardRatio()));
        } else if (draft.seatPositionMode() == SeatPositionMode.UNIFIED) {
            buildingField = 0L; // a view switch: it touches no field
            toggleWidth("screen.findme_salvation.editor.seat_preview_adjust", x,
                    y + 52, formWidth() - 16, h, seatAdjustMode, b -> seatAdjustMode = !seatAdjustMode);
            buildingField = ProfileFieldPatch.SEAT;
            // In unified mode the stepper moves only the Y offset, by 0.05 per click. X and Z come
            // from dragging in the preview.
            stepper(x, y + 78, "screen.findme_salvation.editor.seat_height_short",
                    String.format(Locale.ROOT, "%.2f", draft.seatYOffset()),
                    () -> setSeatOffsets(draft.seatXOffset(), draft.seatYOffset() - 0.05F, draft.seatZOffset()),
                    () -> setSeatOffsets(draft.seatXOffset(), draft.seatYOffset() + 0.05F, draft.seatZOffset()));
            addLabel("screen.findme_salvation.editor.seat_offset_summary", x, y + 108,
                    String.format(Locale.ROOT, "%.2f", draft.seatXOffset()),
                    String.format(Locale.ROOT, "%.2f", draft.seatYOffset()),
                    String.format(Locale.ROOT, "%.2f", draft.seatZOffset()));
        }
    }

    private void setSeatMode(SeatPositionMode mode) {
        // Changing mode always leaves preview adjust mode, so dragging a seat needs a fresh
        // opt-in.
        seatAdjustMode = false;
        draft = draft.withSeatPositionMode(mode);
        rebuild();
    }

    private void setAnchor(float x, float y, float z) {
        draft = draft.withSeatAnchor(new SeatAnchor(x, y, z));
        rebuild();
    }

    private void setSeatOffsets(float x, float y, float z) {
        draft = draft.withSeatOffsets(x, y, z);
        rebuild();
    }

    /**
     * Draws a label on the left and, at the right edge of the form, a minus button, a value
     * display and a plus button. The cluster width is half the form, between 86 and 112. For
     * example, formWidth 325 gives 112, starting 118 pixels left of formRight().
     */
    private void stepper(int x, int y, String key, String value, Runnable minus, Runnable plus) {
        addLabel(labelKey(key), x, y + 5);
        int controls = Math.min(112, Math.max(86, formWidth() / 2));
        int start = formRight() - controls - 6;
        addControl(Component.m_237113_("-"), start, y, 20, CONTROL_HEIGHT, ControlStyle.COMMAND, false,
                b -> { minus.run(); rebuild(); });
        Button display = addControl(Component.m_237113_(value), start + 23, y, controls - 46,
                CONTROL_HEIGHT, ControlStyle.VALUE, false, b -> {});
        // The value display has a no-op action and f_93623_ cleared.
        display.f_93623_ = false;
        addControl(Component.m_237113_("+"), start + controls - 20, y, 20, CONTROL_HEIGHT,
                ControlStyle.COMMAND, false, b -> { plus.run(); rebuild(); });
    }

    /**
     * Text boxes are at least 36 wide, take their enabled state from editable, loaded and idle,
     * and record their bottom for scroll sizing. A null value shows as empty.
     */
    private EditBox textInput(int x, int y, int width, int height, Component title, String value, int maxLength) {
        EditBox input = new EditBox(f_96547_, x, y, Math.max(36, width), height, title);
        input.m_94199_(maxLength);
        input.m_94144_(value == null ? "" : value);
        input.m_94186_(editable && loaded && pendingRequest == null);
        trackFormBottom(y + height);
        // Form rows above the clipped band, which starts at formTop()+18, or past formBottom() get
        // f_93624_ cleared. The same check appears in addPassiveControl() and addControl().
        if (buildingForm && (y < formTop() + 18 || y + height > formBottom())) {
            input.f_93624_ = false;
        }
        return m_142416_(input);
    }

    private void percentInput(int x, int y, int width, int height, String key,
            float value, Consumer<Float> changed) {
        // Percent inputs default to the range 0 to 100.
        percentInput(x, y, width, height, key, value, 0.0F, 100.0F, changed);
    }

    private void percentInput(int x, int y, int width, int height, String key,
            float value, float minimumPercent, float maximumPercent, Consumer<Float> changed) {
        // Captured now, because buildingField changes before the user types.
        long field = buildingField;
        addLabel(labelKey(key), x, y + 5);
        int inputWidth = Math.min(48, Math.max(36, width / 3));
        // Fractions are shown as whole percents, such as 0.35 as "35%". Five characters are enough
        // for "100%".
        EditBox input = textInput(x + width - inputWidth, y, inputWidth, height,
                Component.m_237115_(labelKey(key)), Math.round(value * 100.0F) + "%", 5);
        // Text that fails to parse changes nothing and touches nothing. A parsed percent is
        // divided by 100, so "35%" is stored as 0.35.
        input.m_94151_(text -> parseFloat(text, minimumPercent, maximumPercent)
                .ifPresent(parsed -> { touch(field); changed.accept(parsed / 100.0F); refreshSave(); }));
    }

    private void decimalInput(int x, int y, int width, int height, String key,
            float value, float minimum, float maximum, Consumer<Float> changed) {
        // Captured now for the same reason as in percentInput().
        long field = buildingField;
        addLabel(labelKey(key), x, y + 5);
        int inputWidth = Math.min(54, Math.max(40, width / 3));
        // The value is shown with one decimal place, and the box takes up to eight characters.
        EditBox input = textInput(x + width - inputWidth, y, inputWidth, height,
                Component.m_237115_(labelKey(key)),
                String.format(Locale.ROOT, "%.1f", value), 8);
        input.m_94151_(text -> parseFloat(text, minimum, maximum)
                .ifPresent(parsed -> { touch(field); changed.accept(parsed); refreshSave(); }));
    }

    private static Optional<Float> parseFloat(String text, float minimum, float maximum) {
        try {
            // Whitespace and any percent signs are stripped before parsing, so "35%" and " 35 "
            // both read as 35.
            float value = Float.parseFloat(text == null ? "" : text.trim().replace("%", ""));
            // Infinity and NaN are rejected so they never reach the bounds check.
            if (!Float.isFinite(value)) return Optional.empty();
            return Optional.of(Mth.m_14036_(value, minimum, maximum));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private void toggle(String key, int x, int y, int h, boolean selected, Button.OnPress action) {
        // Default toggles are at most 136 pixels wide.
        toggleWidth(key, x, y, Math.min(136, formWidth() - 12), h, selected, action);
    }

    private void toggleWidth(String key, int x, int y, int width, int h, boolean selected, Button.OnPress action) {
        addControl(Component.m_237115_(labelKey(key)), x, y, Math.max(38, width), h,
                ControlStyle.CHECK, selected, button -> {
                    // Press handlers here ignore their button argument, so null is passed. The
                    // rebuild refreshes the [x] mark and every value derived from the draft.
                    action.m_93750_(null);
                    rebuild();
                });
    }

    private void segment(Component text, int x, int y, int w, boolean selected, Button.OnPress action) {
        addControl(text, x, y, w, CONTROL_HEIGHT, ControlStyle.SEGMENT, selected, button -> {
            action.m_93750_(null);
            rebuild();
        });
    }

    private Button addButton(Component text, int x, int y, int w, int h, Button.OnPress action) {
        // Wraps the action in a new lambda so that addControl's touch wrapper runs before it.
        return addControl(text, x, y, w, h, ControlStyle.COMMAND, false, b -> action.m_93750_(b));
    }

    private Button addPassiveControl(Component text, int x, int y, int w, int h,
            ControlStyle style, Button.OnPress action) {
        Button button = Button.m_253074_(text, action)
                .m_252987_(x, y, Math.max(CONTROL_HEIGHT, w), h)
                .m_253136_();
        button.f_93623_ = editable && loaded && pendingRequest == null;
        trackFormBottom(y + h);
        if (buildingForm && (y < formTop() + 18 || y + h > formBottom())) {
            button.f_93624_ = false;
        }
        return m_142416_(button);
    }

    private Button dropdownButton(Component text, int x, int y, int w, int h, List<DropdownOption> options) {
        // Opens the option list just under this button.
        return addPassiveControl(text, x, y, w, h, ControlStyle.SEGMENT,
                button -> openDropdown(x, y, w, h, options));
    }

    private void openDropdown(int x, int y, int width, int height, List<DropdownOption> options) {
        // Menus are 20 pixels per option plus a 2-pixel border, so three options give 62. If the
        // menu would run past formBottom(), it opens above the button instead, but never above the
        // viewport top. Menus are at least 90 wide.
        if (options == null || options.isEmpty()) return;
        int menuHeight = options.size() * 20 + 2;
        int top = y + height + 1;
        if (top + menuHeight > formBottom()) top = Math.max(formTop() + CONTROL_HEIGHT, y - menuHeight - 1);
        dropdown = new DropdownMenu(x, top, Math.max(90, width), options);
    }

    private Button addControl(Component text, int x, int y, int w, int h, ControlStyle style,
            boolean selected, Button.OnPress action) {
        // Selected controls are marked by a literal "[x] " prefix.
        Component shown = selected ? Component.m_237113_("[x] ").m_7220_(text) : text;
        // Only form rows carry a field, so tabs and the command row touch nothing. The touch runs
        // before the action, so the mask is updated even when the action returns early.
        long field = buildingForm ? buildingField : 0L;
        Button b = Button.m_253074_(shown, button -> {
            touch(field);
            action.m_93750_(button);
        }).m_252987_(x, y, Math.max(CONTROL_HEIGHT, w), h).m_253136_();
        b.f_93623_ = editable && loaded && pendingRequest == null;
        trackFormBottom(y + h);
        if (buildingForm && (y < formTop() + 18 || y + h > formBottom())) {
            b.f_93624_ = false;
        }
        return m_142416_(b);
    }

    private void addLabel(String key, int x, int y, Object... args) {
        // Labels are drawn later by the draw pass, and only within the viewport band. Their height
        // for scroll sizing is f_96547_.f_92714_.
        labels.add(new Label(Component.m_237110_(key, args), x, y));
        trackFormBottom(y + f_96547_.f_92714_);
    }

    private void trackFormBottom(int bottom) {
        // Only rows built while buildingForm is true count toward the scrollable height.
        if (buildingForm) formContentBottom = Math.max(formContentBottom, bottom);
    }

    private void saveDraft() {
        // A negative policyRevision means no revision has been received yet, and nothing is sent
        // until one arrives.
        if (!editable || !loaded || pendingRequest != null || policyRevision < 0L) return;
        // Single mode always normalizes the trigger; batch mode does so only when the trigger was
        // touched, so untouched batch types keep their own triggers. The visible trigger is the
        // filtered one in AUTOMATIC mode, and it replaces the stored one only if they differ.
        if (!batchMode || (batchTouchedFields & ProfileFieldPatch.RITUAL_TRIGGER) != 0L) {
            RitualTriggerPolicy visibleTrigger = editableRitualTriggerPolicy()
                    .withMode(RitualTriggerPolicy.Mode.AUTOMATIC);
            if (!visibleTrigger.equals(draft.ritualTriggerPolicy())) {
                touch(ProfileFieldPatch.RITUAL_TRIGGER);
                draft = draft.withRitualTriggerPolicy(visibleTrigger);
            }
        }
        // Batch saves send the touched groups from the draft. Single saves send what differs
        // between baseline and draft.
        ProfileUpdatePayload payload = batchMode
                ? ProfileUpdatePayload.patchGlobalFieldsMigratingWorld(ids, draft, policyRevision, batchTouchedFields)
                : ProfileUpdatePayload.patchGlobalMigratingWorld(ids, baseline, draft, policyRevision);
        long submittedFields = payload.patchedFields();
        // Nothing is sent when the payload holds no mutations or no fields, and the editor then
        // stays idle.
        if (payload.mutations().isEmpty() || submittedFields == 0L) return;
        pendingRequest = payload.requestId();
        pendingFields = submittedFields;
        // The draft snapshot and field mask are what receive() re-applies once the answer arrives.
        pendingValues = draft;
        feedback = Component.m_237115_("screen.findme_salvation.editor.saving");
        SalvationNetwork.sendToServer(payload);
        // Rebuilding with pendingRequest set disables every form control and Save until the answer
        // arrives.
        rebuild();
    }

    private void touch(long field) {
        // Only batch mode tracks touched fields, and bits outside ProfileFieldPatch.ALL are
        // dropped.
        if (batchMode) batchTouchedFields |= field & ProfileFieldPatch.ALL;
    }

    /**
     * Creates the preview from the first id, with no preview while no world exists or ids is
     * empty. The entity is rebuilt only when the id or preview NBT changes or an entity is
     * missing. Without a local player the rider stays null, so each call builds the entity again.
     */
    private void ensurePreview() {
        if (f_96541_ == null || f_96541_.f_91073_ == null || ids.isEmpty()) return;
        String id = ids.get(0);
        // A NUL separator keeps the id and the NBT text apart in the signature.
        String signature = id + "\0" + draft.previewNbt();
        // The signature is stored before creation is tried, so a type that fails stays without a
        // preview until the id or NBT changes.
        if (signature.equals(previewSignature) && preview != null && previewRider != null) return;
        previewSignature = signature;
        preview = null;
        previewRider = null;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return;
        Entity entity;
        try {
            // Any runtime error or linkage error during creation leaves the preview empty rather
            // than breaking the screen.
            entity = BuiltInRegistries.f_256780_.m_7745_(key).m_20615_(f_96541_.f_91073_);
        } catch (RuntimeException | LinkageError ignored) {
            return; // a type that cannot be created here gets no preview
        }
        // Only living entities are previewed; any other entity type leaves preview null.
        if (!(entity instanceof LivingEntity living)) return;
        if (!draft.previewNbt().isBlank()) {
            try {
                living.m_20258_(TagParser.m_129359_(draft.previewNbt()));
            } catch (Exception ignored) {
                // Invalid preview NBT is ignored; the entity keeps its defaults.
            }
        }
        // The model is placed at the origin; renderPreview() centers the view on its bounds.
        living.m_6034_(0.0D, 0.0D, 0.0D);
        living.m_6210_();
        preview = living;
        if (f_96541_.f_91074_ != null) {
            // The rider is a separate player object built from the local player's profile, mounted
            // on the preview so seat placement can be shown.
            previewRider = new RemotePlayer(f_96541_.f_91073_, f_96541_.f_91074_.m_36316_());
            previewRider.m_6034_(0.0D, 0.0D, 0.0D);
            previewRider.m_7998_(preview, true);
        }
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (dropdown != null) {
            if (button == 0 && dropdown.contains(x, y)) {
                // Rows are 20 pixels high below a 1-pixel border. A press 45 pixels below the menu
                // top gives (45 - 1) / 20 = 2, the third option. The menu is cleared before the
                // option runs, so the option may open another menu.
                int index = ((int) y - dropdown.y() - 1) / 20;
                if (index >= 0 && index < dropdown.options().size()) {
                    DropdownOption option = dropdown.options().get(index);
                    dropdown = null;
                    option.action().run();
                }
                return true;
            }
            // A press outside an open menu closes it and goes no further.
            dropdown = null;
            return true;
        }
        if (button == 0 && scrollbarHit(x, y)) {
            draggingScrollbar = true;
            int thumbTop = scrollbarThumbTop();
            // Grabbing the thumb keeps the cursor's offset within it; pressing on the track
            // centers the thumb under the cursor.
            scrollbarDragOffset = y >= thumbTop
                    && y <= thumbTop + scrollbarThumb()
                    ? (int) y - thumbTop : scrollbarThumb() / 2;
            setScrollbar(y);
            return true;
        }
        if (previewHit(x, y)) {
            // The button is remembered so the drag handler can tell rotation or seat moves (button
            // 0) from panning (other buttons).
            dragButton = button;
            dragX = x;
            dragY = y;
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Only the button that started each drag ends it.
        if (button == 0) draggingScrollbar = false;
        if (button == dragButton) dragButton = -1;
        return super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Scrollbar dragging follows the cursor even when it leaves the track.
        if (draggingScrollbar && button == 0) {
            setScrollbar(y);
            return true;
        }
        if (button == dragButton && previewHit(x, y)) {
            if (button == 0 && page == Page.SEAT && seatAdjustMode
                    && draft.seatPositionMode() == SeatPositionMode.UNIFIED) {
                // Dragging moves the seat in the preview's view plane; screen Y points down, so it is negated.
                float horizontal = (float) dx / Math.max(12.0F, previewRenderScale);
                float vertical = -(float) dy / Math.max(12.0F, previewRenderScale);
                float cos = Mth.m_14089_(yaw);
                float sin = Mth.m_14031_(yaw);
                draft = draft.withSeatOffsets(
                        draft.seatXOffset() + horizontal * cos,
                        draft.seatYOffset() + vertical,
                        draft.seatZOffset() + horizontal * sin);
                touch(ProfileFieldPatch.SEAT);
                rebuild();
            } else if (button == 0) {
                // Left drags rotate: 0.02 radians of yaw per pixel across, and 0.012 of pitch per
                // pixel down, with pitch bounded to ±0.8.
                yaw += (float) dx * 0.02F;
                pitch = Mth.m_14036_(pitch + (float) dy * 0.012F, -0.8F, 0.8F);
            } else {
                // Any other button pans the model, each axis bounded to ±90 pixels.
                panX = Mth.m_14036_(panX + (float) dx, -90.0F, 90.0F);
                panY = Mth.m_14036_(panY + (float) dy, -90.0F, 90.0F);
            }
            dragX = x;
            dragY = y;
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Scrolling over an open menu is swallowed so the form underneath does not move.
        if (dropdown != null && dropdown.contains(x, y)) return true;
        if (previewHit(x, y)) {
            // Each scroll step changes the zoom by 0.08 of delta, with bounds 0.20 and 5.0.
            zoom = Mth.m_14036_(zoom + (float) delta * 0.08F, 0.20F, 5.0F);
            return true;
        }
        if (x >= formLeft() && x <= formRight() && y >= formTop() && y <= formBottom()) {
            // The form moves 22 pixels per step in the wheel's direction, whatever the size of
            // delta, bounded to 0 and the maximum scroll. The rebuild is needed because rows bake
            // in their y when built.
            contentScroll = Mth.m_14045_(contentScroll - (int) Math.signum(delta) * 22,
                    0, maxContentScroll());
            rebuild();
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        lastMouseX = mx;
        lastMouseY = my;
        // Checked on every draw, so changes to the id or NBT show up without an explicit rebuild.
        ensurePreview();
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xC812171A);
        int top = 16;
        int bottom = f_96544_ - 28;
        g.m_280509_(navLeft() - 6, top, navLeft() + 88, bottom, 0xD7192024);
        g.m_280509_(formLeft() - 6, top, formRight() + 6, bottom, 0xD7192024);
        g.m_280509_(previewLeft(), top, previewRight(), bottom, 0xD706090B);
        g.m_280509_(navLeft() - 6, top, navLeft() - 3, bottom, 0xFF28B8CF);
        g.m_280614_(f_96547_, f_96539_, navLeft(), 8, 0xFFF0F5F6, false);
        // Batch editors show how many types are selected; single editors show the type id.
        g.m_280614_(f_96547_, batchMode
                ? Component.m_237110_("screen.findme_salvation.editor.selected_types", ids.size())
                : Component.m_237113_(ids.isEmpty() ? "" : ids.get(0)),
                previewLeft() + 12, 8, 0xFF8B999E, false);
        if (feedback != null) {
            // Feedback is trimmed to the form width. It uses one colour while a save is pending
            // and another once the editor is idle.
            g.m_280056_(f_96547_, f_96547_.m_92834_(feedback.getString(), Math.max(0, formWidth() - 4)),
                    formLeft(), CONTROL_HEIGHT,
                    pendingRequest == null ? 0xFFFFC06A : 0xFF8FE5F3, false);
        }

        renderPreview(g, top, bottom, partial);
        // Everything up to g.m_280618_() below is limited to the viewport band, so scrolled rows
        // partly outside it are cut off.
        g.m_280588_(formLeft() - 2, formTop() + CONTROL_HEIGHT, formRight() + 2, formBottom());
        for (Label label : labels) {
            // Labels are filtered by their y as well as clipped, so those wholly outside the band
            // are not drawn at all.
            if (label.y() >= formTop() + CONTROL_HEIGHT && label.y() <= formBottom()) {
                g.m_280614_(f_96547_, label.text(), label.x(), label.y(), 0xFFB9C8CC, false);
            }
        }
        renderCrispWidgetsInRegion(g, mx, my, partial, formLeft() - 2, formTop() + CONTROL_HEIGHT,
                formRight() + 2, formBottom());
        renderItemButtonIcons(g);
        renderConditionButtonIcons(g);
        g.m_280618_();
        // Tabs and commands lie outside the band, so they are drawn in a separate pass after the
        // clip ends.
        renderCrispWidgetsOutsideRegion(g, mx, my, partial, formLeft() - 2, formTop() + CONTROL_HEIGHT,
                formRight() + 2, formBottom());
        renderScrollbar(g);
        renderDropdown(g);
    }

    private void renderItemButtonIcons(GuiGraphics g) {
        for (ItemIcon location : itemIcons) {
            // Icons whose button would reach outside the band are skipped, matching the rows that
            // rebuild() hid.
            if (location.y() < formTop() + CONTROL_HEIGHT
                    || location.y() > formBottom() - CONTROL_HEIGHT) continue;
            // The fallback icon is used when the rule has no items or its first id is not
            // registered.
            ItemStack icon = new ItemStack(Items.f_42009_);
            if (location.ruleIndex() >= 0 && location.ruleIndex() < draft.tamingRules().size()) {
                List<String> items = draft.tamingRules().get(location.ruleIndex()).items();
                if (!items.isEmpty()) {
                    ResourceLocation id = ResourceLocation.m_135820_(items.get(0));
                    if (id != null && BuiltInRegistries.f_257033_.m_7804_(id)) {
                        icon = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
                    }
                }
            }
            g.m_280480_(icon, location.x() + 4, location.y() + 1);
        }
    }

    private void renderConditionButtonIcons(GuiGraphics g) {
        for (ConditionIcon location : conditionIcons) {
            if (location.y() < formTop() + CONTROL_HEIGHT
                    || location.y() > formBottom() - CONTROL_HEIGHT) continue;
            // Conditions are re-read at draw time, and indices that went stale since the last
            // build are skipped.
            List<RitualTriggerPolicy.Condition> conditions = editableRitualTriggerPolicy().conditions();
            if (location.conditionIndex() < 0 || location.conditionIndex() >= conditions.size()) continue;
            RitualTriggerPolicy.Condition condition = conditions.get(location.conditionIndex());
            ItemStack icon = switch (condition.type()) {
                case HELD_ITEM -> {
                    ResourceLocation id = condition.itemValues().isEmpty()
                            ? null : ResourceLocation.m_135820_(condition.itemValues().get(0));
                    yield id != null && BuiltInRegistries.f_257033_.m_7804_(id)
                            ? new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id))
                            : new ItemStack(Items.f_42009_);
                }
                // Dimension icons come from the value picker's helper, keeping them the same in
                // both screens.
                case DIMENSION -> RitualConditionValuePickerScreen.dimensionIcon(condition.value());
                case DAMAGE_TYPE, LETHAL_DAMAGE -> new ItemStack(Items.f_42383_);
            };
            g.m_280480_(icon, location.x() + 4, location.y() + 1);
        }
    }

    private void renderDropdown(GuiGraphics g) {
        if (dropdown == null) return;
        g.m_280168_().m_85836_();
        // Moving the menu to z 400 places it above widgets and item icons drawn earlier.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        int bottom = dropdown.y() + dropdown.options().size() * 20 + 2;
        g.m_280509_(dropdown.x(), dropdown.y(), dropdown.x() + dropdown.width(), bottom, 0xFF121A1E);
        for (int index = 0; index < dropdown.options().size(); index++) {
            int rowY = dropdown.y() + 1 + index * 20;
            // The hover test uses the cursor saved by the draw pass, as this method receives no
            // mouse position.
            if (lastMouseX >= dropdown.x()
                    && lastMouseX <= dropdown.x() + dropdown.width()
                    && lastMouseY >= rowY && lastMouseY < rowY + 20) {
                g.m_280509_(dropdown.x() + 1, rowY,
                        dropdown.x() + dropdown.width() - 1, rowY + 20, 0xFF2F5862);
            }
            Component label = dropdown.options().get(index).label();
            g.m_280056_(f_96547_, f_96547_.m_92834_(label.getString(), dropdown.width() - 12),
                    dropdown.x() + 6, rowY + 6, 0xFFE8F0F2, false);
        }
        g.m_280168_().m_85849_();
    }

    private void renderPreview(GuiGraphics g, int top, int bottom, float partial) {
        if (preview == null) return;
        // The preview is put back at the origin on each draw, so anything that moved it between
        // draws does not shift the view.
        preview.m_6034_(0.0D, 0.0D, 0.0D);
        AABB bounds = preview.m_20191_();
        // The rider is drawn only on the SEAT page, and is remounted if something dismounted it.
        boolean showRider = page == Page.SEAT && previewRider != null;
        if (showRider) {
            if (previewRider.m_20202_() != preview) previewRider.m_7998_(preview, true);
            // NATIVE mode lets the entity place its passenger itself; the other modes go through
            // UnifiedSeatPositioner with the draft's anchor and offsets.
            if (draft.seatPositionMode() == SeatPositionMode.NATIVE) {
                preview.m_7332_(previewRider);
            } else {
                UnifiedSeatPositioner.position(preview, previewRider, draft.seatPositionMode(),
                        draft.seatAnchor(), draft.seatXOffset(), draft.seatYOffset(), draft.seatZOffset());
            }
            // The rider's box is merged in so fitting and centering cover both models.
            bounds = bounds.m_82367_(previewRider.m_20191_());
        }
        int modelTop = top + 24;
        int modelBottom = bottom - 18;
        int cx = (previewLeft() + previewRight()) / 2;
        int cy = (modelTop + modelBottom) / 2;
        // The smallest allowed bounds, 0.5 wide and 0.6 high, keep tiny entities from getting huge
        // scales.
        double bw = Math.max(0.5D, Math.max(bounds.m_82362_(), bounds.m_82385_()));
        double bh = Math.max(0.6D, bounds.m_82376_());
        // The scale is whichever of 46% of the panel width or 72% of its height is tighter. A
        // 300-pixel panel, a 400-pixel model area and 1×2 bounds give min(282 × 0.46, 388 / 2 ×
        // 0.72) = min(129.7, 139.7) ≈ 129.7 pixels per block.
        float fit = (float) Math.min((previewRight() - previewLeft() - 18) / bw * 0.46,
                (modelBottom - modelTop - 12) / bh * 0.72);
        float scale = Mth.m_14036_(fit * zoom, 4.0F, 180.0F);
        // Stored for seat dragging, which converts pixel motion with it.
        previewRenderScale = scale;
        Vec3 mount = preview.m_20182_();
        Vec3 center = bounds.m_82399_();
        g.m_280262_();
        g.m_280588_(previewLeft() + 2, modelTop, previewRight() - 2, modelBottom);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx + panX, cy + panY, 105.0F);
        // The negative Y scale flips world up into screen up, since screen y grows downward.
        g.m_280168_().m_85841_(scale, -scale, scale);
        g.m_280168_().m_252781_(new Quaternionf().rotateXYZ(pitch, yaw, 0.0F));
        // Shifting by minus the bounds center places the middle of the model, not its feet, at the
        // panel center.
        g.m_280168_().m_85837_(-center.f_82479_, -center.f_82480_, -center.f_82481_);
        EntityRenderDispatcher d = f_96541_.m_91290_();
        d.m_114468_(false);
        try {
            d.m_114384_(preview, mount.f_82479_, mount.f_82480_, mount.f_82481_, 0.0F,
                    partial, g.m_280168_(), g.m_280091_(), 0x00F000F0);
            if (showRider) {
                // Client authorization for this entity is granted only around the rider draw, and
                // the inner finally revokes it even if drawing fails.
                GenericRideAuthority.authorizeClient(preview.m_20148_(), draft.seatXOffset(),
                        draft.seatYOffset(), draft.seatZOffset(), draft.seatPositionMode(), draft.seatPoseMode(), draft.seatAnchor());
                try {
                    Vec3 rp = previewRider.m_20182_();
                    d.m_114384_(previewRider, rp.f_82479_, rp.f_82480_, rp.f_82481_, 0.0F,
                            partial, g.m_280168_(), g.m_280091_(), 0x00F000F0);
                } finally { GenericRideAuthority.revokeClient(preview.m_20148_()); }
            }
            g.m_280262_();
        } catch (RuntimeException ignored) {
            // Rendering must not make the editor unusable.
        } finally {
            // The finally block always restores the dispatcher flag, the pose stack and the clip,
            // so a failed draw leaves the rest of the frame unaffected.
            d.m_114468_(true);
            g.m_280168_().m_85849_();
            g.m_280618_();
        }
    }

    private boolean previewHit(double x, double y) {
        // The vertical limits match the region where the preview is drawn, leaving the header and
        // the bottom row out.
        return x >= previewLeft() && x <= previewRight() && y >= 24 && y <= f_96544_ - 30;
    }

    private int navLeft() { return 6; }
    /**
     * Below 600 pixels of width the navigation is 58 wide and the split sits at 58% of the width;
     * otherwise the navigation is 82 wide and the split is at the middle. At 854 pixels this gives
     * formLeft 96, formRight 421 and previewLeft 429.
     */
    private int navWidth() { return f_96543_ < 600 ? 58 : 82; }
    private int splitX() { return f_96543_ < 600 ? f_96543_ * 58 / 100 : f_96543_ / 2; }
    private int formLeft() { return navLeft() + navWidth() + 8; }
    private int formRight() { return splitX() - 6; }
    private int previewLeft() { return splitX() + 2; }
    private int previewRight() { return f_96543_ - 6; }
    private int formWidth() { return formRight() - formLeft(); }
    private int formTop() { return 28; }
    // Commands use a separate sticky row below the viewport so scrolling rows cannot cover them.
    private int formBottom() { return f_96544_ - 28; }
    private int maxContentScroll() {
        // Adding contentScroll back gives the content bottom at zero scroll. Content ending at 600
        // on a 480-high screen, where formBottom is 452, allows (600 + 6) - 452 = 154 pixels of
        // scroll.
        int unscrolledBottom = formContentBottom + contentScroll;
        return Math.max(0, unscrolledBottom + 6 - formBottom());
    }
    private int scrollbarTop() { return formTop() + CONTROL_HEIGHT; }
    private int scrollbarBottom() { return formBottom(); }
    private int scrollbarTrack() { return Math.max(1, scrollbarBottom() - scrollbarTop()); }
    private int scrollbarThumb() {
        int track = scrollbarTrack();
        // The thumb shrinks in proportion to visible over total height, at least 12 pixels. A 406
        // track with 154 of scroll gives 406 × 406 / 560 = 294.
        return Math.max(12, track * track / Math.max(track, track + maxContentScroll()));
    }
    private int scrollbarThumbTop() {
        int max = maxContentScroll();
        int track = scrollbarTrack();
        int thumb = scrollbarThumb();
        // Maps the scroll onto the free track. With track 406, thumb 294 and max 154, a scroll of
        // 77 puts the thumb at 46 + 112 × 77 / 154 = 102.
        return scrollbarTop() + (track - thumb) * contentScroll / Math.max(1, max);
    }
    private boolean scrollbarHit(double x, double y) {
        // The scrollbar is only hit when content can scroll. The hit strip runs from 5 pixels left
        // of formRight() to 6 pixels right of it, wider than the drawn bar.
        return maxContentScroll() > 0 && x >= formRight() - 5 && x <= formRight() + 6
                && y >= scrollbarTop() && y <= scrollbarBottom();
    }

    private void setScrollbar(double y) {
        int max = maxContentScroll();
        int track = scrollbarTrack();
        int thumb = scrollbarThumb();
        // This is the inverse of scrollbarThumbTop(): the thumb top follows the cursor minus the
        // grab offset, and its position in the free track is scaled to the scroll range.
        int top = Mth.m_14045_((int) y - scrollbarDragOffset, scrollbarTop(), scrollbarBottom() - thumb);
        contentScroll = Mth.m_14045_((top - scrollbarTop()) * max / Math.max(1, track - thumb), 0, max);
        rebuild();
        // Set again after the rebuild so that the drag survives this call.
        draggingScrollbar = true;
    }

    private void renderScrollbar(GuiGraphics g) {
        if (maxContentScroll() <= 0) return;
        // A 1-pixel track is drawn just right of the form, with a 3-pixel-wide thumb over it.
        int x = formRight() + 1;
        int top = scrollbarTop();
        int bottom = scrollbarBottom();
        int thumbTop = scrollbarThumbTop();
        int thumb = scrollbarThumb();
        g.m_280509_(x, top, x + 1, bottom, 0x557A878C);
        g.m_280509_(x - 1, thumbTop, x + 2, thumbTop + thumb, 0xFF8C989C);
    }

    private static String labelKey(String key) {
        // A few keys use shorter or label-specific translations when shown as labels; all other
        // keys pass through unchanged.
        return switch (key) {
            case "screen.findme_salvation.editor.ritual_enabled" ->
                    "screen.findme_salvation.editor.ritual_enabled_label";
            case "screen.findme_salvation.editor.ritual_health" ->
                    "screen.findme_salvation.editor.ritual_health_label_short";
            case "screen.findme_salvation.ride_tuning.lean" ->
                    "screen.findme_salvation.ride_tuning.lean_label";
            default -> key;
        };
    }

    private static String percent(float value) {
        // Turns a fraction into a whole percent string, rounding half up, so 0.355 becomes "36%".
        return Math.round(value * 100.0F) + "%";
    }

    private void closeToParent() {
        // Clears the static hook only if it still refers to this screen, then shows the parent.
        if (current == this) current = null;
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        closeToParent();
    }

    private record Label(Component text, int x, int y) {}
    /**
     * These records store the list index and position captured at build time; the draw pass
     * re-checks the index against the current draft.
     */
    private record ItemIcon(int ruleIndex, int x, int y) {}
    private record ConditionIcon(int conditionIndex, int x, int y) {}
    private record DropdownOption(Component label, Runnable action) {}
    private record DropdownMenu(int x, int y, int width, List<DropdownOption> options) {
        /**
         * The hit box matches the drawn menu: full width, and 20 pixels per option plus 2.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width
                    && mouseY >= y && mouseY <= y + options.size() * 20 + 2;
        }
    }

    /**
     * Each control is given a style, but addControl() and addPassiveControl() build plain buttons
     * without reading it.
     */
    private enum ControlStyle { COMMAND, SEGMENT, NAV, CHECK, DANGER, VALUE }

    /**
     * Every page is currently shown in the navigation, and tabs appear in declaration order.
     */
    private enum Page {
        OVERVIEW("screen.findme_salvation.editor.tab.overview", true),
        TAMING("screen.findme_salvation.editor.tab.taming", true),
        RITUAL("screen.findme_salvation.editor.tab.ritual", true),
        AI("screen.findme_salvation.editor.tab.ai", true),
        RIDING("screen.findme_salvation.editor.tab.riding", true),
        HANDLING("screen.findme_salvation.editor.tab.handling", true),
        SEAT("screen.findme_salvation.editor.tab.seat", true);
        final String key; final boolean navigation;
        Page(String key, boolean navigation){this.key=key;this.navigation=navigation;}

        static List<Page> navigation() {
            // Returns the flagged pages in declaration order; rebuild() spaces the tabs by this
            // list's size.
            return Arrays.stream(values()).filter(page -> page.navigation).toList();
        }
    }
}
