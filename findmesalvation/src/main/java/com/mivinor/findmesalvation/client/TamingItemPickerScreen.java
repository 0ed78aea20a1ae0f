/*
 * Shows a modal picker in which the user toggles item registry ids, drawn from a grid of item
 * stacks grouped into tabs: first every registered item, then one tab per creative tab that has
 * items. The setup method builds the tabs, then `filter` fills `shown` from the selected tab and
 * the search text. Mouse handlers change `selectedTab`, `selected` and the two scroll offsets, and
 * rendering reads them back. Layout is recomputed from the screen size on every call rather than
 * stored. The picked ids reach `confirmed` only through the confirm button; cancel and `m_7379_`
 * pass control to the parent without calling it.
 */
package com.mivinor.findmesalvation.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

final class TamingItemPickerScreen extends CrispScreen {
    private static final int TAB_WIDTH = 92;
    private static final int CELL = 20;
    private final Screen parent;
    private final Consumer<List<String>> confirmed;
    /**
     * Item ids in the order they were picked. The grid's highlight and the confirm label's count
     * both come from this list.
     */
    private final List<String> selected;
    private final List<TabItems> tabs = new ArrayList<>();
    /**
     * The stacks of the current tab that pass the search. Grid cell index maps straight into this
     * list.
     */
    private final List<ItemStack> shown = new ArrayList<>();
    private EditBox search;
    private Button confirm;
    private String query = "";
    private int selectedTab;
    /**
     * Scroll offsets count whole rows (grid) or whole tabs, not pixels.
     */
    private int gridScroll;
    private int tabScroll;
    private boolean draggingTabScrollbar;
    /**
     * Distance from the thumb's top edge to the grab point, so dragging keeps the thumb under the
     * cursor at the same spot.
     */
    private int tabScrollbarDragOffset;

    TamingItemPickerScreen(Screen parent, List<String> initial, Consumer<List<String>> confirmed) {
        this(parent, initial, confirmed, Component.m_237115_("screen.findme_salvation.item_picker.title"));
    }

    TamingItemPickerScreen(Screen parent, List<String> initial, Consumer<List<String>> confirmed, Component title) {
        super(title);
        this.parent = parent;
        this.confirmed = confirmed;
        // The initial list is copied so toggling never changes the caller's list. A null list
        // starts with nothing selected.
        this.selected = new ArrayList<>(initial == null ? List.of() : initial);
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        // Tabs must exist before the search box and `filter` run, because both read `tabs` and the
        // layout.
        rebuildTabs();
        this.search = new EditBox(this.f_96547_, this.gridLeft(), 28, this.gridColumns() * CELL, 20,
                Component.m_237115_("screen.findme_salvation.item_picker.search"));
        // Restores the previous query when this setup runs again on an existing screen, so the
        // filter is kept.
        this.search.m_94144_(this.query);
        this.search.m_257771_(Component.m_237115_("screen.findme_salvation.item_picker.search"));
        this.search.m_94151_(value -> {
            this.query = value == null ? "" : value;
            this.filter();
        });
        this.m_142416_(this.search);
        this.confirm = this.m_142416_(Button.m_253074_(
                Component.m_237110_("screen.findme_salvation.item_picker.confirm", this.selected.size()),
                b -> {
                    // Hands over an unmodifiable snapshot, so later edits to `selected` cannot
                    // reach the consumer.
                    this.confirmed.accept(List.copyOf(this.selected));
                    this.f_96541_.m_91152_(this.parent);
                }).m_252987_(this.f_96543_ - 178, this.f_96544_ - 28, 92, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.findme_salvation.editor.cancel"),
                b -> this.f_96541_.m_91152_(this.parent)).m_252987_(this.f_96543_ - 80, this.f_96544_ - 28, 62, 20).m_253136_());
        // Runs once explicitly because setting the value above happens before the responder is
        // attached.
        this.filter();
        this.m_264313_(this.search);
    }

