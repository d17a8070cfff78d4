/*
 * Drives the ways to play beyond the menus: a championship whose player names are kept and which a
 * quit leaves to Continue, a pause in a practice run that stops the clock, and a whole one-player
 * championship whose total points must rise as it goes on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ModesTest {
    @After
    public void finish() {
        Phone.finish();
    }


    private static String name(int competitor) {
        return (String) Phone.field(((Object[]) Phone.get("competitors"))[competitor], "playerName");
    }

    @Test
    public void championshipNamesAreRememberedAndAQuitChampionshipIsContinued() {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(15, Phone.menu());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.get("playerCount"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Multi-tap entry: one press of 2, then RIGHT and two more presses of 2, make "ab", the
        // first player's name.
        Phone.press('2');
        Phone.press(Phone.RIGHT);
        Phone.press('2');
        Phone.press('2');
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first event", () -> (Byte) Phone.get("stageState") == 1);
        assertEquals("ab", name(0));
        assertEquals("playman2", name(1));
        Phone.pressUntil(Phone.RIGHT_SOFT, "the pause menu", () -> !(Boolean) Phone.get("interactMode"));
        assertEquals(2, Phone.menu());
        // The pause menu's row three DOWN presses away quits and the second select confirms; the
        // save is kept for Continue.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> !(Boolean) Phone.get("resumeGame"));
        assertNotNull(Phone.record("pwgcontinue"));
        // stop() leaves the stores, so the next start finds the save.
        Phone.stop();

        Phone.toMainMenu();
        assertEquals(0, ((short[]) Phone.get("dataTable"))[260]);
        // With a save the top row is Continue, which resumes the quit event, the one eventSchedule
        // holds as 1 at stageIndex.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the saved event", () -> (Byte) Phone.get("stageState") == 1);
        assertTrue((Boolean) Phone.get("continuing"));
        assertEquals(1, ((byte[]) Phone.get("eventSchedule"))[(Byte) Phone.get("stageIndex")]);
        assertEquals("ab", name(0));
        Phone.pressUntil(Phone.RIGHT_SOFT, "the pause menu", () -> !(Boolean) Phone.get("interactMode"));
        // UP wraps to the same Quit row that three DOWN presses reach.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> !(Boolean) Phone.get("resumeGame"));
        // Play is one row down with the save present, and its championship setup still holds two
        // players and the name "ab".
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.get("playerCount"));
        assertEquals("ab", ((String[]) Phone.get("playerNames"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        // Practice is two rows below, and its first event runs under the default name, not the
        // championship's.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the practice event", () -> (Byte) Phone.get("stageState") == 1);
        assertEquals("playman1", name(0));
    }

    @Test
    public void pauseStopsTheClockAndResumeGoesOn() {
        Phone.toMainMenu();
        Phone.toEvent(2, 1);
        Phone.pressUntil(Phone.FIRE, "the run", () -> (Byte) Phone.get("stageState") == 4);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.menu());
        assertFalse((Boolean) Phone.get("interactMode"));
        // gameTime holds still for a second in the pause menu, then grows again once select
        // resumes the same stage.
        int clock = (Integer) Phone.get("gameTime");
        Phone.pause(1000);
        assertEquals(clock, Phone.get("gameTime"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the run again", () -> (Boolean) Phone.get("interactMode"));
        assertEquals((byte) 4, Phone.get("stageState"));
        Phone.waitFor("the clock to go on", () -> (Integer) Phone.get("gameTime") > clock);
    }

    @Test
    public void onePlayerChampionshipRunsTheFourEventsAndAddsUpThePoints() {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first event", () -> Phone.num("stageState") == 1);
        java.util.List<Integer> totals = new java.util.ArrayList<Integer>();
        // Each pass plays the stage on screen, then presses select every 300 ms to move on, until
        // the final standings at gamePhase 8.
        while (Phone.num("gamePhase") != 8) {
            int total = (Integer) Phone.field(((Object[]) Phone.get("competitors"))[0], "totalPoints");
            // stageState 8 stays on screen over several passes, so a total is kept only the first
            // time it appears.
            if (Phone.num("stageState") == 8 && !totals.contains(total)) {
                totals.add(total);
            }
            // the biathlon and the slalom are skied with their keys, for points
            int event = ((byte[]) Phone.get("eventSchedule"))[Phone.num("stageIndex")];
            while (event == 1 && Phone.num("stageState") == 4 && Phone.num("runPhase") < 7) {
                BiathlonTest.ski(true);
                if (Phone.num("runPhase") != 7) {
                    BiathlonTest.shoot(0);
                }
            }
            if (event == 2 && Phone.num("stageState") == 4 && Phone.num("runPhase") == 2) {
                SlalomTest.steerThroughTheGates();
            }
            Phone.press(Phone.FIRE);
            Phone.pause(300);
        }
        assertEquals(totals.toString(), 3, totals.size());
        assertTrue(totals.toString(), totals.get(0) > 0 && totals.get(1) > totals.get(0) && totals.get(2) > totals.get(1));
        Phone.pressUntil(Phone.FIRE, "the main menu", () -> !(Boolean) Phone.get("resumeGame"));
        // The finished championship removes the save.
        assertEquals(null, Phone.record("pwgcontinue"));
        assertEquals(2, ((short[]) Phone.get("dataTable"))[260]);
    }
}
