/*
 * Checks startup through the Phone helper: one test starts the MIDlet and expects its gameThread
 * alive, the other walks to the main menu and reads menu and settings fields; Phone.finish runs
 * after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void finish() {
        Phone.finish();
    }

    @Test
    public void midletShowsTheGameCanvasWithItsLoopRunning() {
        Phone.start();
        Thread loop = (Thread) Phone.get("gameThread");
        assertTrue(loop.isAlive());
    }

    @Test
    public void soundQuestionThenIntroThenMainMenu() {
        Phone.toMainMenu();
        int[] menus = (int[]) Phone.get("menuStack");
        // menuDepth indexes menuStack, so this reads the menu on top of the stack, which must be
        // menu 0.
        assertEquals(0, menus[(Integer) Phone.get("menuDepth")]);
        assertEquals(1, ((byte[]) Phone.get("settings"))[0]);
        assertTrue((Integer) Phone.get("itemCount") > 0);
    }
}
