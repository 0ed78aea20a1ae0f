/*
 * Lists the candidate values for one ritual condition type (items, the connected dimensions or the
 * world's damage types), filters them by a search string and hands the chosen id back to the
 * caller. The full list is rebuilt on each init and sorted, then filtered into a shown list that
 * drives painting, hit testing, wheel scrolling and a draggable scrollbar. The scroll position is
 * the index of the first visible row in that shown list. Clicking a row passes its id to the
 * callback and returns to the parent screen, while cancelling or closing returns without calling
 * it.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.common.RitualTriggerPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Layout is recomputed from the screen size on every call rather than cached, so it follows
 * resizes without extra state.
 */
final class RitualConditionValuePickerScreen extends CrispScreen {
	private static final int ROW_HEIGHT = 24;
	private final Screen parent;
	private final RitualTriggerPolicy.Condition.Type type;
	private final String initialValue;
	private final Consumer<String> selected;
	private final List<Entry> all = new ArrayList<>();
	private final List<Entry> shown = new ArrayList<>();
	/**
	 * Kept in a field so the search text survives re-initialization and the rebuilt box starts
	 * with the same filter.
	 */
	private String query = "";
	/**
	 * Ranges from 0 to maxScroll(); filter() resets it to 0 because a shorter shown list could
	 * leave an old value past the end.
	 */
	private int scroll;
	private boolean draggingScrollbar;
	/**
	 * Vertical distance from the thumb's top to the cursor when a drag started, so dragging does
	 * not make the thumb jump.
	 */
	private int scrollbarDragOffset;

	RitualConditionValuePickerScreen(Screen parent, RitualTriggerPolicy.Condition.Type type, String initialValue, Consumer<String> selected) {
		super(Component.m_237115_("screen.findme_salvation.condition_picker.title"));
		this.parent = parent;
		this.type = type;
		this.initialValue = initialValue == null ? "" : initialValue;
		this.selected = selected;
	}

	protected void m_7856_() {
		m_169413_();
		// Entries must exist before filter() runs at the end of init, or the shown list would stay
		// empty.
		rebuildEntries();
		EditBox search = new EditBox(this.f_96547_, listLeft(), 30, listWidth(), 20, Component.m_237115_("screen.findme_salvation.condition_picker.search"));
		search.m_94144_(query);
		search.m_257771_(Component.m_237115_("screen.findme_salvation.condition_picker.search"));
		search.m_94151_(value -> {
			query = value == null ? "" : value;
			filter();
		});
		m_142416_(search);
		m_142416_(Button.m_253074_(Component.m_237115_("screen.findme_salvation.editor.cancel"), button -> this.f_96541_.m_91152_(parent))
			.m_252987_(this.f_96543_ - 82, this.f_96544_ - 27, 64, 20)
			.m_253136_());
		filter();
		m_264313_(search);
	}