    private void rebuildTabs() {
        this.tabs.clear();
        Map<String, ItemStack> all = new LinkedHashMap<>();
        // Keyed by id string in registry iteration order; this becomes the "all" tab and includes
        // items missing from every creative tab.
        BuiltInRegistries.f_257033_.m_6579_().forEach(entry -> {
            all.put(entry.getKey().toString(), new ItemStack(entry.getValue()));
        });
        CreativeModeTabs.m_269226_(this.f_96541_.f_91073_.m_246046_(), this.f_96541_.f_91074_.m_20310_(2), this.f_96541_.f_91073_.m_9598_());
        for (CreativeModeTab tab : CreativeModeTabs.m_257478_()) {
            // Dedupes by item id so stacks with the same item but different data show once.
            // `putIfAbsent` keeps the first one found.
            Map<String, ItemStack> unique = new LinkedHashMap<>();
            for (ItemStack stack : tab.m_260957_()) {
                if (stack.m_41619_()) {
                    continue;
                }
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
                unique.putIfAbsent(id.toString(), stack.m_255036_(1));
            }
            // Tabs with no usable stacks are dropped, so tab indices count only non-empty tabs.
            if (!unique.isEmpty()) {
                this.tabs.add(new TabItems(tab.m_40786_().getString(), new ArrayList<>(unique.values())));
            }
        }
        // The "all items" tab always comes first
        this.tabs.add(0, new TabItems(Component.m_237115_("screen.findme_salvation.item_picker.all").getString(),
                new ArrayList<>(all.values())));
        // Clamps saved positions in case the rebuilt list is shorter than before. An empty list
        // would give -1 here, which `Math.max` lifts to 0.
        this.selectedTab = Math.max(0, Math.min(this.selectedTab, this.tabs.size() - 1));
        this.tabScroll = Math.max(0, Math.min(this.tabScroll, this.maxTabScroll()));
    }

