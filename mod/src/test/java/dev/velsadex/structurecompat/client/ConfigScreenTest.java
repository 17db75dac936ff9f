/*
 * Drives the config screen of the stubbed client the way a player would. open gets the screen from
 * the config screen factory that AscClient registers on a mod container, and press and edit find
 * widgets by their exact label. draw renders the screen into a recording GuiGraphics and returns
 * every string it drew; buttons draw as "[label]" and edit boxes as "<value>", which is what the
 * assertions match. The config file is deleted before each test, so each starts from the defaults;
 * saving writes it back, and VelsadexConfig is then read to check the result.
 */
package dev.velsadex.structurecompat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velsadex.structurecompat.config.StructureProfile;
import dev.velsadex.structurecompat.config.VelsadexConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigScreenTest {
    /**
     * The file every test reads, writes or expects to be absent.
     */
    private static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("velsadex_structure_compat.json");

    /**
     * 854 by 480 is the size handed to every screen's init.
     */
    private final Minecraft minecraft = new Minecraft(854, 480);
    /**
     * Stands for the mod list, the parent the config screen returns to on Done.
     */
    private final Screen modList = new Screen(Component.literal("Mods")) {
    };

    @BeforeEach
    void noConfigFile() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    @Test
    void theModListOpensTheScreenWithTheTemplateOrTheLoadError() throws IOException {
        List<String> drawn = draw(open());
        assertTrue(drawn.containsAll(List.of("Structure Compatibility Settings", "[Global]", "[Defaults]", "[Structures]",
                "[Enabled: On]", "Search radius", "<128>", "Max relocation chunks", "<8>", "[Page 1 of 2]")), drawn.toString());
        assertTrue(drawn.stream().noneMatch(text -> text.contains("asc.")), drawn.toString());

        // A JSON array root cannot be read as the config, so the screen is expected to report the
        // error and still show the default values.
        Files.writeString(CONFIG, "[]");
        drawn = draw(open());
        assertTrue(drawn.contains("Could not read the config file (The ASC config root is not a JSON object); showing the defaults"));
        assertTrue(drawn.contains("<128>"));
    }

    @Test
    void optionsToggleCycleAndRefuseInvalidNumbers() {
        Screen screen = open();
        // Each press must name the label its button shows at that moment. widget looks the button
        // up again every time, since in these stubs a changed label means a new widget (message is
        // final). Fallback cycles Skip, Vanilla, Skip, so two presses end where they began.
        press(screen, "Enabled: On");
        press(screen, ">");
        press(screen, "Fallback: Skip");
        press(screen, "Fallback: Vanilla");
        assertTrue(draw(screen).containsAll(List.of("[Fallback: Skip]", "[Page 2 of 2]")));
        press(screen, "<");
        assertTrue(draw(screen).contains("[Enabled: Off]"));

        // The bad text survives switching tabs and pages; Save is expected to refuse it, jump back
        // to page 1 where the field is, and write no file.
        edit(screen, "Search radius").setValue("many");
        press(screen, "Defaults");
        press(screen, ">");
        press(screen, "Save");
        assertTrue(draw(screen).containsAll(List.of("[Page 1 of 2]", "<many>", "A number is not valid")));
        assertFalse(Files.exists(CONFIG));

        edit(screen, "Search radius").setValue("200");
        press(screen, "Defaults");
        // Mode cycles Auto, Surface, Underground, Aquatic and back, so four presses return to
        // Auto.
        for (String mode : List.of("Auto", "Surface", "Underground", "Aquatic")) {
            press(screen, "Mode: " + mode);
        }
        assertTrue(draw(screen).contains("[Mode: Auto]"));
        // Unsaved edits are kept when switching tabs.
        press(screen, "Global");
        assertTrue(draw(screen).contains("<200>"));
    }

    @Test
    void structuresAreFilteredAddedDeletedAndEdited() throws IOException {
        JsonObject config = template();
        // Twelve extra ids on top of the template push the structure list onto a second page.
        for (int i = 10; i < 22; i++) {
            config.add("test:tower_" + i, new JsonObject());
        }
        Files.writeString(CONFIG, config.toString());
        Screen screen = open();
        press(screen, "Structures");
        assertTrue(draw(screen).containsAll(List.of("[minecraft:ancient_city]", "[Page 1 of 2]")));
        edit(screen, "Filter").setValue("tower_2");
        // Typing alone does not refilter; the list changes only on the next tick, and the filter
        // box keeps focus through it.
        assertTrue(draw(screen).contains("[minecraft:ancient_city]"));
        screen.tick();
        assertSame(edit(screen, "Filter"), screen.getFocused());
        // Only tower_20 and tower_21 contain "tower_2", and they fit on one page, so no page label
        // is drawn.
        assertEquals(List.of("[test:tower_20]", "[test:tower_21]"), draw(screen).stream().filter(text -> text.startsWith("[test:")).toList());
        assertFalse(draw(screen).contains("[Page 1 of 2]"));
        edit(screen, "Filter").setValue("");
        screen.tick();
        press(screen, ">");
        assertTrue(draw(screen).containsAll(List.of("[test:tower_21]", "[Page 2 of 2]")));

        // Delete and Edit stay inactive until a structure is selected; the selected row is drawn
        // with a ▶ mark.
        assertFalse(widget(screen, "Delete").active || widget(screen, "Edit").active);
        press(screen, "test:tower_21");
        assertTrue(widget(screen, "Delete").active && widget(screen, "Edit").active);
        assertTrue(draw(screen).contains("[▶ test:tower_21]"));

        // A single Delete press only asks for confirmation, so tower_21 is not removed.
        press(screen, "Delete");
        press(screen, "Add");
        Screen add = assertInstanceOf(AscAddStructureScreen.class, minecraft.screen);
        // Ids are checked before adding: a malformed id and one already listed are refused with a
        // message, while test:Bridge is accepted as test:bridge, which returns to the list screen
        // with that row selected.
        edit(add, "Structure id").setValue("Not an id!");
        press(add, "Add");
        assertTrue(draw(add).contains("That is not a valid structure id"));
        edit(add, "Structure id").setValue("test:tower_10");
        press(add, "Add");
        assertTrue(draw(add).contains("test:tower_10 is already in the list"));
        edit(add, "Structure id").setValue("test:Bridge");
        press(add, "Add");
        assertSame(screen, minecraft.screen);
        assertTrue(draw(screen).containsAll(List.of("[▶ test:bridge]", "Added test:bridge")), draw(screen).toString());

        press(screen, "Delete");
        assertTrue(draw(screen).containsAll(List.of("Press again to delete test:bridge", "[▶ test:bridge]", "[Confirm delete]")));
        // Only the second press, on the relabelled button, removes the entry.
        press(screen, "Confirm delete");
        assertTrue(draw(screen).contains("Deleted test:bridge"));
        assertTrue(draw(screen).stream().noneMatch(text -> text.contains("test:bridge]")));

        ResourceLocation mineshaft = ResourceLocation.parse("minecraft:mineshaft");
        // Loaded from the file written at the start of this test, so before is the saved mineshaft
        // profile.
        VelsadexConfig.load();
        StructureProfile before = VelsadexConfig.profile(mineshaft);
        press(screen, "minecraft:mineshaft");
        // The edit view shows the selected profile's values; Back returns with the same row still
        // selected, and saving with no change is expected to leave the profile as loaded.
        press(screen, "Edit");
        assertTrue(draw(screen).containsAll(List.of("minecraft:mineshaft", "[Enabled: On]", "<1.0>", "[Mode: Underground]",
                "[Underground placement: Relaxed]")));
        press(screen, "Back");
        assertTrue(draw(screen).contains("[▶ minecraft:mineshaft]"));
        press(screen, "Save");
        assertEquals(before, VelsadexConfig.profile(mineshaft));
        assertTrue(before.enabled() && before.chanceMultiplier() == 1.0);
    }

    @Test
    void restoreSaveAndDone() throws IOException {
        Screen screen = open();
        press(screen, "Structures");
        press(screen, "Add");
        edit(minecraft.screen, "Structure id").setValue("test:bridge");
        press(minecraft.screen, "Add");
        // Restore defaults drops the added bridge from the screen but writes nothing until Save.
        press(screen, "Restore defaults");
        assertTrue(draw(screen).contains("Defaults restored; save to keep them"));
        assertTrue(draw(screen).stream().noneMatch(text -> text.contains("test:bridge")));

        press(screen, "Global");
        edit(screen, "Search radius").setValue("300");
        // Save is expected to apply the radius to VelsadexConfig at once and write a file without
        // the dropped bridge.
        press(screen, "Save");
        assertTrue(draw(screen).contains("Saved"));
        assertEquals(300, VelsadexConfig.global().searchRadius());
        assertFalse(JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject().has("test:bridge"));

        press(screen, "Defaults");
        edit(screen, "Min radius").setValue("22");
        // Done is expected to save the pending min radius as well as return to the mod list.
        press(screen, "Done");
        assertSame(modList, minecraft.screen);
        assertEquals(22, VelsadexConfig.profile(ResourceLocation.parse("minecraft:village_plains")).minRadius());
    }

    /**
     * AscClient registers the factory on the container. The mod list is set first so that it is
     * the parent handed to the factory, and the new screen is returned after setScreen has run its
     * init.
     */
    private Screen open() {
        ModContainer container = new ModContainer();
        new AscClient(container);
        minecraft.setScreen(modList);
        minecraft.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, modList));
        return minecraft.screen;
    }

    /**
     * Reads the default config bundled as a test resource, the base that extra ids are added to.
     */
    private static JsonObject template() throws IOException {
        try (var input = ConfigScreenTest.class.getResourceAsStream("/default-config/velsadex_structure_compat.json")) {
            return JsonParser.parseString(new String(input.readAllBytes())).getAsJsonObject();
        }
    }

    /**
     * A fresh GuiGraphics per call, so the list holds only this render's strings, in draw order.
     */
    private static List<String> draw(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0.0F);
        return graphics.drawn;
    }

    /**
     * Casts every child to AbstractWidget and returns the first whose label matches exactly; a
     * missing label fails the test with that label as the message.
     */
    private static AbstractWidget widget(Screen screen, String label) {
        return screen.children().stream().map(AbstractWidget.class::cast)
                .filter(widget -> widget.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError(label));
    }

    /**
     * Goes through Button.onPress, which in the stub does nothing while the button is inactive.
     */
    private static void press(Screen screen, String label) {
        ((Button) widget(screen, label)).onPress();
    }

    private static EditBox edit(Screen screen, String label) {
        return (EditBox) widget(screen, label);
    }
}
