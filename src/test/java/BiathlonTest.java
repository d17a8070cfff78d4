import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.After;
import org.junit.Test;

/** Biathlon (event 1) played with keys: the three ranges, where each wrong digit costs 5 s, then the result. */
public class BiathlonTest {
    @After
    public void finish() {
        Phone.finish();
    }

    /** From the start-up question to a biathlon run; menuRow 1 = single event, 2 = practice. */
    static void startBiathlon(int menuRow) throws Exception {
        Phone.toMainMenu();
        Phone.toEvent(menuRow, 1);
        // Each screen answers select only once it is shown, so the key is repeated until the next
        // state appears; the step from 3 to 4 needs no key.
        Phone.pressUntil(Phone.FIRE, "stageState 9", () -> Phone.num("stageState") == 9);
        Phone.pressUntil(Phone.FIRE, "stageState 2", () -> Phone.num("stageState") == 2);
        Phone.pressUntil(Phone.FIRE, "stageState 3", () -> Phone.num("stageState") == 3);
        Phone.waitFor("the run", () -> Phone.num("stageState") == 4);
    }

    /**
     * Skis to the next range or the finish. The skier stands at the first marker until its side's key (left 0,
     * right 1) is pressed; with `keys` each later marker's key is pressed too, as the marker comes in reach.
     */
    static void ski(boolean keys) {
        Phone.waitFor("a range or the finish", () -> {
            int phase = Phone.num("runPhase");
            int target = Phone.num("currentTarget");
            // The first marker's key is always pressed, or the skier never leaves it. A key counts
            // only in phase 3 while canJump and inputPhase are set.
            if ((keys || target == 0) && phase == 3 && Phone.num("canJump") == 1 && Phone.num("inputPhase") == 1) {
                Phone.press(((int[]) Phone.get("targetKeys"))[target] == 0 ? Phone.LEFT : Phone.RIGHT);
            }
            // Phase 5 is a range and 7 the finish; any of 4, 5 or 7 ends the skiing.
            return phase == 4 || phase == 5 || phase == 7;
        });
    }

    /** Shoots the five targets of a range: the first `wrong` with a wrong digit, the others with the digit shown. */
    static void shoot(int wrong) {
        Phone.waitFor("a range", () -> Phone.num("runPhase") == 5 && Phone.num("inputPhase") == 2);
        for (int i = 0; i < 5; i++) {
            int target = Phone.num("currentPrompt");
            assertEquals(i, target);
            int digit = 1 + Phone.num("expectedKey");
            // A wrong digit is the next one, with 9 wrapping to 1: shown 3 → pressed 4, shown 9 →
            // pressed 1. It is never 0 and never the digit shown.
            Phone.press('0' + (i < wrong ? digit % 9 + 1 : digit));
            // Wait for the prompt to move on, so the next key lands on the next target and not on
            // this one again.
            Phone.waitFor("the next target", () -> Phone.num("currentPrompt") != target);
        }
        assertEquals(wrong, Phone.num("missCount"));
    }

    @Test
    public void wrongDigitsAtTheRangeCostFiveSecondsEachInTheResult() throws Exception {
        startBiathlon(2);
        assertEquals(1, Phone.num("showTimer"));
        ski(false);
        // markers passed without their key keep the skier at the lowest speed
        assertEquals(9.28F, (Float) Phone.get("phaseStartSpeed"), 0.0F);
        shoot(0);
        Phone.waitFor("leaving the range", () -> Phone.num("runPhase") == 6);
        assertEquals(0, Phone.num("showPenaltyTime"));
        int start = Phone.num("raceStartTime");
        ski(false);
        shoot(2);
        Phone.waitFor("leaving the range", () -> Phone.num("runPhase") == 6);
        Phone.pause(100);
        assertEquals(1, Phone.num("showPenaltyTime"));
        // the clock's start moves back 5 s per miss, so the time shown and the result grow by 10 s
        assertEquals(start - 10000, Phone.num("raceStartTime"));
        ski(false);
        shoot(0);
        ski(false);
        assertEquals(7, Phone.num("runPhase"));
        int time = Phone.num("raceTime");
        // The run was timed from `start`, read before the 10 s penalty moved raceStartTime back,
        // so the result is 10000 ms over the clock (within 300 ms).
        assertEquals(Phone.num("gameTime") - start + 10000, time, 300);
        Phone.waitFor("the result screen", () -> Phone.num("stageState") == 11);
        assertTrue("a slow run earns no points: " + time, time > 95000);
        assertEquals(0, Phone.num("bonusPoints"));
        String shown = (String) Phone.get("savedWrapText");
        assertTrue(shown, shown.contains((String) Phone.get("finalResultText")));
        assertTrue(shown, shown.startsWith("playman1"));
        Phone.pressUntil(Phone.FIRE, "stageState 10", () -> Phone.num("stageState") == 10);
    }

    @Test
    public void markerKeysSpeedTheRunIntoTheBiathlonHighScores() throws Exception {
        startBiathlon(1);
        ski(true);
        // each marker hit adds 1.74 to the speed, from 9.28 up to 26.68; the speed on reaching the range:
        float arrival = (Float) Phone.get("phaseStartSpeed");
        assertTrue("speed " + arrival, arrival > 20.0F);
        shoot(0);
        int start = Phone.num("raceStartTime");
        for (int i = 0; i < 2; i++) {
            ski(true);
            shoot(0);
        }
        ski(true);
        Phone.waitFor("the result screen", () -> Phone.num("stageState") == 11);
        int time = Phone.num("raceTime");
        int points = Phone.num("bonusPoints");
        // Without a miss, the start of the clock never moves.
        assertEquals(start, Phone.num("raceStartTime"));
        assertTrue("about a minute, among the best ten: " + time, time < 67580);
        Phone.pressUntil(Phone.FIRE, "stageState 6", () -> Phone.num("stageState") == 6);
        // Layout of the table as read here: 50 ints, with the first ten holding times as negatives
        // and ints[20 + rank] holding that rank's points. Then come the names as UTF strings, in
        // rank order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("4201")));
        int[] ints = new int[50];
        for (int i = 0; i < 50; i++) {
            ints[i] = in.readInt();
        }
        int rank = 0;
        // Times are stored negated, so the entry equal to −time is this run's rank.
        while (ints[rank] != -time) {
            rank++;
        }
        assertEquals(points, ints[20 + rank]);
        // Skip the names ranked above this run to reach its own.
        for (int i = 0; i < rank; i++) {
            in.readUTF();
        }
        assertEquals("playman1", in.readUTF());
    }
}
