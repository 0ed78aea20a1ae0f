/*
 * A screen for picking up to a capped number of item ids from the creative tabs, shown in a tab
 * list beside a scrollable grid. It collects each tab's distinct items, then filters the chosen
 * tab by the search text into `shown`. Grid clicks toggle ids in `selection`, and each toggle
 * rebuilds the widgets so the count stays current. Mouse presses, drags and wheel input move two
 * scrollbars that share one grab offset and one drag state. Confirming hands an immutable copy of
 * the selection to the callback and returns to the parent screen; cancelling returns without
 * calling it.
 */
package com.mivinor.findmesalvation.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

final class MultiItemPickerScreen extends CrispScreen {
    private static final int CELL_SIZE = 20;
    private static final int TAB_WIDTH = 92;

    private final Screen parent;
    private final Consumer<List<String>> confirmed;
    /**
     * Keeps ids in the order they were first added, and that order is what the callback receives.
     */
    private final Set<String> selection = new LinkedHashSet<>();
    private final List<TabItems> tabs = new ArrayList<>();
    /**
     * The chosen tab's items that match the current query; the grid is laid out from this list row
     * by row.
     */
    private final List<ItemStack> shown = new ArrayList<>();
    private final int maxSelection;
    private EditBox search;
    private int selectedTab;
    /**
     * Counted in grid rows, not pixels; `tabScroll` is counted in tab entries.
     */
    private int gridScroll;
    private int tabScroll;
    private DragTarget dragging = DragTarget.NONE;
    /**
     * Pixel distance from the thumb's top to the cursor, so a drag keeps the thumb under the point
     * that was grabbed.
     */
    private int scrollbarGrab;

    MultiItemPickerScreen(Screen parent, List<String> initial, Consumer<List<String>> confirmed) {
        this(parent, initial, confirmed, 32);
    }

    MultiItemPickerScreen(Screen parent, List<String> initial, Consumer<List<String>> confirmed, int maxSelection) {
        super(Component.m_237115_("screen.findme_salvation.item_picker.title"));
        this.parent = parent;
        this.confirmed = confirmed;
        // Clamps the cap to 1..32, so 0 becomes 1 and 50 becomes 32.
        this.maxSelection = Math.max(1, Math.min(32, maxSelection));
        // The limit is applied before the set removes duplicates, so duplicates use up slots:
        // ["a","a","b"] with a cap of 2 keeps only "a".
        if (initial != null) selection.addAll(initial.stream().limit(this.maxSelection).toList());
    }

