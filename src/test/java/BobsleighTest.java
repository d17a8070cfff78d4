import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Bobsleigh (event 4) in practice mode, played through the MIDlet with keys. */
public class BobsleighTest {
    @After
    public void finish() {
        Phone.finish();
    }

    /**
     * This is like waitFor, but with its own limit: a ride may take up to 90 s, beyond waitFor's
     * 60 s. It polls every 50 ms.
     */
    private static void until(int stageState, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (((Number) Phone.get("stageState")).intValue() != stageState) {
            assertTrue("stageState " + stageState + " not reached", System.currentTimeMillis() < end);
            Phone.pause(50);
        }
    }

    private static Object entry(String field) {
        return Phone.field(((Object[]) Phone.get("competitors"))[Phone.num("currentCompetitor")], field);
    }

    /** From the player prompt: start, hold the key (0: none) for the given time, ride to the result screen. */
    private static int ride(int key, long millis) throws Exception {
        Phone.press(Phone.FIRE);
        until(4, 5000);
        if (key != 0) {
            // Key down and key up are sent apart here, so the key stays held for `millis`.
            // Phone.press releases it at once.
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            Phone.pause(millis);
            display.keyReleased(key);
        }
        until(11, 90000);
        // The time is stored as a negative score in ms.
        int time = -(Integer) entry("eventScore");
        // as the game writes it: "ss.hh" below a minute, "m:ss.hh" from a minute on
        String shown = (time >= 60000 ? time / 60000 + ":" : "") + String.format("%02d.%02d", time / 1000 % 60, time / 10 % 100);
        assertEquals(Phone.get("raceTime"), time);
        assertEquals(shown, entry("resultLabel"));
        // Points are (65000 − time) / 50, never below 0. For example, 55000 ms gives 200, and
        // 65000 ms or more gives 0.
        assertEquals(Math.max(0, (65000 - time) / 50), entry("eventPoints"));
        assertTrue((String) Phone.get("savedWrapText"), ((String) Phone.get("savedWrapText")).contains(shown));
        return time;
    }

    @Test
    public void steeringIntoTheSideCostsTimeAndPoints() throws Exception {
        Phone.toMainMenu();
        Phone.toEvent(2, 4);
        Phone.pressUntil(Phone.FIRE, "the help", () -> Phone.num("stageState") == 9);
        Phone.pressUntil(Phone.FIRE, "the prompt", () -> Phone.num("stageState") == 2);
        int straight = ride(0, 0);
        // result screen → retry (left soft key) on the same track
        Phone.press(Phone.FIRE);
        until(10, 5000);
        Phone.press(Phone.LEFT_SOFT);
        until(2, 5000);
        int steered = ride(Phone.RIGHT, 15000);
        // Held steering must cost more than 2 s over the straight ride.
        assertTrue(straight + " then " + steered, steered > straight + 2000);
    }
}
