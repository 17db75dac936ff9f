/*
 * Small screen that asks for a structure ID and adds it to the config data shared with the parent
 * config screen. Pressing Add normalizes the typed text and passes it to addStructure. On success
 * the parent is told the new ID and shown again; otherwise a status line explains the rejection
 * and this screen stays open. Cancel and closing both return to the parent without touching the
 * data.
 */
package dev.velsadex.structurecompat.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class AscAddStructureScreen extends Screen {
    private final AscConfigScreen parent;
    private final AscConfigData data;

    private EditBox idField;
    private Component status = Component.empty();

    AscAddStructureScreen(AscConfigScreen parent, AscConfigData data) {
        super(Component.translatable("asc.config.add.title"));
        this.parent = parent;
        this.data = data;
    }

    @Override
    protected void init() {
        // The field is capped at 420 px and keeps a 10 px margin on each side in narrow windows; a
        // 300 px window gives a width of 280 and an x of 10.
        int width = Math.min(420, this.width - 20);
        int x = (this.width - width) / 2;
        int y = this.height / 2 - 28;

        idField = new EditBox(font, x, y, width, 20, Component.translatable("asc.config.add.id"));
        idField.setTooltip(Tooltip.create(Component.translatable("asc.config.add.id.tooltip")));
        addRenderableWidget(idField);

        // The two buttons split the field width with a 4 px gap, so a 420 px field gives two 208
        // px buttons.
        int halfWidth = (width - 4) / 2;
        Button add = Button.builder(Component.translatable("asc.config.action.add"),
                        button -> add())
                .bounds(x, y + 32, halfWidth, 20).build();
        add.setTooltip(Tooltip.create(Component.translatable("asc.config.action.add.tooltip")));
        addRenderableWidget(add);

        Button cancel = Button.builder(Component.translatable("gui.cancel"),
                        button -> onClose())
                .bounds(x + halfWidth + 4, y + 32, halfWidth, 20).build();
        cancel.setTooltip(Tooltip.create(Component.translatable("asc.config.action.cancel.tooltip")));
        addRenderableWidget(cancel);

        setInitialFocus(idField);
    }

    @Override
    public void onClose() {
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

        graphics.drawCenteredString(font, title, width / 2, height / 2 - 58, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.translatable("asc.config.add.example"),
                width / 2, height / 2 - 43, 0xA0A0A0);
        // The status starts empty, so nothing is drawn here until an add attempt fails.
        if (!status.getString().isEmpty()) {
            graphics.drawCenteredString(font, status, width / 2, height / 2 + 32, 0xFFD36A);
        }
    }

    private void add() {
        // Normalized here as well, so the ID passed to structureAdded and shown in the EXISTS
        // message matches the key that addStructure stored or found.
        String id = idField.getValue().trim().toLowerCase(Locale.ROOT);
        AscConfigData.AddResult result = data.addStructure(id);
        switch (result) {
            case ADDED -> {
                parent.structureAdded(id);
                minecraft.setScreen(parent);
            }
            case INVALID -> status = Component.translatable("asc.config.status.invalid_id");
            case EXISTS -> status = Component.translatable("asc.config.status.exists", id);
        }
    }
}
