/*
 * Client screen that lists the entity types that can carry a ritual profile, and lets a player
 * filter, search, select one or many types, open the profile editor or reset stored profiles. On
 * setup it builds a sorted catalog from the entity type registry and asks the server for profiles
 * in batches. Sync packets reach the open instance through the static current field and go into
 * accept, which updates the profile map, the world and global presence sets and the policy
 * revision, then refilters and rebuilds the widgets. A reset sends one update tagged with a random
 * request id, and while that id is pending most buttons are disabled. Rendering draws the filtered
 * rows, a scrollbar, a detail pane with a live entity preview or a batch summary, and any open
 * filter dropdown on top.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.common.ProfileScope;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.network.ProfileRequestPayload;
import com.mivinor.findmesalvation.network.ProfileSyncPayload;
import com.mivinor.findmesalvation.network.ProfileUpdatePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class RitualProfileManagerScreen extends CrispScreen {
	/**
	 * Height in pixels of one list row; row hit-testing, wheel scrolling and maxScroll all
	 * multiply or divide by it.
	 */
	private static final int ROW_H = 28;
	/**
	 * Size cap used throughout: catalog ids go to the server in slices of this many, and
	 * multi-selection, select-all, batch edit and batch reset are all limited to it.
	 */
	private static final int REQUEST_BATCH = 128;

	/**
	 * The open manager that receive forwards packets to; it is set during setup and cleared on
	 * close, so packets that arrive while it is null are dropped.
	 */
	private static RitualProfileManagerScreen current;
	/**
	 * all is the full sorted catalog, built once per instance; filtered is the subset shown now,
	 * rebuilt by applyFilter and indexed directly by row number.
	 */
	private final List<Entry> all = new ArrayList<>(), filtered = new ArrayList<>();
	/**
	 * Last profile received per entity type id; ids with nothing received fall back to
	 * RitualProfile.defaults() wherever they are read.
	 */
	private final Map<String, RitualProfile> profiles = new HashMap<>();
	/**
	 * world and global hold the ids the server reports as configured in each scope; loaded holds
	 * every id that appeared in any sync entry, and batch editing stays disabled until each
	 * selected id is in it.
	 */
	private final Set<String> world = new HashSet<>(), global = new HashSet<>(), loaded = new HashSet<>();
	private EditBox search;
	/**
	 * query is the raw search text, kept so rebuild can put it back into the fresh search box;
	 * selected is the id of the single highlighted row, or null.
	 */
	private String query = "", selected;
	/** Selection is transient manager state and never persists after the Manager closes. */
	private final Set<String> selectedMany = new HashSet<>();
	/**
	 * The three active filters, combined with the search text in applyFilter.
	 */
	private ConfigFilter configFilter = ConfigFilter.ALL;
	private SourceFilter sourceFilter = SourceFilter.ALL;
	private DispositionFilter dispositionFilter = DispositionFilter.ALL;
	/**
	 * The filter dropdown that is open, or null; only one can be open at a time.
	 */
	private Dropdown openDropdown;
	/**
	 * editable comes from the server's sync packet and gates the edit and reset buttons; requested
	 * makes the batched profile request go out only once per instance, even if setup runs again.
	 */
	private boolean editable, requested;
	private int scroll;
	/**
	 * Two-step reset: the first press sets this and relabels the button, the second press sends.
	 * Any selection change or accepted reply clears it.
	 */
	private boolean confirmDelete;
	private boolean draggingScrollbar;
	/**
	 * Distance from the thumb's top to the grab point, so the thumb keeps the same spot under the
	 * cursor while it is dragged.
	 */
	private int scrollbarDragOffset;
	/**
	 * Highest policy revision seen in any sync entry, and the value sent with updates; -1 means
	 * none has arrived yet, and resetSelected sends nothing in that state.
	 */
	private long policyRevision = -1L;
	/**
	 * Id of this screen's in-flight update. While it is non-null the buttons are disabled, and
	 * only a sync packet carrying the same id clears it.
	 */
	private UUID pendingRequest;
	/**
	 * Message shown above the list. It has one colour while a request is pending and another
	 * after, and while it is set the selection count is hidden.
	 */
	private Component feedback;
	/**
	 * Cached preview entity; detailPreviewSignature is the type id plus preview NBT it was built
	 * from, and clearing the signature forces ensureDetailPreview to build it again.
	 */
	private LivingEntity detailPreview;
	private String detailPreviewSignature = "";
	/**
	 * Preview rotation in radians and zoom multiplier; dragging and the wheel over the preview
	 * change them.
	 */
	private float detailYaw = .55F, detailPitch = .06F, detailZoom = 1F;
	private boolean draggingDetailPreview;
	/**
	 * Mouse position saved in render, used by drawDropdown for hover highlighting because it gets
	 * no mouse arguments.
	 */
	private int lastMouseX, lastMouseY;

	/**
	 * Private: open is the only way to create the screen.
	 */
	private RitualProfileManagerScreen() { super(Component.m_237115_("screen.findme_salvation.manager.title")); }

	public static void open() { Minecraft.m_91087_().m_91152_(new RitualProfileManagerScreen()); }
	/**
	 * Called by the network layer for each sync packet; it does nothing when no manager is open.
	 */
	static void receive(ProfileSyncPayload packet) { if (current != null) current.accept(packet); }

	/**
	 * Entries are upserted into profiles and loaded. setPresence both adds and removes, so an id
	 * the server no longer reports as configured drops out of that scope's set. Then, if the
	 * packet answers this screen's own update, the pending state ends and the result sets the
	 * feedback.
	 */
	private void accept(ProfileSyncPayload packet) {
		editable = packet.editable();
		for (var entry : packet.entries()) {
			profiles.put(entry.entityType(), entry.profile());
			loaded.add(entry.entityType());
			setPresence(world, entry.entityType(), entry.worldConfigured());
			setPresence(global, entry.entityType(), entry.globalConfigured());
			// Taking the maximum keeps the revision from moving backwards when batched replies
			// arrive out of order.
			policyRevision = Math.max(policyRevision, entry.policyRevision());
		}
		// Replies to other request ids, such as the catalog requests, still update the data above
		// but leave the pending update in place.
		if (pendingRequest != null && pendingRequest.equals(packet.requestId())) {
			pendingRequest = null;
			// Conflict, denial and failure show an error text; any other result maps to null,
			// which clears the "updating" message.
			feedback = switch (packet.result()) {
				case CONFLICT -> Component.m_237115_("screen.findme_salvation.manager.update_conflict");
				case DENIED -> Component.m_237115_("screen.findme_salvation.manager.update_denied");
				case FAILED -> Component.m_237115_("screen.findme_salvation.manager.update_failed");
				default -> null;
			};
			if (packet.result() == ProfileSyncPayload.Result.ACCEPTED) {
				confirmDelete = false;
				// After an accepted reset, ids that are configured in neither scope leave the
				// multi-selection and the single selection, so the buttons and detail pane stop
				// targeting them.
				selectedMany.removeIf(id -> !world.contains(id) && !global.contains(id));
				if (selected != null && !world.contains(selected) && !global.contains(selected)) selected = null;
			}
		}
		// Refilter without resetting scroll, because configured status can change which rows the
		// config filter lets through; rebuild then recomputes which buttons are enabled.
		applyFilter(false);
		rebuild();
	}

	/**
	 * Makes this instance the sync target, builds the catalog only while it is empty so a repeated
	 * setup keeps it, recreates the widgets and sends the profile request once.
	 */
	@Override protected void m_7856_() {
		current = this;
		if (all.isEmpty()) buildCatalog();
		rebuild();
		if (!requested) requestAll();
	}

	/**
	 * Clears every widget and recreates it from the fields. Callers run this after any change to
	 * labels or enablement instead of changing widgets in place.
	 */
	private void rebuild() {
		m_169413_();
		// Must match filterWidth(). Example: listWidth 500 gives 484 / 4 = 121, capped at 112;
		// listWidth 300 gives 71, raised to 78.
		int filterW = Math.min(112, Math.max(78, (listWidth() - 16) / 4));
		// Three filter buttons plus two 4 px gaps take filterW * 3 + 8, and 4 more pixels separate
		// the search box; with filterW 112 it starts at listLeft + 348.
		int searchX = listLeft() + filterW * 3 + 12;
		search = new EditBox(f_96547_, searchX, 37, Math.max(72, listRight() - searchX), 19,
				Component.m_237115_("screen.findme_salvation.manager.search"));
		search.m_94144_(query);
		search.m_257771_(Component.m_237115_("screen.findme_salvation.manager.search"));
		// Null text counts as empty; each keystroke refilters and scrolls back to the top.
		search.m_94151_(value -> { query = value == null ? "" : value; applyFilter(true); });
		m_142416_(search);
		addFilterButton(Dropdown.CONFIG, configFilter.label, listLeft(), filterW);
		addFilterButton(Dropdown.SOURCE, sourceFilter.label, listLeft() + filterW + 4, filterW);
		addFilterButton(Dropdown.DISPOSITION, dispositionFilter.label, listLeft() + (filterW + 4) * 2, filterW);
		// Bottom bar: three buttons with 5 px gaps share the content width, each at least 70 wide.
		// Example: content width 864 gives (864 - 10) / 3 = 284, and the last button takes
		// whatever width is left.
		int y = f_96544_ - 28, gap = 5, buttonW = Math.max(70, (contentRight() - contentLeft() - gap * 2) / 3);
		Button edit = addButton(selectedMany.isEmpty() ? "screen.findme_salvation.manager.edit"
				: "screen.findme_salvation.manager.edit_selected", contentLeft(), y, buttonW,
				b -> openEditor());
		// Edit needs editing rights, no pending update and a target, and every multi-selected id
		// must already be loaded so the editor gets the server's profiles for the whole batch.
		edit.f_93623_ = editable && pendingRequest == null && (selected != null || !selectedMany.isEmpty())
				&& selectedMany.stream().allMatch(loaded::contains);
		Button reset = addButton(confirmDelete ? "screen.findme_salvation.manager.confirm_reset"
				: "screen.findme_salvation.manager.reset_profile", contentLeft() + buttonW + gap, y, buttonW,
				b -> resetSelected());
		// Enabled only when at least one target is configured in some scope (see hasResetTarget).
		reset.f_93623_ = editable && pendingRequest == null && hasResetTarget();
		Button done = addButton("screen.findme_salvation.manager.save_and_exit",
				contentLeft() + (buttonW + gap) * 2, y, contentRight() - (contentLeft() + (buttonW + gap) * 2),
				b -> m_7379_());
		// Overrides addButton's default so that only a pending request blocks leaving; a player
		// without editing rights can still close the screen.
		done.f_93623_ = pendingRequest == null;
	}

	/**
	 * Starts the button enabled only with editing rights and no pending request; callers may
	 * override this afterwards.
	 */
	private Button addButton(String key, int x, int y, int width, Button.OnPress press) {
		Button button = Button.m_253074_(Component.m_237115_(key), press)
				.m_252987_(x, y, width, 20).m_253136_();
		button.f_93623_ = editable && pendingRequest == null;
		return m_142416_(button);
	}

	/**
	 * Walks the entity type registry, keeps the candidates and records each one's id string,
	 * display name and namespace. Sorting by name ignores case and breaks ties on id, so equal
	 * display names keep a stable order.
	 */
	private void buildCatalog() {
		BuiltInRegistries.f_256780_.m_123024_().forEach(type -> {
			if (!isCreatureProfileCandidate(type)) return;
			ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
			all.add(new Entry(type, id.toString(), type.m_20676_().getString(), id.m_135827_()));
		});
		all.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::id));
		applyFilter(false);
	}


	/** Only suppresses MISC types that do not create a living entity; types that fail to create are kept. */
	private boolean isCreatureProfileCandidate(EntityType<?> type) {
		// The check runs only for MISC types and only while a client world exists; without a
		// world, every type is kept.
		if (type.m_20674_() == MobCategory.MISC
				&& f_96541_.f_91073_ != null) {
			try {
				return type.m_20615_(f_96541_.f_91073_) instanceof LivingEntity;
			} catch (RuntimeException | LinkageError ignored) {
				return true;
			}
		}
		return true;
	}
	/**
	 * Example: 300 catalog ids go out as three payloads covering 0–127, 128–255 and 256–299. The
	 * flag is set first so a second setup does not send them again.
	 */
	private void requestAll() {
		requested = true;
		List<String> ids = all.stream().map(Entry::id).toList();
		for (int i = 0; i < ids.size(); i += REQUEST_BATCH) {
			SalvationNetwork.sendToServer(new ProfileRequestPayload(
					ids.subList(i, Math.min(ids.size(), i + REQUEST_BATCH))));
		}
	}

	/**
	 * The search text is trimmed and lowercased. Ids are compared as they are, and names are
	 * lowercased before comparing. Configured means present in either scope. A blank query keeps
	 * every entry the three filters let through.
	 */
	private void applyFilter(boolean resetScroll) {
		String q = query.trim().toLowerCase(Locale.ROOT);
		filtered.clear();
		for (Entry entry : all) {
			boolean configured = world.contains(entry.id()) || global.contains(entry.id());
			if (!configFilter.accepts(configured) || !sourceFilter.accepts(entry)
					|| !dispositionFilter.accepts(entry.type())) continue;
			if (q.isBlank() || entry.id().contains(q) || entry.name().toLowerCase(Locale.ROOT).contains(q)) {
				filtered.add(entry);
			}
		}

		if (resetScroll) scroll = 0;
		// Clamp because the list may have shrunk. Example: going from 50 rows to 5 can drop
		// maxScroll to 0, which pulls scroll back to 0.
		scroll = Mth.m_14045_(scroll, 0, maxScroll());
	}

	/**
	 * The multi-selection takes precedence over the single selection. The batch path passes up to
	 * the first 128 ids in sorted order with the whole profile map and the revision. The single
	 * path passes one profile, or defaults if none was received. Both open the editor in global
	 * scope.
	 */
	private void openEditor() {
		if (!selectedMany.isEmpty()) {
			List<String> ids = selectedMany.stream().sorted().limit(REQUEST_BATCH).toList();
			f_96541_.m_91152_(new RitualProfileEditorScreen(this, ids, profiles,
					ProfileScope.GLOBAL, editable, policyRevision));
		} else if (selected != null) {
			f_96541_.m_91152_(new RitualProfileEditorScreen(this, selected,
					profiles.getOrDefault(selected, RitualProfile.defaults()), ProfileScope.GLOBAL));
		}
	}

	/**
	 * Targets are the multi-selection, capped at the batch size, or else the single selection. The
	 * first valid press only arms confirmation. The second builds a world reset and a global reset
	 * for each id, so the mutation list holds twice as many entries as targets.
	 */
	private void resetSelected() {
		List<String> targets = selectedMany.isEmpty()
				? (selected == null ? List.of() : List.of(selected))
				: selectedMany.stream().limit(REQUEST_BATCH).toList();
		// Does nothing when there is no target, an update is already in flight, or no revision has
		// arrived to send with the payload.
		if (targets.isEmpty() || pendingRequest != null || policyRevision < 0L) return;
		if (!confirmDelete) { confirmDelete = true; rebuild(); return; }
		List<ProfileUpdatePayload.Mutation> mutations = new ArrayList<>(targets.size() * 2);
		targets.forEach(id -> {
			mutations.add(ProfileUpdatePayload.Mutation.reset(id, ProfileScope.WORLD));
			mutations.add(ProfileUpdatePayload.Mutation.reset(id, ProfileScope.GLOBAL));
		});
		ProfileUpdatePayload payload = new ProfileUpdatePayload(
				UUID.randomUUID(), policyRevision, mutations);
		// The id is kept so accept can recognise the reply; the rebuild below disables the buttons
		// until then.
		pendingRequest = payload.requestId();
		feedback = Component.m_237115_("screen.findme_salvation.manager.updating");
		SalvationNetwork.sendToServer(payload);
		rebuild();
	}


	/** Selects at most the first batch of the currently filtered entries. */
	private void selectFiltered() {
		// Replaces any earlier selection rather than adding to it, and takes entries in display
		// order.
		selectedMany.clear();
		filtered.stream().limit(REQUEST_BATCH).map(Entry::id).forEach(selectedMany::add);
		confirmDelete = false;
		rebuild();
	}

	/**
	 * With a multi-selection, one configured id is enough to enable reset, even if the others are
	 * unconfigured.
	 */
	private boolean hasResetTarget() {
		if (!selectedMany.isEmpty()) {
			return selectedMany.stream()
					.anyMatch(id -> world.contains(id) || global.contains(id));
		}
		return selected != null && (world.contains(selected) || global.contains(selected));
	}

	/**
	 * Clicks are handled in priority order: open dropdown, scrollbar, header select-all box,
	 * preview drag, list rows, then the base class. While a dropdown is open, a click outside it
	 * and outside the filter buttons only closes it. Clicks on the filter buttons fall through so
	 * that button can toggle.
	 */
	@Override public boolean m_6375_(double x, double y, int button) {
		if (openDropdown != null) {
			if (button == 0 && dropdownContains(x, y)) { chooseDropdown(x, y); return true; }
			if (!dropdownButtonContains(x, y)) { openDropdown = null; rebuild(); return true; }
		}
		if (button == 0 && scrollbarHit(x, y)) {
			draggingScrollbar = true;
			int thumbTop = scrollbarThumbTop();
			// Grabbing the thumb keeps the grab offset; clicking the bare track centres the thumb
			// on the cursor.
			scrollbarDragOffset = y >= thumbTop && y <= thumbTop + scrollbarThumbHeight()
					? (int) y - thumbTop : scrollbarThumbHeight() / 2;
			setScrollbar(y); return true;
		}

		// Header select-all box: its hit area surrounds the 12 px box drawn at listRight - 20, the
		// same column as the row checkboxes.
		if (button == 0 && inside(x, y, listRight() - 22, 20, 18, 16)) {
			// Toggles the selection: if the first batch of filtered rows is already all selected
			// it clears the selection, otherwise it selects that batch.
			if (!filtered.isEmpty() && filtered.stream().limit(REQUEST_BATCH)
					.allMatch(entry -> selectedMany.contains(entry.id()))) selectedMany.clear();
			else selectFiltered();
			confirmDelete = false;
			rebuild();
			return true;
		}
		if (button == 0 && detailPreviewHit(x, y)) {
			draggingDetailPreview = true;
			return true;
		}
		if (button == 0 && inside(x, y, listLeft(), listTop(), listWidth(), listBottom() - listTop())) {
			// Example: listTop 64, scroll 56 and a click at y 100 give (36 + 56) / 28 = 3, the
			// fourth filtered row.
			int row = ((int) y - listTop() + scroll) / ROW_H;
			if (row >= 0 && row < filtered.size()) {
				String id = filtered.get(row).id();
				// The rightmost 28 px are the checkbox column, which toggles membership and adds
				// only while under the cap. Elsewhere the click sets the single selection and
				// clears the preview signature so the preview is rebuilt for the new type.
				if (x >= listRight() - 28) {
					if (!selectedMany.remove(id) && selectedMany.size() < REQUEST_BATCH) selectedMany.add(id);
				} else {
					selected = id;
					detailPreviewSignature = "";
				}
				confirmDelete = false;
				rebuild(); return true;
			}
		}
		return super.m_6375_(x, y, button);
	}

	@Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
		// Yaw is not bounded, while pitch is clamped to ±0.8 radians so the model cannot flip
		// over.
		if (button == 0 && draggingScrollbar) { setScrollbar(y); return true; }
		if (button == 0 && draggingDetailPreview) {
			detailYaw += (float)dx * .02F;
			detailPitch = Mth.m_14036_(detailPitch + (float)dy * .012F, -.8F, .8F);
			return true;
		}
		return super.m_7979_(x, y, button, dx, dy);
	}

	@Override public boolean m_6348_(double x, double y, int button) {
		// Releasing the left button ends both kinds of drag.
		if (button == 0) { draggingScrollbar = false; draggingDetailPreview = false; }
		return super.m_6348_(x, y, button);
	}

	/**
	 * Over the preview the wheel zooms in steps of 0.08 per unit, within 0.25 to 4. Over the list
	 * only the sign of the amount counts, so each notch moves two rows: an amount of 1 subtracts
	 * 56 from scroll.
	 */
	@Override public boolean m_6050_(double x, double y, double amount) {
		if (detailPreviewHit(x, y)) {
			detailZoom = Mth.m_14036_(detailZoom + (float)amount * .08F, .25F, 4F);
			return true;
		}
		if (inside(x, y, listLeft(), listTop(), listWidth(), listBottom() - listTop())) {
			scroll = Mth.m_14045_(scroll - (int) Math.signum(amount) * ROW_H * 2, 0, maxScroll());
			return true;
		}
		return super.m_6050_(x, y, amount);
	}
	/**
	 * Order matters: background and panels first, then header text, the rows under a scissor, the
	 * scrollbar, the detail pane, the widgets through super, and last the dropdown so it covers
	 * the buttons.
	 */
	@Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		lastMouseX = mouseX;
		lastMouseY = mouseY;
		graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC812171A);
		graphics.m_280509_(listLeft() - 8, 18, listRight() + 8, f_96544_ - 34, 0xD7192024);
		if (detailVisible()) {
			graphics.m_280509_(detailLeft(), 18, detailRight(), f_96544_ - 34, 0xE112181B);
			graphics.m_280509_(detailLeft(), 18, detailLeft() + 3, f_96544_ - 34, 0xFFB38B4D);
		}
		graphics.m_280509_(listLeft() - 8, 18, listLeft() - 5, f_96544_ - 34, 0xFF28B8CF);
		graphics.m_280614_(f_96547_, f_96539_, listLeft(), 9, 0xFFF0F5F6, false);
		if (feedback != null) {
			graphics.m_280056_(f_96547_, f_96547_.m_92834_(feedback.getString(), Math.max(0, listWidth() - 12)),
					listLeft(), 23, pendingRequest == null ? 0xFFFFC06A : 0xFF8FE5F3, false);
		}
		// Lists narrower than 520 px use the compact count, which leaves out the loaded total.
		Component count = listWidth() < 520
				? Component.m_237110_("screen.findme_salvation.manager.count_compact",
						filtered.size(), all.size())
				: Component.m_237110_("screen.findme_salvation.manager.count_detail", filtered.size(), all.size(), loaded.size());
		graphics.m_280614_(f_96547_, count, listRight() - f_96547_.m_92852_(count), 9, 0xFF89979C, false);
		if (feedback == null && !selectedMany.isEmpty()) {
			Component selectedCount = Component.m_237110_(
					"screen.findme_salvation.manager.selected_count", selectedMany.size());
			graphics.m_280614_(f_96547_, selectedCount, listLeft(), 23, 0xFF8FE5F3, false);
		}
		drawHeaderSelectionBox(graphics);

		// The scissor clips rows that are partly outside the list area; it is ended after the
		// loop.
		graphics.m_280588_(listLeft(), listTop(), listRight(), listBottom());
		for (int i = 0; i < filtered.size(); i++) {
			int y = listTop() + i * ROW_H - scroll;
			// Rows that lie wholly outside the visible band are skipped and never drawn.
			if (y + ROW_H < listTop() || y > listBottom()) continue;
			Entry entry = filtered.get(i);
			boolean active = entry.id().equals(selected);
			graphics.m_280509_(listLeft(), y, listRight(), y + ROW_H - 1, active ? 0xA5335962 : 0x6322292D);
			if (active) graphics.m_280509_(listLeft(), y, listLeft() + 3, y + ROW_H - 1, 0xFF28B8CF);
			ItemStack icon = icon(entry.type());
			if (!icon.m_41619_()) graphics.m_280480_(icon, listLeft() + 7, y + 6);
			graphics.m_280056_(f_96547_, f_96547_.m_92834_(entry.name(), listWidth() / 2 - 32),
					listLeft() + 31, y + 5, 0xFFF0F5F6, false);
			graphics.m_280056_(f_96547_, f_96547_.m_92834_(entry.id(), listWidth() / 2 - 32),
					listLeft() + 31, y + 16, 0xFF829096, false);
			if (listWidth() >= 520) {
				graphics.m_280056_(f_96547_, entry.namespace(), listLeft() + listWidth() * 2 / 3, y + 9,
						0xFFAAB6BA, false);
			}
			// The world scope outranks the global one, so an id in both sets shows the world
			// marker.
			String status = world.contains(entry.id()) ? "screen.findme_salvation.manager.legacy_world"
					: global.contains(entry.id()) ? "screen.findme_salvation.manager.configured"
					: "screen.findme_salvation.manager.default_profile";
			Component marker = Component.m_237115_(status);
			graphics.m_280614_(f_96547_, marker, listRight() - f_96547_.m_92852_(marker) - 31, y + 9,
					active ? 0xFF8FE5F3 : 0xFF98A4A9, false);
			int boxX = listRight() - 20, boxY = y + 8;
			graphics.m_280509_(boxX, boxY, boxX + 12, boxY + 12, 0xFF6F7D82);
			graphics.m_280509_(boxX + 1, boxY + 1, boxX + 11, boxY + 11,
					selectedMany.contains(entry.id()) ? 0xFF28B8CF : 0xFF182126);
			if (selectedMany.contains(entry.id())) {
				graphics.m_280614_(f_96547_, Component.m_237113_("x"), boxX + 3, boxY + 2, 0xFFFFFFFF, false);
			}
		}
		graphics.m_280618_();
		drawScrollbar(graphics);
		// The detail pane is drawn before the widgets and the dropdown, so it never covers them.
		drawDetail(graphics, partialTick);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		drawDropdown(graphics);
	}

	/**
	 * Drawn only when the rows overflow the list area, which matches scrollbarHit refusing clicks
	 * when maxScroll is 0.
	 */
	private void drawScrollbar(GuiGraphics graphics) {
		if (maxScroll() <= 0) return;
		int height = scrollbarThumbHeight(), y = scrollbarThumbTop();
		graphics.m_280509_(listRight() + 3, listTop(), listRight() + 4, listBottom(), 0x557A878C);
		graphics.m_280509_(listRight() + 2, y, listRight() + 5, y + height, 0xFF28B8CF);
	}

	private void drawHeaderSelectionBox(GuiGraphics graphics) {
		int boxX = listRight() - 20, boxY = 22;
		// Uses the same first-batch test as the header click, so the box appears checked exactly
		// when a click would clear the selection.
		boolean allSelected = !filtered.isEmpty() && filtered.stream().limit(REQUEST_BATCH)
				.allMatch(entry -> selectedMany.contains(entry.id()));
		graphics.m_280509_(boxX, boxY, boxX + 12, boxY + 12, 0xFF6F7D82);
		graphics.m_280509_(boxX + 1, boxY + 1, boxX + 11, boxY + 11, allSelected ? 0xFF28B8CF : 0xFF182126);
		if (allSelected) graphics.m_280614_(f_96547_, Component.m_237113_("x"), boxX + 3, boxY + 2, 0xFFFFFFFF, false);
	}
	/**
	 * Three modes: a batch summary when anything is multi-selected; an overall summary when
	 * nothing is selected or the selected id is not in the catalog; otherwise one entry with its
	 * preview and facts.
	 */
	private void drawDetail(GuiGraphics graphics, float partialTick) {
		if (!detailVisible()) return;
		int left = detailLeft() + 10, right = detailRight() - 10;
		if (!selectedMany.isEmpty()) {
			graphics.m_280614_(f_96547_, Component.m_237110_(
					"screen.findme_salvation.manager.batch_title", selectedMany.size()),
					left, 28, 0xFFF0F5F6, false);
			int y = 58;
			drawBatchFact(graphics, "screen.findme_salvation.manager.summary.taming", left, right, y,
					p -> Component.m_237115_("screen.findme_salvation.compatibility."
							+ p.tamingCompatibility().name().toLowerCase(Locale.ROOT)).getString());
			drawBatchFact(graphics, "screen.findme_salvation.manager.summary.ritual",
					left, right, y + 22, p -> p.ritualEnabled()
							? Component.m_237115_("screen.findme_salvation.editor.trigger."
									+ p.ritualTriggerPolicy().mode().name().toLowerCase(Locale.ROOT)).getString()
							: Component.m_237115_("screen.findme_salvation.manager.summary.off").getString());
			drawBatchFact(graphics, "screen.findme_salvation.manager.summary.follow", left, right,
					y + 44, p -> Component.m_237115_(p.combatPolicy().nativeFollow()
							? "screen.findme_salvation.manager.summary.native"
							: "screen.findme_salvation.manager.summary.fallback").getString());
			drawBatchFact(graphics, "screen.findme_salvation.manager.summary.combat", left, right,
					y + 66, p -> Component.m_237115_(p.combatPolicy().originalAi()
							? "screen.findme_salvation.manager.summary.native"
							: "screen.findme_salvation.manager.summary.custom").getString());
			drawBatchFact(graphics, "screen.findme_salvation.manager.summary.riding", left, right,
					y + 88, p -> Component.m_237115_(p.genericControl()
							? "screen.findme_salvation.manager.summary.on"
							: "screen.findme_salvation.manager.summary.off").getString());
			return;
		}
		Entry entry = selectedEntry();
		if (entry == null) {
			// Counts configured ids among the catalog entries; the legacy count is taken straight
			// from the size of the world set.
			long configured = all.stream().filter(e -> world.contains(e.id()) || global.contains(e.id())).count();
			long legacy = world.size();
			graphics.m_280614_(f_96547_, Component.m_237115_("screen.findme_salvation.manager.summary_title"), left, 28, 0xFFF0F5F6, false);
			graphics.m_280614_(f_96547_, Component.m_237110_("screen.findme_salvation.manager.authored_count", configured),
					left, 55, 0xFFB9C8CC, false);
			if (legacy > 0) graphics.m_280614_(f_96547_,
					Component.m_237110_("screen.findme_salvation.manager.legacy_count", legacy),
					left, 72, 0xFFFFC06A, false);
			return;
		}
		graphics.m_280056_(f_96547_, f_96547_.m_92834_(entry.name(), right - left), left, 27,
				0xFFF0F5F6, false);
		graphics.m_280056_(f_96547_, f_96547_.m_92834_(entry.id(), right - left), left, 39,
				0xFF829096, false);
		ensureDetailPreview(entry);
		renderDetailPreview(graphics, partialTick);
		// Unreceived profiles show the defaults, the same fallback ensureDetailPreview uses.
		RitualProfile profile = profiles.getOrDefault(entry.id(), RitualProfile.defaults());
		int y = detailPreviewBottom() + 9;
		drawFact(graphics, "screen.findme_salvation.manager.summary.taming",
				Component.m_237115_("screen.findme_salvation.compatibility."
						+ profile.tamingCompatibility().name().toLowerCase(Locale.ROOT)), left, right, y);
		drawFact(graphics, "screen.findme_salvation.manager.summary.ritual",
				profile.ritualEnabled() ? Component.m_237115_("screen.findme_salvation.editor.trigger."
						+ profile.ritualTriggerPolicy().mode().name().toLowerCase(Locale.ROOT))
						: Component.m_237115_("screen.findme_salvation.manager.summary.off"), left, right, y + 19);
		drawFact(graphics, "screen.findme_salvation.manager.summary.follow",
				Component.m_237115_(profile.combatPolicy().nativeFollow()
						? "screen.findme_salvation.manager.summary.native"
						: "screen.findme_salvation.manager.summary.fallback"), left, right, y + 38);
		drawFact(graphics, "screen.findme_salvation.manager.summary.combat",
				Component.m_237115_(profile.combatPolicy().originalAi()
						? "screen.findme_salvation.manager.summary.native"
						: "screen.findme_salvation.manager.summary.custom"), left, right, y + 57);
		drawFact(graphics, "screen.findme_salvation.manager.summary.riding",
				Component.m_237115_(profile.genericControl()
						? "screen.findme_salvation.manager.summary.on"
						: "screen.findme_salvation.manager.summary.off"), left, right, y + 76);
		// The y position is clamped so the world marker stays above the bottom button bar on short
		// screens.
		if (world.contains(entry.id())) graphics.m_280614_(f_96547_,
				Component.m_237115_("screen.findme_salvation.manager.legacy_world"),
				left, Math.min(f_96544_ - 48, y + 99), 0xFFFFC06A, false);
	}

	/**
	 * The value function is applied to each selected profile, with defaults for ids not received.
	 * The loop stops at the first difference and shows "mixed"; otherwise it shows the shared
	 * text. Values are compared as translated strings.
	 */
	private void drawBatchFact(GuiGraphics graphics, String labelKey, int left, int right, int y,
			Function<RitualProfile, String> value) {
		String common = null;
		boolean mixed = false;
		for (String id : selectedMany) {
			String next = value.apply(profiles.getOrDefault(id, RitualProfile.defaults()));
			if (common == null) common = next;
			else if (!common.equals(next)) { mixed = true; break; }
		}
		drawFact(graphics, labelKey,
				mixed ? Component.m_237115_("screen.findme_salvation.manager.summary.mixed")
						: Component.m_237113_(common == null ? "" : common), left, right, y);
	}

	/**
	 * Draws the label on the left and the value right-aligned, cut to at least 20 px of width,
	 * then a thin separator under the row.
	 */
	private void drawFact(GuiGraphics graphics, String labelKey, Component value, int left, int right, int y) {
		Component label = Component.m_237115_(labelKey);
		graphics.m_280614_(f_96547_, label, left, y, 0xFF89979C, false);
		String shown = f_96547_.m_92834_(value.getString(), Math.max(20, right - left));
		graphics.m_280056_(f_96547_, shown, right - f_96547_.m_92895_(shown), y, 0xFFE3EBED, false);
		graphics.m_280509_(left, y + 12, right, y + 13, 0x334D5A5E);
	}

	/**
	 * Linear scan of the catalog; returns null when nothing is selected or the id is not in the
	 * catalog.
	 */
	private Entry selectedEntry() {
		if (selected == null) return null;
		return all.stream().filter(entry -> selected.equals(entry.id())).findFirst().orElse(null);
	}

	/**
	 * The cache is keyed on id and preview NBT, with a NUL between them so the two parts cannot
	 * run together. On a change, the entity is created in the client world, given the profile's
	 * NBT and placed at the origin.
	 */
	private void ensureDetailPreview(Entry entry) {
		RitualProfile profile = profiles.getOrDefault(entry.id(), RitualProfile.defaults());
		String signature = entry.id() + '\0' + profile.previewNbt();
		// The cache counts only when an entity was actually built. If creation failed,
		// detailPreview stays null and creation is tried again on each frame.
		if (signature.equals(detailPreviewSignature) && detailPreview != null) return;
		detailPreviewSignature = signature;
		detailPreview = null;
		if (f_96541_ == null || f_96541_.f_91073_ == null) return;
		Entity created;
		try {
			created = entry.type().m_20615_(f_96541_.f_91073_);
		} catch (RuntimeException | LinkageError ignored) {
			return; // a type that cannot be created here gets no preview
		}
		if (!(created instanceof LivingEntity living)) return;
		if (!profile.previewNbt().isBlank()) {
			try {
				living.m_20258_(TagParser.m_129359_(profile.previewNbt()));
			} catch (Exception ignored) {
				// Invalid preview NBT leaves the entity in its default state.
			}
		}
		// Placing the entity at the origin gives it a known position, which the renderer below
		// uses as the draw position.
		living.m_6034_(0D, 0D, 0D);
		living.m_6210_();
		detailPreview = living;
	}

	/**
	 * Fits the entity's bounding box into the preview pane. Example: a 250 × 162 pane and a box
	 * 0.6 wide and 1.8 tall give (234 / 0.6) × 0.46 ≈ 179 and (148 / 1.8) × 0.72 ≈ 59, so fit ≈
	 * 59. At zoom 1 it stays within the 4 to 150 clamp.
	 */
	private void renderDetailPreview(GuiGraphics graphics, float partialTick) {
		if (detailPreview == null) return;
		int left = detailPreviewLeft(), top = detailPreviewTop(), right = detailPreviewRight(),
				bottom = detailPreviewBottom();
		graphics.m_280509_(left, top, right, bottom, 0xB7080C0E);
		AABB box = detailPreview.m_20191_();
		double width = Math.max(.5D, Math.max(box.m_82362_(), box.m_82385_()));
		double height = Math.max(.6D, box.m_82376_());
		float fit = (float) Math.min(((right - left) - 16) / width * .46D,
				((bottom - top) - 14) / height * .72D);
		float scale = Mth.m_14036_(fit * detailZoom, 4F, 150F);
		Vec3 position = detailPreview.m_20182_(), center = box.m_82399_();
		EntityRenderDispatcher dispatcher = f_96541_.m_91290_();
		graphics.m_280262_();
		graphics.m_280588_(left, top, right, bottom);
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_85837_((left + right) / 2D, (top + bottom) / 2D, 105D);
		// The negative Y scale turns the world's up-pointing Y into the screen's down-pointing Y,
		// so the model stands upright.
		graphics.m_280168_().m_85841_(scale, -scale, scale);
		graphics.m_280168_().m_252781_(new Quaternionf().rotateXYZ(detailPitch, detailYaw, 0F));
		// Shifting by the negative box centre puts the model's centre at the pane centre, so
		// rotation happens around it.
		graphics.m_280168_().m_85837_(-center.f_82479_, -center.f_82480_, -center.f_82481_);
		dispatcher.m_114468_(false);
		try {
			// 15728880 is full-bright packed light
			dispatcher.m_114384_(detailPreview, position.f_82479_, position.f_82480_,
					position.f_82481_, 0F, partialTick, graphics.m_280168_(), graphics.m_280091_(),
					15728880);
			graphics.m_280262_();
		} catch (RuntimeException ignored) {
			// Preview rendering must never hide configuration controls.
		} finally {
			// The finally block restores the dispatcher flag, pops the pose and ends the scissor
			// even if rendering throws.
			dispatcher.m_114468_(true);
			graphics.m_280168_().m_85849_();
			graphics.m_280618_();
		}
	}

	/**
	 * Thumb size is proportional to the visible share of the rows, at least 16 px. Example: track
	 * 300 and maxScroll 600 give 300 × 300 / 900 = 100.
	 */
	private int scrollbarThumbHeight() {
		int height = listBottom() - listTop();
		return Math.max(16, height * height / Math.max(height, height + maxScroll()));
	}

	private int scrollbarThumbTop() {
		int track = listBottom() - listTop(), thumb = scrollbarThumbHeight();
		// Example: with that track and thumb, scroll 300 gives (300 - 100) × 300 / 600 = 100 px
		// below listTop. The Math.max guard stops a division by zero.
		return listTop() + (track - thumb) * scroll / Math.max(1, maxScroll());
	}

	private boolean scrollbarHit(double x, double y) {
		return maxScroll() > 0 && x >= listRight() && x <= listRight() + 9
				&& y >= listTop() && y <= listBottom();
	}

	/**
	 * Inverse of scrollbarThumbTop: the thumb top, minus the grab offset, is clamped inside the
	 * track and scaled back to a scroll value.
	 */
	private void setScrollbar(double y) {
		int track = listBottom() - listTop(), thumb = scrollbarThumbHeight();
		int thumbTop = Mth.m_14045_((int) y - scrollbarDragOffset, listTop(), listBottom() - thumb);
		scroll = Mth.m_14045_((thumbTop - listTop()) * maxScroll() / Math.max(1, track - thumb),
				0, maxScroll());
	}

	/**
	 * Types without a spawn egg get an empty stack, which the row renderer skips.
	 */
	private ItemStack icon(EntityType<?> type) {
		SpawnEggItem egg = SpawnEggItem.m_43213_(type);
		return egg == null ? ItemStack.f_41583_ : new ItemStack(egg);
	}


	/**
	 * Pressing the button of the open dropdown closes it. No rebuild is needed because the button
	 * label does not change until an option is chosen.
	 */
	private void addFilterButton(Dropdown dropdown, String key, int x, int width) {
		m_142416_(Button.m_253074_(Component.m_237115_(key),
				button -> { openDropdown = openDropdown == dropdown ? null : dropdown; })
				.m_252987_(x, 37, width, 19).m_253136_());
	}

	private void drawDropdown(GuiGraphics graphics) {
		if (openDropdown == null) return;
		// index sets the column, so each dropdown opens just under its own filter button.
		int width = filterWidth(), x = listLeft() + openDropdown.index * (width + 4), y = 58;
		List<String> options = openDropdown.options();
		graphics.m_280168_().m_85836_();
		// Raising the Z offset draws the list above the buttons rendered earlier in the frame.
		graphics.m_280168_().m_252880_(0F, 0F, 300F);
		graphics.m_280509_(x, y, x + width, y + options.size() * 20 + 2, 0xFF182126);
		for (int i = 0; i < options.size(); i++) {
			int rowY = y + i * 20;
			boolean hover = inside(lastMouseX, lastMouseY, x, rowY, width, 20);
			if (hover) graphics.m_280509_(x + 1, rowY, x + width - 1, rowY + 20, 0xFF2F5862);
			graphics.m_280614_(f_96547_, Component.m_237115_(options.get(i)),
					x + 7, rowY + 6, 0xFFE8F0F2, false);
		}
		graphics.m_280168_().m_85849_();
	}

	/**
	 * Same formula as filterW in rebuild; the dropdown hit tests rely on the two staying equal.
	 */
	private int filterWidth() {
		return Math.min(112, Math.max(78, (listWidth() - 16) / 4));
	}

	private boolean dropdownButtonContains(double x, double y) {
		// Spans all three filter buttons and their two 4 px gaps: filterWidth() × 3 + 8.
		return y >= 37 && y <= 56 && x >= listLeft() && x <= listLeft() + filterWidth() * 3 + 8;
	}

	private boolean dropdownContains(double x, double y) {
		int width = filterWidth(), left = listLeft() + openDropdown.index * (width + 4);
		return inside(x, y, left, 58, width, openDropdown.options().size() * 20 + 2);
	}

	/**
	 * The option row comes from y in steps of 20. It is used as the enum ordinal, so each Dropdown
	 * option list must stay in the same order as its filter enum's constants.
	 */
	private void chooseDropdown(double x, double y) {
		int width = filterWidth(), left = listLeft() + openDropdown.index * (width + 4);
		int option = ((int) y - 58) / 20;
		if (option < 0 || option >= openDropdown.options().size()) return;
		switch (openDropdown) {
			case CONFIG -> configFilter = ConfigFilter.values()[option];
			case SOURCE -> sourceFilter = SourceFilter.values()[option];
			case DISPOSITION -> dispositionFilter = DispositionFilter.values()[option];
		}
		openDropdown = null;
		applyFilter(true);
		rebuild();
	}

	/**
	 * Content is at most 900 px wide and centred, with margins of at least 18. Example: width 1200
	 * gives (1200 - 900) / 2 = 150; width 400 gives (400 - 364) / 2 = 18.
	 */
	private int contentLeft() { return Math.max(18, (f_96543_ - Math.min(900, f_96543_ - 36)) / 2); }
	private int contentRight() { return f_96543_ - contentLeft(); }
	/**
	 * Below 650 px wide there is no detail pane and the list takes the full content width.
	 */
	private boolean detailVisible() { return f_96543_ >= 650; }
	/**
	 * A third of the screen width, clamped to 205–270. Example: width 700 gives 233.
	 */
	private int detailWidth() { return detailVisible() ? Math.min(270, Math.max(205, f_96543_ / 3)) : 0; }
	private int listLeft() { return contentLeft(); }
	private int listRight() { return detailVisible() ? contentRight() - detailWidth() - 12 : contentRight(); }
	private int listWidth() { return listRight() - listLeft(); }
	private int listTop() { return 64; }
	private int listBottom() { return f_96544_ - 42; }
	private int detailLeft() { return listRight() + 12; }
	private int detailRight() { return contentRight(); }
	private int detailPreviewLeft() { return detailLeft() + 10; }
	private int detailPreviewRight() { return detailRight() - 10; }
	private int detailPreviewTop() { return 53; }
	/**
	 * Capped at 215 and pulled up on short screens, leaving room below for the fact rows.
	 */
	private int detailPreviewBottom() { return Math.min(f_96544_ - 155, 215); }
	/**
	 * The preview takes clicks only in single-selection mode, when a catalog entry is shown in a
	 * visible detail pane.
	 */
	private boolean detailPreviewHit(double x, double y) {
		return detailVisible() && selectedMany.isEmpty() && selectedEntry() != null && inside(x, y,
				detailPreviewLeft(), detailPreviewTop(),
				detailPreviewRight() - detailPreviewLeft(), detailPreviewBottom() - detailPreviewTop());
	}
	/**
	 * Example: 40 rows take 1120 px; with a 400 px list area, scrolling can go up to 720.
	 */
	private int maxScroll() { return Math.max(0, filtered.size() * ROW_H - (listBottom() - listTop())); }

	/**
	 * Both edges are inclusive, so a point on the right or bottom edge still counts as inside.
	 */
	private static boolean inside(double x, double y, int l, int t, int w, int h) {
		return x >= l && x <= l + w && y >= t && y <= t + h;
	}

	private static void setPresence(Set<String> set, String id, boolean present) {
		if (present) set.add(id); else set.remove(id);
	}

	/**
	 * Clearing current before closing makes later sync packets be ignored.
	 */
	@Override public void m_7379_() { current = null; super.m_7379_(); }

	/**
	 * configured means present in either the world or the global scope.
	 */
	private enum ConfigFilter {
		ALL("screen.findme_salvation.manager.filter.status.all"),
		CONFIGURED("screen.findme_salvation.manager.filter.status.configured"),
		UNCONFIGURED("screen.findme_salvation.manager.filter.status.unconfigured");

		final String label;
		ConfigFilter(String label) { this.label = label; }
		boolean accepts(boolean configured) {
			return this == ALL || this == CONFIGURED && configured
					|| this == UNCONFIGURED && !configured;
		}
	}

	/**
	 * Vanilla means the registry namespace is exactly "minecraft"; every other namespace counts as
	 * a mod.
	 */
	private enum SourceFilter {
		ALL("screen.findme_salvation.manager.filter.source.all"),
		VANILLA("screen.findme_salvation.manager.filter.source.vanilla"),
		MOD("screen.findme_salvation.manager.filter.source.mod");

		final String label;
		SourceFilter(String label) { this.label = label; }
		boolean accepts(Entry entry) {
			return this == ALL || this == VANILLA && entry.namespace().equals("minecraft")
					|| this == MOD && !entry.namespace().equals("minecraft");
		}
	}

	/**
	 * Filters by mob category: MONSTER is hostile, the six listed categories are friendly and MISC
	 * is neutral. Any category outside these lists appears only under ALL.
	 */
	private enum DispositionFilter {
		ALL("screen.findme_salvation.manager.filter.disposition.all"),
		HOSTILE("screen.findme_salvation.manager.filter.disposition.hostile"),
		FRIENDLY("screen.findme_salvation.manager.filter.disposition.friendly"),
		NEUTRAL("screen.findme_salvation.manager.filter.disposition.neutral");

		final String label;
		DispositionFilter(String label) { this.label = label; }
		boolean accepts(EntityType<?> type) {
			if (this == ALL) return true;
			var category = type.m_20674_();
			if (this == HOSTILE) return category == MobCategory.MONSTER;
			if (this == FRIENDLY) return category == MobCategory.CREATURE
					|| category == MobCategory.AMBIENT
					|| category == MobCategory.AXOLOTLS
					|| category == MobCategory.UNDERGROUND_WATER_CREATURE
					|| category == MobCategory.WATER_CREATURE
					|| category == MobCategory.WATER_AMBIENT;
			return category == MobCategory.MISC;
		}
	}

	/**
	 * index is the column the dropdown opens under; options are label keys listed in the same
	 * order as the constants of the matching filter enum.
	 */
	private enum Dropdown {
		CONFIG(0, List.of("screen.findme_salvation.manager.filter.status.all",
				"screen.findme_salvation.manager.filter.status.configured",
				"screen.findme_salvation.manager.filter.status.unconfigured")),
		SOURCE(1, List.of("screen.findme_salvation.manager.filter.source.all",
				"screen.findme_salvation.manager.filter.source.vanilla",
				"screen.findme_salvation.manager.filter.source.mod")),
		DISPOSITION(2, List.of("screen.findme_salvation.manager.filter.disposition.all",
				"screen.findme_salvation.manager.filter.disposition.hostile",
				"screen.findme_salvation.manager.filter.disposition.friendly",
				"screen.findme_salvation.manager.filter.disposition.neutral"));

		final int index;
		private final List<String> options;
		Dropdown(int index, List<String> options) { this.index = index; this.options = options; }
		List<String> options() { return options; }
	}

	/**
	 * One catalog row: the registry type, its full id string, the display name taken when the
	 * catalog was built, and the id's namespace.
	 */
	private record Entry(EntityType<?> type, String id, String name, String namespace) {}
}
