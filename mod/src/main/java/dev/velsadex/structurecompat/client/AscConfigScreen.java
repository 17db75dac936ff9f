/*
 * Provides an in-game settings screen that edits an AscConfigData model through three tabs: global
 * options, default profile options, and a structure list that opens a per-structure profile
 * editor. Every state change clears all widgets and re-creates them in rebuildContents from the
 * screen's fields and the data, so numbers typed into edit boxes must be written back through
 * commitVisibleEditors before any rebuild or they are lost. Boolean and choice options are buttons
 * that write to the data as soon as they are pressed. Numeric options are written only on commit,
 * which can fail and then blocks navigation. Changes reach data.save only through the Save and
 * Done buttons.
 */
package dev.velsadex.structurecompat.client;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AscConfigScreen extends Screen {
    private static final int PANEL_WIDTH = 560;
    private static final int ROW_HEIGHT = 24;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * Options of the global section in display order; the order decides which page and row each
     * option lands on. Targets are null here and are bound to a JsonObject by withTarget when a
     * row is built.
     */
    private static final List<FieldSpec> GLOBAL_FIELDS = List.of(
        bool("enabled"),
    integer("searchRadius"), integer("maxRelocationChunks"),
        integer("cacheRadius"), integer("maxAttempts"), integer("sampleStep"),
        integer("maxSampleColumns"), integer("validationStep"),
        integer("maxValidationColumns"), integer("verticalConnectionTolerance"),
        integer("maxAnchorsPerIsland"), integer("maxCacheEntries"),
        integer("maxColumnCacheEntries"), integer("maxColumnCacheMemoryMb"),
        choice("fallback", "skip", "vanilla"), bool("logDecisions"));

    /**
     * Option list shared by the defaults tab and by each structure's editor, so both show the same
     * rows; for each choice option the first value listed is the one shown when the key is absent.
     */
    private static final List<FieldSpec> PROFILE_FIELDS = List.of(
        bool("enabled"), decimal("chanceMultiplier"),
        choice("mode", "auto", "surface", "underground", "aquatic"),
        choice("undergroundPlacement", "auto", "relaxed", "contained", "mandatory"),
        choice("generationStrategy", "auto", "regenerate_at_target",
            "generate_then_translate"),
        bool("verticalSupports"), integer("minRadius"),
        integer("minDepth"), integer("minSurfaceArea"), decimal("minSolidPercent"),
        decimal("minStonePercent"), decimal("minFreeSpace"), integer("minWaterDepth"),
        decimal("minWaterCoverage"), decimal("minFootprintCoverage"),
        integer("maxSurfaceVariation"), choice("aquaticPlacement", "floor",
            "water_surface", "preserve"), integer("verticalOffset"),
        integer("horizontalMargin"), integer("verticalMargin"),
        decimal("sizeWeight"), decimal("distanceWeight"),
        decimal("thicknessWeight"), decimal("freeSpaceWeight"));

    private enum Kind { BOOLEAN, INTEGER, DECIMAL, CHOICE }
    private enum Section { GLOBAL, DEFAULTS, STRUCTURES }

    @FunctionalInterface
    private interface PageSetter { void set(int page); }

    /**
     * Being a record, a spec compares by all four components, so the same key bound to two
     * different target objects makes two distinct map keys in visibleEditors.
     */
    private record FieldSpec(String key, Kind kind, List<String> choices, JsonObject target) {
        FieldSpec withTarget(JsonObject object) {
            return new FieldSpec(key, kind, choices, object);
        }
    }
    /**
     * Caption drawn by render for rows whose widget carries no text of its own, such as edit boxes
     * and the search box.
     */
    private record FieldLabel(Component text, int x, int y) {}

    private final Screen parent;
    private AscConfigData data;
    private Section section = Section.GLOBAL;
    private int optionPage;
    private int structurePage;
    /**
     * Null when nothing is selected; the delete and edit buttons are then disabled, and
     * editSelected and deleteSelected return early.
     */
    private String selectedStructure;
    private String filter = "";
    /**
     * When true, rebuildContents shows the profile editor for selectedStructure instead of the
     * tabs.
     */
    private boolean structureEditor;
    /**
     * Arms the two-step delete; switching tabs, picking another entry or opening the editor
     * disarms it.
     */
    private boolean deleteConfirmation;
    private boolean rebuildQueued;
    private Component status = Component.empty();
    /**
     * Edit boxes on the current page, keyed by spec bound to its target; emptied on each rebuild,
     * so only the visible page can ever be committed.
     */
    private final Map<FieldSpec, EditBox> visibleEditors = new LinkedHashMap<>();
    private final List<FieldLabel> visibleLabels = new ArrayList<>();

    /**
     * A load failure does not stop the screen: it falls back to defaults and shows the error
     * message in the status line.
     */
    public AscConfigScreen(Screen parent) {
        super(Component.translatable("asc.config.title"));
        this.parent = parent;
        try {
            this.data = AscConfigData.load();
        } catch (IOException exception) {
            this.status = Component.translatable("asc.config.status.load_error", exception.getMessage());
            this.data = AscConfigData.defaults();
        }
    }

    @Override
    protected void init() {
        rebuildContents();
    }

    @Override
    public void tick() {
        // The flag is cleared only after the rebuild, because buildStructures reads it during that
        // rebuild to decide whether to focus the search box.
        if (rebuildQueued) {
            rebuildContents();
            rebuildQueued = false;
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent without committing edit boxes or saving.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        if (structureEditor && selectedStructure != null) {
            graphics.drawCenteredString(font, Component.literal(selectedStructure), width / 2, 27, 0xA0A0A0);
        }
        // Captions are drawn after super.render so they appear on top of the widgets.
        for (FieldLabel label : visibleLabels) {
            graphics.drawString(font, label.text, label.x, label.y, 0xFFFFFF);
        }
        if (!status.getString().isEmpty()) {
            // The status line at height - 52 sits between the action row at height - 104 and the
            // bottom bar at height - 28.
            graphics.drawCenteredString(font, status, width / 2, height - 52, 0xFFD36A);
        }
    }

    private void rebuildContents() {
        // Widget-only state, such as uncommitted edit-box text, does not survive this call.
        clearWidgets();
        visibleEditors.clear();
        visibleLabels.clear();
        // Caps the panel at 560 and keeps a 10-pixel margin on each side in narrow windows; a
        // width of 400 gives contentWidth 380 and left 10.
        int contentWidth = Math.min(PANEL_WIDTH, width - 20);
        int left = (width - contentWidth) / 2;
        if (structureEditor) {
            buildStructureEditor(left, contentWidth);
        } else {
            buildTabs(left, contentWidth);
            switch (section) {
                case GLOBAL -> buildOptionPage(data.section(AscConfigData.GLOBAL), GLOBAL_FIELDS, left, contentWidth, 56);
                case DEFAULTS -> buildOptionPage(data.section(AscConfigData.DEFAULTS), PROFILE_FIELDS, left, contentWidth, 56);
                case STRUCTURES -> buildStructures(left, contentWidth);
                default -> {
                }
            }
        }
        buildBottomBar(left, contentWidth);
    }

    private void buildTabs(int left, int totalWidth) {
        int gap = 4;
        // Three equal tabs with two 4-pixel gaps; at a width of 560 each tab is (560 - 8) / 3 =
        // 184 wide, placed at left, left + 188 and left + 376.
        int tabWidth = (totalWidth - gap * 2) / 3;
        addTab(left, tabWidth, Section.GLOBAL, "asc.config.section.global");
        addTab(left + tabWidth + gap, tabWidth, Section.DEFAULTS, "asc.config.section.defaults");
        addTab(left + (tabWidth + gap) * 2, tabWidth, Section.STRUCTURES, "asc.config.section.structures");
    }

    private void addTab(int x, int w, Section target, String labelKey) {
        Button tab = button(Component.translatable(labelKey), x, 32, w, BUTTON_HEIGHT, button -> {
            // Clicking the current tab does nothing; switching first commits numbers and stays on
            // the current tab if any are invalid.
            if (section == target) {
                return;
            }
            if (!commitVisibleEditors()) {
                return;
            }
            section = target;
            optionPage = 0;
            deleteConfirmation = false;
            status = Component.empty();
            rebuildContents();
        }, labelKey + ".tooltip");
        // Disabling the active tab also marks it as selected.
        tab.active = section != target;
    }

    private void buildOptionPage(JsonObject object, List<FieldSpec> fields, int left, int width, int top) {
        int rows = visibleRows(top);
        // Ceiling division with at least one page. For example, 24 profile fields at 5 rows per
        // page give 5 pages.
        int pages = Math.max(1, (fields.size() + rows - 1) / rows);
        // Clamps the stored page, because a shorter window may now give fewer pages than when the
        // page was chosen.
        optionPage = Math.max(0, Math.min(optionPage, pages - 1));
        int start = optionPage * rows;
        int end = Math.min(fields.size(), start + rows);
        for (int index = start; index < end; index++) {
            addField(object, fields.get(index), left, width, top + (index - start) * ROW_HEIGHT);
        }
        // Commits before turning the page, since the rebuild destroys the old page's edit boxes.
        addPager(left, width, pages, optionPage, target -> {
            if (!commitVisibleEditors()) {
                return;
            }
            optionPage = target;
            rebuildContents();
        });
    }

    private void buildStructures(int left, int width) {
        int top = 56;
        int labelWidth = 95;
        EditBox search = new EditBox(font, left + labelWidth, top, width - labelWidth, BUTTON_HEIGHT,
            Component.translatable("asc.config.structures.filter"));
        search.setValue(filter);
        // Typing resets to the first page, because the filtered list can be shorter than the old
        // page offset.
        search.setResponder(value -> {
            filter = value;
            structurePage = 0;
            // The list is rebuilt on the next tick, not from inside the responder.
            rebuildQueued = true;
        });
        search.setTooltip(Tooltip.create(Component.translatable("asc.config.structures.filter.tooltip")));
        addRenderableWidget(search);
        // A rebuild queued by typing in the filter gives the new box the focus, so typing goes on.
        if (rebuildQueued) {
            setInitialFocus(search);
        }
        visibleLabels.add(new FieldLabel(Component.translatable("asc.config.structures.filter"), left, top + 6));

        // The list is fetched again on every rebuild, so adds and deletes show up without extra
        // bookkeeping.
        List<String> structures = data.structureIds(filter);
        int listTop = top + 28;
        int actionTop = actionsY();
        // Rows fit between the list top and the pager with 8 pixels spare; at a window height of
        // 480 that is (352 - 84 - 8) / 24 = 10 rows.
        int rowsPerPage = Math.max(1, (pagerY() - listTop - 8) / ROW_HEIGHT);
        int pages = Math.max(1, (structures.size() + rowsPerPage - 1) / rowsPerPage);
        structurePage = Math.max(0, Math.min(structurePage, pages - 1));
        int start = structurePage * rowsPerPage;
        int end = Math.min(structures.size(), start + rowsPerPage);
        for (int index = start; index < end; index++) {
            String id = structures.get(index);
            MutableComponent label = Component.literal(id);
            if (id.equals(selectedStructure)) {
                label = Component.literal("▶ ").append(label);
            }
            Button entry = button(label, left, listTop + (index - start) * ROW_HEIGHT, width, BUTTON_HEIGHT,
                button -> {
                    selectedStructure = id;
                    deleteConfirmation = false;
                    status = Component.empty();
                    rebuildContents();
                }, "asc.config.structures.entry.tooltip");
            // The selected entry is disabled and prefixed with a marker, so clicking it again
            // cannot trigger a redundant rebuild.
            entry.active = !id.equals(selectedStructure);
        }

        int buttonGap = 4;
        int buttonWidth = (width - buttonGap * 2) / 3;
        button(Component.translatable("asc.config.action.add"), left, actionTop, buttonWidth, BUTTON_HEIGHT,
            button -> minecraft.setScreen(new AscAddStructureScreen(this, data)), "asc.config.action.add.tooltip");
        // The label changes once deleteConfirmation is armed, so the second press is visibly a
        // confirmation.
        Button delete = button(Component.translatable(deleteConfirmation
                ? "asc.config.action.delete_confirm" : "asc.config.action.delete"),
            left + buttonWidth + buttonGap, actionTop, buttonWidth, BUTTON_HEIGHT,
            button -> deleteSelected(), "asc.config.action.delete.tooltip");
        delete.active = selectedStructure != null;
        Button edit = button(Component.translatable("asc.config.action.edit"),
            left + (buttonWidth + buttonGap) * 2, actionTop, buttonWidth, BUTTON_HEIGHT,
            button -> editSelected(), "asc.config.action.edit.tooltip");
        edit.active = selectedStructure != null;
        // Unlike the option pager, this one commits nothing, because the structure list builds no
        // numeric edit boxes.
        addPager(left, width, pages, structurePage, page -> {
            structurePage = page;
            rebuildContents();
        });
    }

    private void buildStructureEditor(int left, int width) {
        button(Component.translatable("asc.config.action.back"), left, 32, 92, BUTTON_HEIGHT,
            button -> {
                if (!commitVisibleEditors()) {
                    return;
                }
                structureEditor = false;
                optionPage = 0;
                rebuildContents();
            }, "asc.config.action.back.tooltip");
        // Edits the selected structure's own object with the profile fields, starting below the
        // back button.
        buildOptionPage(data.structure(selectedStructure), PROFILE_FIELDS, left, width, 56);
    }

    private void addField(JsonObject object, FieldSpec spec, int left, int width, int top) {
        // Edit boxes start after a label column of half the width, capped at 250; at a width of
        // 560 the box starts at left + 250 and is 310 wide.
        int labelWidth = Math.min(250, width / 2);
        Component label = Component.translatable("asc.config.option." + spec.key);
        String tooltip = "asc.config.option." + spec.key + ".tooltip";
        if (spec.kind == Kind.BOOLEAN) {
            boolean value = data.booleanValue(object, spec.key, false);
            button(label.copy().append(": ").append(valueComponent(Boolean.toString(value))),
                left, top, width, BUTTON_HEIGHT, button -> {
                    // Commits pending numbers first, because the rebuild below would otherwise
                    // drop them.
                    if (!commitVisibleEditors()) {
                        return;
                    }
                    // Reads the value from data again on click instead of using the captured one,
                    // so the toggle follows any change made since the row was built.
                    data.setBoolean(object, spec.key, !data.booleanValue(object, spec.key, false));
                    rebuildContents();
                }, tooltip);
            return;
        }
        if (spec.kind == Kind.CHOICE) {
            String value = data.textValue(object, spec.key, spec.choices.get(0));
            button(label.copy().append(": ").append(valueComponent(value)), left, top, width, BUTTON_HEIGHT,
                button -> {
                    if (!commitVisibleEditors()) {
                        return;
                    }
                    String current = data.textValue(object, spec.key, spec.choices.get(0));
                    // Steps to the next choice and wraps; for the choices auto, surface,
                    // underground and aquatic, "aquatic" (index 3) gives (3 + 1) % 4 = 0, back to
                    // auto. A stored value not in the list has index -1, which becomes 0, so the
                    // click selects the second choice.
                    int next = (Math.max(spec.choices.indexOf(current), 0) + 1) % spec.choices.size();
                    data.setString(object, spec.key, spec.choices.get(next));
                    rebuildContents();
                }, tooltip);
            return;
        }
        EditBox editor = new EditBox(font, left + labelWidth, top, width - labelWidth, BUTTON_HEIGHT, label);
        // A missing key shows "0" in the box.
        editor.setValue(data.textValue(object, spec.key, "0"));
        editor.setTooltip(Tooltip.create(Component.translatable(tooltip)));
        addRenderableWidget(editor);
        // Binds the spec to this row's object so the commit knows where to write the text.
        visibleEditors.put(spec.withTarget(object), editor);
        // The caption is offset by 6 pixels to line up with the middle of the 20-pixel box.
        visibleLabels.add(new FieldLabel(label, left, top + 6));
    }

    private void addPager(int left, int width, int pages, int page, PageSetter setter) {
        // A single page gets no pager at all.
        if (pages <= 1) {
            return;
        }
        int y = pagerY();
        Button previous = button(Component.literal("<"), left, y, 40, BUTTON_HEIGHT,
            button -> setter.set(page - 1), "asc.config.pager.previous.tooltip");
        previous.active = page > 0;
        Button next = button(Component.literal(">"), left + width - 40, y, 40, BUTTON_HEIGHT,
            button -> setter.set(page + 1), "asc.config.pager.next.tooltip");
        next.active = page + 1 < pages;
        // A disabled button serves as a page counter that cannot be pressed.
        Button indicator = button(Component.translatable("asc.config.pager", page + 1, pages),
            left + 44, y, width - 88, BUTTON_HEIGHT, button -> {}, "asc.config.pager.tooltip");
        indicator.active = false;
    }

    private void buildBottomBar(int left, int width) {
        int y = bottomBarY();
        int gap = 4;
        // The restore button takes a third of the width, at least 150, and Save and Done split the
        // rest; at a width of 560 that is 186, then (560 - 186 - 8) / 2 = 183 each.
        int restoreWidth = Math.max(150, width / 3);
        int remaining = width - restoreWidth - gap * 2;
        int saveWidth = remaining / 2;
        button(Component.translatable("asc.config.action.restore"), left, y, restoreWidth, BUTTON_HEIGHT,
            button -> restoreDefaults(), "asc.config.action.restore.tooltip");
        button(Component.translatable("asc.config.action.save"), left + restoreWidth + gap, y, saveWidth, BUTTON_HEIGHT,
            button -> save(false), "asc.config.action.save.tooltip");
        button(Component.translatable("gui.done"), left + restoreWidth + gap + saveWidth + gap, y,
            remaining - saveWidth, BUTTON_HEIGHT, button -> save(true), "asc.config.action.done.tooltip");
    }

    private Button button(Component label, int x, int y, int w, int h, Button.OnPress action, String tooltipKey) {
        Button button = Button.builder(label, action).bounds(x, y, w, h).build();
        button.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        // Returns the registered widget so callers can still set its active flag.
        return addRenderableWidget(button);
    }

    private void editSelected() {
        if (selectedStructure == null) {
            return;
        }
        structureEditor = true;
        optionPage = 0;
        deleteConfirmation = false;
        status = Component.empty();
        rebuildContents();
    }

    private void deleteSelected() {
        if (selectedStructure == null) {
            return;
        }
        // The first press only arms the confirmation and rebuilds so the delete button shows its
        // confirm label.
        if (!deleteConfirmation) {
            deleteConfirmation = true;
            status = Component.translatable("asc.config.status.delete_confirm", selectedStructure);
            rebuildContents();
            return;
        }
        // Keeps the id before clearing the selection so the status line can still name it.
        String removed = selectedStructure;
        data.deleteStructure(removed);
        selectedStructure = null;
        deleteConfirmation = false;
        status = Component.translatable("asc.config.status.deleted", removed);
        rebuildContents();
    }

    private void restoreDefaults() {
        try {
            // Typed but uncommitted numbers are discarded, because nothing is committed first. If
            // this throws, the screen state and widgets stay as they were.
            data.restoreDefaults();
            selectedStructure = null;
            optionPage = 0;
            structurePage = 0;
            structureEditor = false;
            deleteConfirmation = false;
            status = Component.translatable("asc.config.status.restored");
            rebuildContents();
        } catch (IOException exception) {
            status = Component.translatable("asc.config.status.restore_error", exception.getMessage());
        }
    }

    private void save(boolean closeAfterSave) {
        // An invalid number blocks saving, so the data is never saved with a box that failed to
        // parse.
        if (!commitVisibleEditors()) {
            status = Component.translatable("asc.config.status.invalid_number");
            return;
        }
        try {
            data.save();
            status = Component.translatable("asc.config.status.saved");
            if (closeAfterSave) {
                // Closes only after a successful save; on an error the screen stays open and shows
                // the message.
                minecraft.setScreen(parent);
            }
        } catch (IOException exception) {
            status = Component.translatable("asc.config.status.save_error", exception.getMessage());
        }
    }

    private boolean commitVisibleEditors() {
        boolean valid = true;
        // Loops over a copy of the entries; entries whose spec has a null target are skipped.
        for (Map.Entry<FieldSpec, EditBox> entry : new ArrayList<>(visibleEditors.entrySet())) {
            FieldSpec spec = entry.getKey();
            if (spec.target == null) {
                continue;
            }
            // The &= operator still calls setNumber for every field after a failure, so all other
            // valid numbers are still written, while a single false result makes the whole commit
            // fail. The last argument is true only for INTEGER fields.
            valid &= data.setNumber(spec.target, spec.key, entry.getValue().getValue(), spec.kind == Kind.INTEGER);
        }
        if (!valid) {
            status = Component.translatable("asc.config.status.invalid_number");
        }
        return valid;
    }

    private int visibleRows(int top) {
        // Rows fit between the top and the pager with 8 pixels spare, and there is at least one;
        // at a height of 240, (112 - 56 - 8) / 24 gives 2 rows.
        return Math.max(1, (pagerY() - top - 8) / ROW_HEIGHT);
    }

    private int pagerY() {
        // The pager, action row and bottom bar are measured up from the window bottom, so the
        // content area grows with the window.
        return height - 128;
    }

    private int actionsY() {
        return height - 104;
    }

    private int bottomBarY() {
        return height - 28;
    }

    private static Component valueComponent(String rawValue) {
        // Each raw value maps to its own translation key, for example "true" to
        // asc.config.value.true.
        return Component.translatable("asc.config.value." + rawValue);
    }

    /**
     * Only sets state and does not rebuild widgets; the filter is cleared so the new entry is not
     * hidden by an old search.
     */
    void structureAdded(String id) {
        selectedStructure = id;
        deleteConfirmation = false;
        filter = "";
        structurePage = 0;
        status = Component.translatable("asc.config.status.added", id);
    }

    /**
     * The factories build unbound specs with a null target; choice keeps its values in the given
     * order.
     */
    private static FieldSpec bool(String key) {
        return new FieldSpec(key, Kind.BOOLEAN, List.of(), null);
    }

    private static FieldSpec integer(String key) {
        return new FieldSpec(key, Kind.INTEGER, List.of(), null);
    }

    private static FieldSpec decimal(String key) {
        return new FieldSpec(key, Kind.DECIMAL, List.of(), null);
    }

    private static FieldSpec choice(String key, String... choices) {
        return new FieldSpec(key, Kind.CHOICE, List.of(choices), null);
    }
}