    @Override
    protected void m_7856_() {
        rebuildTabs();
        search = new EditBox(f_96547_, gridLeft(), 25, gridWidth(), 20, Component.m_237115_("screen.findme_salvation.item_picker.search"));
        search.m_257771_(Component.m_237115_("screen.findme_salvation.item_picker.search"));
        search.m_94151_(ignored -> filter());
        m_142416_(search);

        // Places the Cancel and Confirm buttons side by side, centred 25 px above the bottom edge.
        int y = f_96544_ - 25;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), ignored -> m_7379_()).m_252987_(f_96543_ / 2 - 103, y, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237110_("screen.findme_salvation.item_picker.confirm", selection.size()), ignored -> confirm()).m_252987_(f_96543_ / 2 + 3, y, 100, 20).m_253136_());
        // Runs after the buttons are built so `shown` and the scroll position match the new search
        // box.
        filter();
        m_264313_(search);
    }

    /**
     * Builds one entry per tab that has items, keyed by registry id, so a tab listing one item
     * several times shows it once. Each kept stack is a single-count copy, and that same copy also
     * goes into the combined map in order of first appearance. The combined tab is inserted at
     * index 0, so the list is never empty afterwards.
     */
    private void rebuildTabs() {
        tabs.clear();
        CreativeModeTabs.m_269226_(f_96541_.f_91073_.m_246046_(), f_96541_.f_91074_.m_20310_(2), f_96541_.f_91073_.m_9598_());
        Map<String, ItemStack> all = new LinkedHashMap<>();
        for (CreativeModeTab tab : CreativeModeTabs.m_257478_()) {
            Map<String, ItemStack> unique = new LinkedHashMap<>();
            for (ItemStack stack : tab.m_260957_()) {
                if (stack.m_41619_()) continue;
                String key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                ItemStack copy = stack.m_255036_(1);
                unique.putIfAbsent(key, copy);
                all.putIfAbsent(key, copy);
            }
            if (!unique.isEmpty()) tabs.add(new TabItems(tab.m_40786_().getString(), new ArrayList<>(unique.values())));
        }
        tabs.add(0, new TabItems(Component.m_237115_("screen.findme_salvation.item_picker.all").getString(), new ArrayList<>(all.values())));
        // Keeps the previous tab choice across rebuilds, clamped in case fewer tabs exist now.
        selectedTab = Math.max(0, Math.min(selectedTab, tabs.size() - 1));
    }

    private void filter() {
        // Matching ignores case and surrounding spaces; "Iron " becomes "iron", which matches any
        // id or display name containing it.
        String query = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        List<ItemStack> source = tabs.isEmpty() ? List.of() : tabs.get(selectedTab).items;
        for (ItemStack stack : source) {
            String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            String name = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
            if (query.isBlank() || id.contains(query) || name.contains(query)) shown.add(stack);
        }
        // Pulls the scroll back when a narrower result leaves fewer rows than before.
        gridScroll = Math.min(gridScroll, maxGridScroll());
    }

    private void toggle(ItemStack stack) {
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        // Clicking a selected id removes it. An unselected id is only added while under the cap,
        // so at the cap such a click changes nothing.
        if (!selection.remove(id) && selection.size() < maxSelection) selection.add(id);
        refreshWidgets();
    }

    // Rebuilds the widgets so the confirm button shows the new count, keeping the search text.
    private void refreshWidgets() {
        // The text is read before the rebuild because the rebuild creates a fresh, empty search
        // box.
        String query = search == null ? "" : search.m_94155_();
        m_169413_();
        m_7856_();
        search.m_94144_(query);
    }

    private void confirm() {
        // The selection is copied into an immutable list, so later changes to the set cannot reach
        // the receiver.
        confirmed.accept(List.copyOf(selection));
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && hitGridScrollbar(mouseX, mouseY)) {
            dragging = DragTarget.GRID;
            int top = gridThumbTop();
            int thumb = gridThumbHeight();
            // A press off the thumb centres the thumb on the cursor; a press on it keeps the
            // existing offset.
            if (mouseY < top || mouseY > top + thumb) {
                setGridScrollFromThumb((int) mouseY - thumb / 2);
                scrollbarGrab = thumb / 2;
            } else {
                scrollbarGrab = (int) mouseY - top;
            }
            return true;
        }
        if (button == 0 && hitTabScrollbar(mouseX, mouseY)) {
            dragging = DragTarget.TABS;
            int top = tabThumbTop();
            int thumb = tabThumbHeight();
            if (mouseY < top || mouseY > top + thumb) {
                setTabScrollFromThumb((int) mouseY - thumb / 2);
                scrollbarGrab = thumb / 2;
            } else {
                scrollbarGrab = (int) mouseY - top;
            }
            return true;
        }
        if (search != null && search.m_5953_(mouseX, mouseY)) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        int tab = tabAt(mouseX, mouseY);
        if (button == 0 && tab >= 0) {
            selectedTab = tab;
            // A new tab starts at the top of its grid.
            gridScroll = 0;
            filter();
            return true;
        }

        int col = ((int) mouseX - gridLeft()) / CELL_SIZE;
        int row = ((int) mouseY - gridTop()) / CELL_SIZE;
        // The explicit `>=` checks are needed because integer division rounds toward zero, so a
        // point 10 px left of the grid would give col 0.
        if (button == 0 && mouseX >= gridLeft() && mouseY >= gridTop() && col >= 0 && col < gridCols() && row >= 0 && row < gridRows()) {
            // With `gridScroll` 2, row 1, col 3 and 13 columns, this gives (2+1)*13+3 = 42.
            int index = (gridScroll + row) * gridCols() + col;
            if (index >= 0 && index < shown.size()) {
                toggle(shown.get(index));
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && dragging == DragTarget.GRID) {
            setGridScrollFromThumb((int) mouseY - scrollbarGrab);
            return true;
        }
        if (button == 0 && dragging == DragTarget.TABS) {
            setTabScrollFromThumb((int) mouseY - scrollbarGrab);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (dragging != DragTarget.NONE) {
            dragging = DragTarget.NONE;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        if (mouseX >= tabLeft() && mouseX <= tabLeft() + TAB_WIDTH) {
            tabScroll = Math.max(0, Math.min(maxTabScroll(), tabScroll - (int) Math.signum(scrollY)));
        } else {
            gridScroll = Math.max(0, Math.min(maxGridScroll(), gridScroll - (int) Math.signum(scrollY)));
        }
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC014171B);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFF1F5F6);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.findme_salvation.item_picker.selected", selection.size(), maxSelection), gridLeft(), 48, 0xFF9CAAB0, false);
        renderTabs(graphics, mouseX, mouseY);

        int left = gridLeft();
        int top = gridTop();
        graphics.m_280509_(left - 5, top - 5, left + gridWidth() + 5, top + gridRows() * CELL_SIZE + 5, 0xD020252A);
        // Records the hovered stack so its tooltip can be drawn last, after the widgets.
        ItemStack hover = ItemStack.f_41583_;
        for (int row = 0; row < gridRows(); row++) {
            for (int col = 0; col < gridCols(); col++) {
                int index = (gridScroll + row) * gridCols() + col;
                // Cells past the end of the list in the last row are left empty.
                if (index >= shown.size()) continue;
                int x = left + col * CELL_SIZE;
                int y = top + row * CELL_SIZE;
                ItemStack stack = shown.get(index);
                String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                if (selection.contains(id)) {
                    graphics.m_280509_(x - 1, y - 1, x + CELL_SIZE - 2, y + CELL_SIZE - 2, 0xD02A6672);
                    graphics.m_280637_(x - 2, y - 2, CELL_SIZE, CELL_SIZE, 0xFF20C2DF);
                }
                if (mouseX >= x && mouseX < x + CELL_SIZE - 2 && mouseY >= y && mouseY < y + CELL_SIZE - 2) {
                    graphics.m_280509_(x - 1, y - 1, x + CELL_SIZE - 2, y + CELL_SIZE - 2, 0x55FFFFFF);
                    hover = stack;
                }
                graphics.m_280480_(stack, x, y);
            }
        }
        renderGridScrollbar(graphics);
        renderCrispWidgets(graphics, mouseX, mouseY, partialTick);
        if (!hover.m_41619_()) graphics.m_280153_(f_96547_, hover, mouseX, mouseY);
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = tabLeft();
        int y = gridTop();
        int visible = tabRows();
        graphics.m_280509_(x - 4, y - 5, x + TAB_WIDTH + 4, y + visible * CELL_SIZE + 5, 0xD020252A);
        // Draws only the visible window of tabs starting at `tabScroll`.
        for (int index = tabScroll; index < Math.min(tabs.size(), tabScroll + visible); index++) {
            int rowY = y + (index - tabScroll) * CELL_SIZE;
            boolean hover = mouseX >= x && mouseX <= x + TAB_WIDTH && mouseY >= rowY && mouseY < rowY + CELL_SIZE - 2;
            // Fill colour priority is selected, then hovered, then normal.
            graphics.m_280509_(x, rowY, x + TAB_WIDTH, rowY + CELL_SIZE - 2, index == selectedTab ? 0xD039505A : hover ? 0xB0323940 : 0x8A262B31);
            if (index == selectedTab) graphics.m_280509_(x, rowY, x + 3, rowY + CELL_SIZE - 2, 0xFF20C2DF);
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(tabs.get(index).name, TAB_WIDTH - 8), x + 5, rowY + 5, 0xFFF0F4F5, false);
        }
        // The tab scrollbar only appears when there are more tabs than rows.
        if (maxTabScroll() > 0) {
            graphics.m_280509_(tabScrollbarX(), y, tabScrollbarX() + 1, y + visible * CELL_SIZE, 0x557A8790);
            graphics.m_280509_(tabScrollbarX() - 1, tabThumbTop(), tabScrollbarX() + 2, tabThumbTop() + tabThumbHeight(), 0xFF23B8D2);
        }
    }

    private void renderGridScrollbar(GuiGraphics graphics) {
        if (maxGridScroll() <= 0) return;
        int x = gridScrollbarX();
        graphics.m_280509_(x, gridTop(), x + 1, gridBottom(), 0x557A8790);
        graphics.m_280509_(x - 1, gridThumbTop(), x + 2, gridThumbTop() + gridThumbHeight(), 0xFF23B8D2);
    }

    private int tabAt(double x, double y) {
        // Returns -1 outside the tab column or below the last visible row, and also for empty rows
        // past the final tab.
        if (x < tabLeft() || x > tabLeft() + TAB_WIDTH || y < gridTop() || y >= gridTop() + tabRows() * CELL_SIZE) return -1;
        int index = tabScroll + ((int) y - gridTop()) / CELL_SIZE;
        return index >= 0 && index < tabs.size() ? index : -1;
    }

    private boolean hitGridScrollbar(double x, double y) {
        // The hit area reaches 3 px left and 4 px right of the one-pixel track, and only exists
        // when the grid can scroll.
        return maxGridScroll() > 0 && x >= gridScrollbarX() - 3 && x <= gridScrollbarX() + 4 && y >= gridTop() && y <= gridBottom();
    }

    private boolean hitTabScrollbar(double x, double y) {
        return maxTabScroll() > 0 && x >= tabScrollbarX() - 3 && x <= tabScrollbarX() + 4 && y >= gridTop() && y <= gridTop() + tabRows() * CELL_SIZE;
    }

    /**
     * Maps the thumb's top linearly from the track onto 0..`maxGridScroll`. With a 140 px track, a
     * 122 px thumb and a max of 1, the span is 18, so an offset of 9 gives 0 and 18 gives 1. The
     * span is kept at least 1 to avoid dividing by zero.
     */
    private void setGridScrollFromThumb(int y) {
        int span = Math.max(1, gridBottom() - gridTop() - gridThumbHeight());
        gridScroll = Math.max(0, Math.min(maxGridScroll(), (y - gridTop()) * maxGridScroll() / span));
    }

    private void setTabScrollFromThumb(int y) {
        int span = Math.max(1, tabRows() * CELL_SIZE - tabThumbHeight());
        tabScroll = Math.max(0, Math.min(maxTabScroll(), (y - gridTop()) * maxTabScroll() / span));
    }

    /**
     * Fits as many 20 px columns as the width allows, within 8..18: at width 427, (427-92-68)/20
     * gives 13.
     */
    private int gridCols() { return Math.max(8, Math.min(18, (f_96543_ - TAB_WIDTH - 68) / CELL_SIZE)); }
    /**
     * At height 240, (240-62-34)/20 gives 7 rows, within the 5..10 range.
     */
    private int gridRows() { return Math.max(5, Math.min(10, (f_96544_ - gridTop() - 34) / CELL_SIZE)); }
    private int tabRows() { return gridRows(); }
    private int gridWidth() { return gridCols() * CELL_SIZE; }
    /**
     * Centres the tab column and grid together, but never lets the grid start left of 122 px. At
     * width 427 this gives 136, and `tabLeft` becomes 30.
     */
    private int gridLeft() { return Math.max(TAB_WIDTH + 30, f_96543_ / 2 - (gridWidth() + TAB_WIDTH + 14) / 2 + TAB_WIDTH + 14); }
    private int tabLeft() { return gridLeft() - TAB_WIDTH - 14; }
    private int gridTop() { return 62; }
    private int gridBottom() { return gridTop() + gridRows() * CELL_SIZE; }
    /**
     * Total rows rounded up, minus the visible rows: 100 items in 13 columns make 8 rows, so with
     * 7 visible the max is 1.
     */
    private int maxGridScroll() { return Math.max(0, (shown.size() + gridCols() - 1) / gridCols() - gridRows()); }
    private int maxTabScroll() { return Math.max(0, tabs.size() - tabRows()); }
    private int gridScrollbarX() { return gridLeft() + gridWidth() + 7; }
    private int tabScrollbarX() { return tabLeft() + TAB_WIDTH + 5; }
    /**
     * Thumb length is the track times visible rows over total rows, at least 12 px. For 7 of 8
     * rows that is 140*7/8 = 122.
     */
    private int gridThumbHeight() { return Math.max(12, (gridBottom() - gridTop()) * gridRows() / Math.max(gridRows(), (shown.size() + gridCols() - 1) / gridCols())); }
    /**
     * The inverse of `setGridScrollFromThumb`, dividing by at least 1 so it works when nothing can
     * scroll.
     */
    private int gridThumbTop() { return gridTop() + (gridBottom() - gridTop() - gridThumbHeight()) * gridScroll / Math.max(1, maxGridScroll()); }
    private int tabThumbHeight() { return Math.max(12, tabRows() * CELL_SIZE * tabRows() / Math.max(tabRows(), tabs.size())); }
    private int tabThumbTop() { return gridTop() + (tabRows() * CELL_SIZE - tabThumbHeight()) * tabScroll / Math.max(1, maxTabScroll()); }

    /**
     * Leaves without calling the callback, so the changes made here are dropped.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }

    /**
     * Which scrollbar is held: set on a press on a scrollbar and reset to NONE on release.
     */
    private enum DragTarget {
        NONE,
        GRID,
        TABS
    }

    private record TabItems(String name, List<ItemStack> items) {}
}