	private void rebuildEntries() {
		all.clear();
		switch (type) {
			// Ids whose new stack is empty are skipped, so no row appears without an icon.
			case HELD_ITEM -> BuiltInRegistries.f_257033_.m_6566_().forEach(itemId -> {
				ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(itemId));
				if (!stack.m_41619_()) {
					all.add(new Entry(itemId.toString(), stack.m_41786_().getString(), stack));
				}
			});
			case DIMENSION -> {
				// With no connection the list stays empty and only the empty message is drawn;
				// damage types likewise need a loaded level.
				if (this.f_96541_.m_91403_() != null) {
					for (ResourceKey<Level> key : this.f_96541_.m_91403_().m_105151_()) {
						ResourceLocation id = key.m_135782_();
						all.add(new Entry(id.toString(), localizedRegistryName("dimension", id), dimensionIcon(id.toString())));
					}
				}
			}
			case DAMAGE_TYPE -> {
				if (this.f_96541_.f_91073_ != null) {
					Registry<DamageType> registry = this.f_96541_.f_91073_.m_9598_().m_175515_(Registries.f_268580_);
					registry.m_6566_().forEach(damageId -> all.add(new Entry(damageId.toString(), localizedRegistryName("damage_type", damageId), new ItemStack(Items.f_42383_))));
				}
			}
			// Types with no picker source produce no entries.
			default -> {
			}
		}
		// Case-insensitive names sort first, and the id breaks ties, so items sharing a display
		// name keep a fixed order.
		all.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::id));
	}

	private void filter() {
		// Matches by substring against both id and name, so "nether" finds "minecraft:the_nether"
		// even when its translated name differs.
		String needle = query.trim().toLowerCase(Locale.ROOT);
		shown.clear();
		for (Entry entry : all) {
			if (needle.isBlank() || entry.id().toLowerCase(Locale.ROOT).contains(needle) || entry.name().toLowerCase(Locale.ROOT).contains(needle)) {
				shown.add(entry);
			}
		}
		scroll = 0;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (button == 0) {
			if (scrollbarHit(mouseX, mouseY)) {
				int thumbTop = scrollbarThumbTop();
				// Pressing on the thumb keeps the grab point; pressing elsewhere on the track
				// centres the thumb under the cursor before it moves.
				if (mouseY >= thumbTop && mouseY <= thumbTop + scrollbarThumb()) {
					scrollbarDragOffset = (int) mouseY - thumbTop;
				} else {
					scrollbarDragOffset = scrollbarThumb() / 2;
				}
				setScrollbar(mouseY);
				draggingScrollbar = true;
				return true;
			}
			int index = entryAt(mouseX, mouseY);
			if (index >= 0) {
				selected.accept(shown.get(index).id());
				this.f_96541_.m_91152_(parent);
				return true;
			}
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (draggingScrollbar && button == 0) {
			setScrollbar(mouseY);
			return true;
		}
		return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (button == 0) {
			draggingScrollbar = false;
		}
		return super.m_6348_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (mouseX >= listLeft() && mouseX <= listRight() && mouseY >= listTop() && mouseY <= listBottom()) {
			// Each wheel step moves one row whatever the delta's size, and a positive delta
			// scrolls toward the top.
			this.scroll = Mth.m_14045_(this.scroll - (int) Math.signum(delta), 0, maxScroll());
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, -535685350);
		graphics.m_280614_(this.f_96547_, this.f_96539_, listLeft(), 10, -985610, false);
		graphics.m_280509_(listLeft() - 5, listTop() - 4, listRight() + 5, listBottom() + 4, -686219228);
		if (shown.isEmpty()) {
			Component empty = Component.m_237115_("screen.findme_salvation.condition_picker.empty");
			graphics.m_280653_(this.f_96547_, empty, this.f_96543_ / 2, listTop() + 14, -7891301);
		}
		for (int row = 0; row < visibleRows(); row++) {
			int index = scroll + row;
			if (index >= shown.size()) {
				break;
			}
			Entry entry = shown.get(index);
			int y = listTop() + row * ROW_HEIGHT;
			// The hover band stops 2 pixels short of the next row, matching the gap left between
			// the drawn row backgrounds.
			boolean hovered = mouseX >= listLeft() && mouseX <= listRight() && mouseY >= y && mouseY < y + ROW_HEIGHT - 2;
			// The row equal to the value passed in stays highlighted even while it is hovered.
			boolean active = entry.id().equals(initialValue);
			graphics.m_280509_(listLeft(), y, listRight(), y + ROW_HEIGHT - 2, active ? -1439929996 : (hovered ? -2008327328 : 1429223998));
			graphics.m_280480_(entry.icon(), listLeft() + 4, y + 3);
			// Name and id are trimmed to the list width minus 34, leaving room for the icon drawn
			// at the left edge.
			graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(entry.name(), listWidth() - 34), listLeft() + 25, y + 3, -920074, false);
			graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(entry.id(), listWidth() - 34), listLeft() + 25, y + 13, -7364443, false);
		}
		renderScrollbar(graphics);
		renderCrispWidgets(graphics, mouseX, mouseY, partialTick);
	}

	private int entryAt(double mouseX, double mouseY) {
		if (mouseX < listLeft() || mouseX > listRight() || mouseY < listTop() || mouseY >= listBottom()) {
			return -1;
		}
		// Example: scroll 3, listTop 58, mouseY 100 gives 3 + 42/24 = 4, the second visible row.
		int index = scroll + ((int) mouseY - listTop()) / ROW_HEIGHT;
		return index >= 0 && index < shown.size() ? index : -1;
	}

	private int listWidth() {
		// Example: a width of 300 gives min(430, 248) = 248, above the 220 floor, so the list is
		// 248 wide and starts at x 26.
		return Math.max(220, Math.min(430, this.f_96543_ - 52));
	}

	private int listLeft() {
		return (this.f_96543_ - listWidth()) / 2;
	}

	private int listRight() {
		return listLeft() + listWidth();
	}

	private int listTop() {
		return 58;
	}

	private int listBottom() {
		return listTop() + visibleRows() * ROW_HEIGHT;
	}

	private int visibleRows() {
		// Example: a height of 240 gives (240-96)/24 = 6 rows; a small screen still gets 4 rows
		// and a tall one at most 12.
		return Math.max(4, Math.min(12, (this.f_96544_ - 96) / ROW_HEIGHT));
	}

	private int maxScroll() {
		return Math.max(0, shown.size() - visibleRows());
	}

	private int scrollbarThumb() {
		int track = listBottom() - listTop();
		// Thumb length is the visible share of the track. Example: track 144, 6 rows and 30
		// entries give 144*6/30 = 28, and the floor of 16 keeps it grabbable.
		return Math.max(16, track * visibleRows() / Math.max(visibleRows(), shown.size()));
	}

	private int scrollbarThumbTop() {
		int track = listBottom() - listTop();
		// Example: track 144, thumb 28, maxScroll 24 and scroll 12 give 58 + 116*12/24 = 116; the
		// max(1, ...) guards the division when nothing scrolls.
		return listTop() + (track - scrollbarThumb()) * scroll / Math.max(1, maxScroll());
	}

	private boolean scrollbarHit(double mouseX, double mouseY) {
		// The hit band runs from 2 to 10 pixels right of the list around the 1-pixel track drawn
		// at 5, and it is inactive when everything fits.
		return maxScroll() > 0 && mouseX >= listRight() + 2 && mouseX <= listRight() + 10 && mouseY >= listTop() && mouseY <= listBottom();
	}

	private void setScrollbar(double mouseY) {
		int track = listBottom() - listTop();
		// Inverts scrollbarThumbTop: the thumb top is clamped to the track, then scaled back to a
		// row index. Example: top 116 with track 144, thumb 28 and maxScroll 24 gives 58*24/116 =
		// 12.
		int top = Mth.m_14045_((int) mouseY - scrollbarDragOffset, listTop(), listBottom() - scrollbarThumb());
		scroll = Mth.m_14045_((top - listTop()) * maxScroll() / Math.max(1, track - scrollbarThumb()), 0, maxScroll());
	}

	private void renderScrollbar(GuiGraphics graphics) {
		if (maxScroll() <= 0) {
			return;
		}
		int x = listRight() + 5;
		graphics.m_280509_(x, listTop(), x + 1, listBottom(), 1719306124);
		graphics.m_280509_(x - 1, scrollbarThumbTop(), x + 2, scrollbarThumbTop() + scrollbarThumb(), -7563108);
	}

	@Override
	public void m_7379_() {
		// Returns without invoking the selection callback, so the caller's value stays unchanged.
		this.f_96541_.m_91152_(parent);
	}

	private record Entry(String id, String name, ItemStack icon) {
	}

	static ItemStack dimensionIcon(String value) {
		// Null is treated as an empty string, and any id other than the three built-in dimensions
		// gets the default icon.
		return switch (value == null ? "" : value) {
			case "minecraft:overworld" -> new ItemStack(Items.f_42276_);
			case "minecraft:the_nether" -> new ItemStack(Items.f_42048_);
			case "minecraft:the_end" -> new ItemStack(Items.f_42102_);
			default -> new ItemStack(Items.f_42522_);
		};
	}

	private static String localizedRegistryName(String prefix, ResourceLocation id) {
		// Builds a key such as "dimension.minecraft.the_nether" and falls back to the raw id when
		// no translation exists.
		String key = prefix + "." + id.m_135827_() + "." + id.m_135815_();
		return I18n.m_118936_(key)
			? I18n.m_118938_(key)
			: id.toString();
	}
}
