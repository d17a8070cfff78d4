/*
 * Checks the main menu's navigation, the exit dialog, saved options, help scrolling and the
 * platform request, each from a fresh start through Phone.toMainMenu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
    @After
    public void finish() {
        Phone.finish();
    }


    /**
     * Counts rows from the current selection, so it reaches row `row` only when the selection is
     * at the top, as on a fresh menu.
     */
    private static void select(int row) {
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void upDownSelectAndBackMoveThroughTheMenus() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(1, Phone.get("selectedRow"));
        // UP from row 0 wraps to the last row, and the DOWN after it wraps back to row 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals((Integer) Phone.get("itemCount") - 1, Phone.get("selectedRow"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.menu());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        // RIGHT_SOFT leads back one menu, and on the main menu asks to exit.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.get("dialogOpen"));
        assertEquals("Exit?", Phone.get("dialogText"));
    }

    @Test
    public void exitAsksFirstThenNoStaysAndYesEndsTheMidlet() {
        Phone.toMainMenu();
        select(6);
        assertTrue((Boolean) Phone.get("dialogOpen"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get("dialogOpen"));
        assertTrue(((Thread) Phone.get("gameThread")).isAlive());
        Thread loop = (Thread) Phone.get("gameThread");
        // The selection stays on the Exit row after No, so the first select reopens the dialog and
        // the second answers yes.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game loop to end", () -> !loop.isAlive());
        assertFalse(Phone.running());
    }

    @Test
    public void optionsAreSavedAndInForceAfterARestart() {
        Phone.toMainMenu();
        select(3);
        Phone.press(Phone.FIRE);
        assertEquals(0, ((byte[]) Phone.get("settings"))[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        select(1);
        assertArrayEquals(new byte[] {1, 0, 8}, java.util.Arrays.copyOf(Phone.record("ropt"), 3));
        // stop() keeps the record stores, unlike finish(), so the restarted MIDlet reads the saved
        // options.
        Phone.stop();
        Phone.toMainMenu();
        assertArrayEquals(new byte[] {1, 0, 8}, java.util.Arrays.copyOf((byte[]) Phone.get("settings"), 3));
    }

    @Test
    public void helpScrollsAndGoesBack() {
        Phone.toMainMenu();
        select(4);
        assertEquals(1, Phone.get("menuType"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(1, Phone.get("textScroll"));
        Phone.press(Phone.UP);
        // Unlike the menu rows, the help text does not wrap: the second UP at 0 stays at 0.
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("textScroll"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void moreGamesAsksThePlatformForTheDescriptorsAddress() {
        List<String> requests = new ArrayList<String>();
        // MicroEmulator reports the platform request as a message, whose text the listener
        // collects.
        Message.addListener((level, title, text, error) -> requests.add(text));
        Phone.toMainMenu();
        select(2);
        Phone.waitFor("the platform request", () -> requests.stream().anyMatch(
                t -> t != null && t.endsWith("http://localhost:8000/more-games.html")));
        // The request leaves the game loop running.
        assertTrue(((Thread) Phone.get("gameThread")).isAlive());
    }
}
