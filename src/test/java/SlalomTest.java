import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Slalom in practice mode, played with keys on the course of /slalomscene.m3g: 28 gates (from /b1) stand 13.5
 * to either side of the centre line, so a skier who does not steer misses every one, 5 s each.
 */
public class SlalomTest {
    @After
    public void finish() {
        Phone.finish();
    }

    /**
     * The field holds a Byte, so it is unboxed and widened before any stage number is compared.
     */
    private static int stageState() {
        return (Byte) Phone.get("stageState");
    }

    private static int result() {
        // Scores are negative times in ms, so the callers negate this value.
        return (Integer) Phone.field(((Object[]) Phone.get("competitors"))[0], "eventScore");
    }

    private static int gatesPassed() {
        int passed = 0;
        for (boolean gate : (boolean[]) Phone.get("gatePassed")) {
            passed += gate ? 1 : 0;
        }
        return passed;
    }

    /** From the event intro through help and player prompt to the run, then waits in the start pose. */
    private static void toTheStart() {
        // FIRE every 400 ms steps through the intro screens up to stage 3. The game then reaches
        // stage 4 by itself.
        while (stageState() != 3) {
            Phone.press(Phone.FIRE);
            Phone.pause(400);
        }
        Phone.waitFor("the run", () -> stageState() == 4);
        // Two seconds with no key, so the run must not have begun on its own.
        Phone.pause(2000);
        assertEquals("no key, no push-off", 1, Phone.get("runPhase"));
        assertEquals(0, Phone.get("hudMessageType"));
    }

    /**
     * Holds right while the skier is left of the next gate's pole, left while right of it, to the finish. Whenever
     * the game has taken the keys sent, the keys it holds down are brought to the ones wanted.
     */
    static void steerThroughTheGates() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        while (!(Boolean) Phone.get("finishReached")) {
            float[][] gates = (float[][]) Phone.get("gatePositions");
            // Aims at the gate after the last one passed, and stays on the final gate once all are
            // behind.
            float offset = gates[Math.min(Phone.num("lastGateIndex") + 1, gates.length - 1)][0] - (Float) Phone.get("posY");
            // The ±6 dead band keeps the skier from flipping near the pole. An offset of 8 gives
            // RIGHT, and -3 gives no key.
            int wanted = offset > 6.0F ? Phone.RIGHT : offset < -6.0F ? Phone.LEFT : 0;
            boolean[] down = (boolean[]) Phone.get("keyDown");
            for (int key : new int[] {Phone.LEFT, Phone.RIGHT}) {
                // Sends nothing until the game has taken earlier keys, and only for a key whose
                // held state differs from the wanted one.
                if (Phone.num("keyTypedCount") == 0 && down[key + 50] != (key == wanted)) {
                    if (key == wanted) {
                        display.keyPressed(key);
                    } else {
                        display.keyReleased(key);
                    }
                }
            }
            Phone.pause(20);
        }
        // Releases both keys so neither stays held into the result screens.
        display.keyReleased(Phone.LEFT);
        display.keyReleased(Phone.RIGHT);
    }

    @Test
    public void aRunStartsOnlyWithAKeyAndSteeringThroughTheGatesBeatsMissingThem() {
        Phone.toMainMenu();
        Phone.toEvent(2, 2);
        toTheStart();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the result screen", () -> stageState() == 11);
        assertEquals("turned around after the finish", 180.0F, (Float) Phone.get("turnAngle"), 0.0F);
        assertEquals(0, gatesPassed());
        int straight = -result();
        // 28 missed gates at 5 s each is 140000 ms of penalty alone.
        assertTrue("28 gates missed, 5 s each: " + straight, straight > 140000);
        assertEquals(0, Phone.get("bonusPoints"));
        String shown = (String) Phone.get("savedWrapText");
        assertTrue(shown, shown.contains((String) Phone.get("finalResultText")));

        Phone.press(Phone.FIRE);
        Phone.waitFor("the practice prompt", () -> stageState() == 10);
        // At the practice prompt the left soft key retries the event.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the retry", () -> stageState() != 10);
        toTheStart();
        Phone.press(Phone.FIRE);
        steerThroughTheGates();
        Phone.waitFor("the second result", () -> stageState() == 11);
        int steered = -result();
        assertTrue(gatesPassed() + " gates passed", gatesPassed() > 20);
        assertTrue(straight + " then " + steered, steered < 75000);
        // The bonus uses integer division. For example, 64000 ms gives (75000 - 64000) / 110 =
        // 100.
        assertEquals((75000 - steered) / 110, Phone.get("bonusPoints"));
    }
}