    private void filter() {
        // A blank needle matches everything. Otherwise a stack is kept when its id string or its
        // lowercased display name contains the needle, e.g. "oak" keeps both "minecraft:oak_log"
        // and any stack named "Oak Planks".
        String needle = this.query.trim().toLowerCase(Locale.ROOT);
        this.shown.clear();
        List<ItemStack> source = this.tabs.isEmpty() ? List.of() : this.tabs.get(this.selectedTab).items();
        for (ItemStack stack : source) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            String name = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
            if (!needle.isBlank() && !id.toString().contains(needle) && !name.contains(needle)) {
                continue;
            }
            this.shown.add(stack);
        }
        // The grid goes back to the top, because the old offset may exceed the new, shorter list.
        this.gridScroll = 0;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // The scrollbar is tested before the tab column because its hit box starts at the tab
            // column's right edge.
            if (this.tabScrollbarHit(mouseX, mouseY)) {
                int thumbTop = this.tabScrollbarThumbTop();
                // Pressing on the thumb keeps the grab point. Pressing elsewhere on the track
                // centres the thumb under the cursor and jumps there.
                this.tabScrollbarDragOffset = mouseY >= thumbTop && mouseY <= thumbTop + this.tabScrollbarThumb()
                        ? (int) mouseY - thumbTop : this.tabScrollbarThumb() / 2;
                this.setTabScrollbar(mouseY);
                this.draggingTabScrollbar = true;
                return true;
            }
            int tab = this.tabAt(mouseX, mouseY);
            if (tab >= 0) {
                this.selectedTab = tab;
                this.filter();
                return true;
            }
            int column = ((int) mouseX - this.gridLeft()) / CELL;
            int row = ((int) mouseY - this.gridTop()) / CELL;
            // The bounds checks on mouseX and mouseY come before trusting the column and row,
            // because integer division truncates toward zero. A click 10px left of the grid gives
            // -10/20 = 0, which would wrongly hit column 0.
            if (mouseX < this.gridLeft() || mouseY < this.gridTop() || column < 0 || column >= this.gridColumns() || row < 0 || row >= this.gridRows()) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            // Example: with 12 columns, gridScroll 2, row 1 and column 3, the index is (2+1)*12+3
            // = 39.
            int index = (this.gridScroll + row) * this.gridColumns() + column;
            if (index < 0 || index >= this.shown.size()) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            String id = BuiltInRegistries.f_257033_.m_7981_(this.shown.get(index).m_41720_()).toString();
            // Clicking a selected item always removes it, even at the cap. Clicks that would add
            // past the cap are ignored, but still return true.
            if (this.selected.contains(id)) {
                this.selected.remove(id);
            } else if (this.selected.size() < 32) {
                // At most 32 items can be selected
                this.selected.add(id);
            }
            this.confirm.m_93666_(Component.m_237110_("screen.findme_salvation.item_picker.confirm", this.selected.size()));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingTabScrollbar && button == 0) {
            this.setTabScrollbar(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            this.draggingTabScrollbar = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The tab column is checked first. Each wheel event moves exactly one tab or grid row
        // whatever the delta size, and a positive delta scrolls toward the top.
        if (mouseX >= this.tabLeft() && mouseX <= this.tabLeft() + TAB_WIDTH && mouseY >= this.gridTop() && mouseY <= this.gridBottom()) {
            this.tabScroll = Math.max(0, Math.min(this.maxTabScroll(), this.tabScroll - (int) Math.signum(delta)));
            return true;
        }
        if (mouseX < this.gridLeft() || mouseX > this.gridRight() || mouseY < this.gridTop() || mouseY > this.gridBottom()) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        this.gridScroll = Math.max(0, Math.min(this.maxGridScroll(), this.gridScroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xd012171a);
        graphics.m_280614_(this.f_96547_, this.f_96539_, 18, 9, 0xfff0f5f6, false);
        this.renderTabs(graphics, mouseX, mouseY);
        graphics.m_280509_(this.gridLeft() - 5, this.gridTop() - 5, this.gridRight() + 5, this.gridBottom() + 5, 0xd7192024);
        // Stays empty unless the cursor is over an 18px icon. The stack is drawn after the widgets
        // so it sits on top of them.
        ItemStack hovered = ItemStack.f_41583_;
        for (int row = 0; row < this.gridRows(); ++row) {
            for (int column = 0; column < this.gridColumns(); ++column) {
                int index = (this.gridScroll + row) * this.gridColumns() + column;
                // Cells past the end of `shown` are left blank, which happens on the last partly
                // filled row.
                if (index >= this.shown.size()) {
                    continue;
                }
                ItemStack stack = this.shown.get(index);
                int x = this.gridLeft() + column * CELL;
                int y = this.gridTop() + row * CELL;
                String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                boolean active = this.selected.contains(id);
                boolean hover = mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18;
                // The selected highlight wins over the hover one, so hovering over a picked item
                // does not change its look.
                if (active) {
                    graphics.m_280509_(x - 1, y - 1, x + 18, y + 18, 0xaa28b8cf);
                } else if (hover) {
                    graphics.m_280509_(x - 1, y - 1, x + 18, y + 18, 0x66ffffff);
                }
                graphics.m_280480_(stack, x, y);
                if (hover) {
                    hovered = stack;
                }
            }
        }
        this.renderCrispWidgets(graphics, mouseX, mouseY, partialTick);
        if (!hovered.m_41619_()) {
            graphics.m_280153_(this.f_96547_, hovered, mouseX, mouseY);
        }
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        int visible = this.tabRows();
        graphics.m_280509_(this.tabLeft() - 4, this.gridTop() - 5, this.tabLeft() + TAB_WIDTH + 4,
                this.gridTop() + visible * CELL + 5, 0xd7192024);
        // Only the window of tabs from `tabScroll` to `tabScroll + tabRows()` is drawn; names are
        // cut to fit the tab width.
        for (int i = this.tabScroll; i < Math.min(this.tabs.size(), this.tabScroll + visible); ++i) {
            int y = this.gridTop() + (i - this.tabScroll) * CELL;
            boolean active = i == this.selectedTab;
            boolean hover = mouseX >= this.tabLeft() && mouseX <= this.tabLeft() + TAB_WIDTH
                    && mouseY >= y && mouseY <= y + 18;
            graphics.m_280509_(this.tabLeft(), y, this.tabLeft() + TAB_WIDTH, y + 18,
                    active ? 0xaa506a82 : hover ? 0x88607070 : 0x66303030);
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.tabs.get(i).name(), TAB_WIDTH - 6),
                    this.tabLeft() + 3, y + 5, 0xffffffff, false);
        }
        // The scrollbar appears only when some tabs do not fit.
        if (this.maxTabScroll() > 0) {
            int track = this.tabScrollbarTrack();
            int thumb = this.tabScrollbarThumb();
            int y = this.tabScrollbarThumbTop();
            graphics.m_280509_(this.tabLeft() + TAB_WIDTH + 2, this.gridTop(), this.tabLeft() + TAB_WIDTH + 3,
                    this.gridTop() + track, 0x66ffffff);
            graphics.m_280509_(this.tabLeft() + TAB_WIDTH + 1, y, this.tabLeft() + TAB_WIDTH + 4,
                    y + thumb, 0xaaffffff);
        }
    }

    private int tabAt(double x, double y) {
        if (x < this.tabLeft() || x > this.tabLeft() + TAB_WIDTH || y < this.gridTop() || y > this.gridBottom()) {
            return -1;
        }
        int index = this.tabScroll + ((int) y - this.gridTop()) / CELL;
        // The last check rejects the row just below the window. For example, y == gridBottom()
        // passes the bounds test but would give the index `tabScroll + tabRows()`.
        return index >= 0 && index < this.tabs.size() && index < this.tabScroll + this.tabRows() ? index : -1;
    }

    private int gridColumns() {
        // Example: a width of 400 gives (400-92-68)/20 = 12 columns, always clamped to 8..18.
        return Math.max(8, Math.min(18, (this.f_96543_ - TAB_WIDTH - 68) / CELL));
    }

    private int gridRows() {
        // Example: a height of 240 gives (240-58-40)/20 = 7 rows, always clamped to 6..10. The tab
        // column uses the same row count.
        return Math.max(6, Math.min(10, (this.f_96544_ - this.gridTop() - 40) / CELL));
    }

    private int tabRows() {
        return this.gridRows();
    }

    private int gridLeft() {
        // Centres the tab column and grid together as one block. Example: width 400 with 12
        // columns gives 200 - 346/2 + 106 = 133, which is above the minimum of 122.
        return Math.max(TAB_WIDTH + 30, this.f_96543_ / 2 - (this.gridColumns() * CELL + TAB_WIDTH + 14) / 2 + TAB_WIDTH + 14);
    }

    private int gridRight() {
        return this.gridLeft() + this.gridColumns() * CELL;
    }

    private int gridTop() {
        return 58;
    }

    private int gridBottom() {
        return this.gridTop() + this.gridRows() * CELL;
    }

    private int tabLeft() {
        return this.gridLeft() - TAB_WIDTH - 14;
    }

    private int maxGridScroll() {
        // Ceiling division for the row count. Example: 100 stacks in 12 columns make 9 rows; with
        // 7 visible rows the maximum scroll is 2.
        int rows = (this.shown.size() + this.gridColumns() - 1) / this.gridColumns();
        return Math.max(0, rows - this.gridRows());
    }

    private int maxTabScroll() {
        return Math.max(0, this.tabs.size() - this.tabRows());
    }

    private int tabScrollbarTrack() {
        return this.tabRows() * CELL - 4;
    }

    private int tabScrollbarThumb() {
        // The thumb length is in proportion to the visible share, with a floor of 16px. Example: 7
        // rows give a track of 136px; with 14 tabs the thumb is 136*7/14 = 68px.
        return Math.max(16, this.tabScrollbarTrack() * this.tabRows()
                / Math.max(this.tabRows(), this.tabs.size()));
    }

    private int tabScrollbarThumbTop() {
        // Example: track 136, thumb 68, maxTabScroll 7 and tabScroll 3 give 58 + 68*3/7 = 87. The
        // `Math.max(1, …)` guards against division by zero when nothing scrolls.
        return this.gridTop() + (this.tabScrollbarTrack() - this.tabScrollbarThumb())
                * this.tabScroll / Math.max(1, this.maxTabScroll());
    }

    private boolean tabScrollbarHit(double mouseX, double mouseY) {
        return this.maxTabScroll() > 0 && mouseX >= this.tabLeft() + TAB_WIDTH
                && mouseX <= this.tabLeft() + TAB_WIDTH + 7
                && mouseY >= this.gridTop() && mouseY <= this.gridTop() + this.tabScrollbarTrack();
    }

    private void setTabScrollbar(double mouseY) {
        // The thumb top is clamped so the thumb stays inside the track. It then maps back to a
        // whole tab offset: with cursor 120, grab offset 10, track 136 and thumb 68, top = 110 and
        // tabScroll = 52*7/68 = 5.
        int top = Mth.m_14045_((int) mouseY - this.tabScrollbarDragOffset, this.gridTop(),
                this.gridTop() + this.tabScrollbarTrack() - this.tabScrollbarThumb());
        this.tabScroll = Mth.m_14045_((top - this.gridTop()) * this.maxTabScroll()
                / Math.max(1, this.tabScrollbarTrack() - this.tabScrollbarThumb()), 0, this.maxTabScroll());
    }

    @Override
    public void m_7379_() {
        // Leaves without calling `confirmed`, so the changes are discarded just as with the cancel
        // button.
        this.f_96541_.m_91152_(this.parent);
    }

    /**
     * The tab name is stored as a resolved string, so it is fixed in the language active when the
     * tabs were built.
     */
    private record TabItems(String name, List<ItemStack> items) {}
}
