import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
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
        Phone.pressUntil(Phone.FIRE, "stageState 9", () -> Phone.num("stageState") == 9);
        Phone.pressUntil(Phone.FIRE, "stageState 2", () -> Phone.num("stageState") == 2);
        // The blank /biathlonscene.m3g gives a course of length 0, which finishes the race at its first frame;
        // a course end just past the start stands in for the scene (segments and markers stay at 0).
        Field f = Phone.screen().getClass().getDeclaredField("finishDistance");
        f.setAccessible(true);
        f.setFloat(null, 1.0F);
        Phone.pressUntil(Phone.FIRE, "stageState 3", () -> Phone.num("stageState") == 3);
        Phone.waitFor("the run", () -> Phone.num("stageState") == 4);
    }

    /** Shoots the five targets of a range: the first `wrong` with a wrong digit, the others with the digit shown. */
    static void shoot(int wrong) {
        Phone.waitFor("a range", () -> Phone.num("runPhase") == 5 && Phone.num("inputPhase") == 2);
        for (int i = 0; i < 5; i++) {
            int target = Phone.num("currentPrompt");
            assertEquals(i, target);
            int digit = 1 + Phone.num("expectedKey");
            Phone.press('0' + (i < wrong ? digit % 9 + 1 : digit));
            Phone.waitFor("the next target", () -> Phone.num("currentPrompt") != target);
        }
        assertEquals(wrong, Phone.num("missCount"));
    }

    @Test
    public void wrongDigitsAtTheRangeCostFiveSecondsEachInTheResult() throws Exception {
        startBiathlon(2);
        assertEquals(1, Phone.num("showTimer"));
        shoot(0);
        Phone.waitFor("leaving the range", () -> Phone.num("runPhase") == 6);
        assertEquals(0, Phone.num("showComboBonus"));
        int start = Phone.num("raceStartTime");
        shoot(2);
        Phone.waitFor("leaving the range", () -> Phone.num("runPhase") == 6);
        Phone.pause(100);
        assertEquals(1, Phone.num("showComboBonus"));
        // the clock's start moves back 5 s per miss, so the time shown and the result grow by 10 s
        assertEquals(start - 10000, Phone.num("raceStartTime"));
        shoot(0);
        Phone.waitFor("the finish", () -> Phone.num("runPhase") == 7);
        int time = Phone.num("raceTime");
        assertEquals(Phone.num("gameTime") - start + 10000, time, 300);
        Phone.waitFor("the result screen", () -> Phone.num("stageState") == 11);
        assertEquals(Math.max(0, (95000 - time) / 148), Phone.num("bonusPoints"));
        String shown = (String) Phone.get("savedWrapText");
        assertTrue(shown, shown.contains((String) Phone.get("finalResultText")));
        assertTrue(shown, shown.startsWith("playman1"));
        Phone.pressUntil(Phone.FIRE, "stageState 10", () -> Phone.num("stageState") == 10);
    }

    @Test
    public void singleEventResultGoesIntoTheBiathlonHighScores() throws Exception {
        startBiathlon(1);
        shoot(0);
        int start = Phone.num("raceStartTime");
        for (int i = 0; i < 2; i++) {
            shoot(0);
        }
        Phone.waitFor("the result screen", () -> Phone.num("stageState") == 11);
        int time = Phone.num("raceTime");
        int points = Phone.num("bonusPoints");
        assertEquals(start, Phone.num("raceStartTime"));
        Phone.pressUntil(Phone.FIRE, "stageState 6", () -> Phone.num("stageState") == 6);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("4201")));
        int[] ints = new int[50];
        for (int i = 0; i < 50; i++) {
            ints[i] = in.readInt();
        }
        assertEquals(-time, ints[0]);
        assertEquals(points, ints[20]);
        assertEquals("playman1", in.readUTF());
    }
}
