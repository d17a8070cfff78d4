import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Slalom in practice mode, played with keys. The blank scenes give a course of length zero: all gates and
 * splits lie at the start, so a run is judged within a few frames of the push-off; the gates (from /b1)
 * stand 13.5 to the side of the centre line, so a skier who does not steer misses every one. Steering has
 * only a few frames (at times less than one 20 ms step of updateSpeed) to reach one.
 */
public class SlalomTest {
    @After
    public void finish() {
        Phone.finish();
    }

    private static int stageState() {
        return (Byte) Phone.get("stageState");
    }

    private static int result() {
        return (Integer) Phone.field(((Object[]) Phone.get("competitors"))[0], "right");
    }

    /** From the event intro through help and player prompt to the run, then waits in the start pose. */
    private static void toTheStart() {
        while (stageState() != 3) {
            Phone.press(Phone.FIRE);
            Phone.pause(400);
        }
        Phone.waitFor("the run", () -> stageState() == 4);
        Phone.pause(2000);
        assertEquals("no key, no push-off", 1, Phone.get("runPhase"));
        assertEquals(0, Phone.get("hudMessageType"));
    }

    private static void startPracticeSlalom() {
        Phone.toMainMenu();
        Phone.toEvent(2, 2);
        toTheStart();
    }

    @Test
    public void aRunStartsOnlyWithAKeyEndsOnTheResultScreenAndIsRetried() {
        startPracticeSlalom();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the result screen", () -> stageState() == 11);
        assertEquals("turned around after the finish", 180.0F, (Float) Phone.get("turnAngle"), 0.0F);
        int time = -result();
        assertTrue("three gates missed before the finish, 5 s each: " + time, time >= 15000 && time < 17000);
        assertEquals((75000 - time) / 110, Phone.get("bonusPoints"));
        assertTrue((String) Phone.get("finalResultText"), ((String) Phone.get("finalResultText")).startsWith("00:15."));

        Phone.press(Phone.FIRE);
        Phone.waitFor("the practice prompt", () -> stageState() == 10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the retry", () -> stageState() != 10);
        toTheStart();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Phone.RIGHT);
        Phone.waitFor("the second result", () -> stageState() == 11);
        display.keyReleased(Phone.RIGHT);
        assertEquals("turned around again", 180.0F, (Float) Phone.get("turnAngle"), 0.0F);
        // steering right may or may not carry the skier into a gate in the few frames it has
        int second = -result();
        assertTrue("at most three gates missed: " + second, second > 0 && second < 17000 && second % 5000 < 2000);
    }
}
