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
    public void stop() {
        Phone.stop();
    }

    static int num(String field) {
        Object v = Phone.get(field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Presses the key until the field shows the value, as a user presses again when nothing happens. */
    static void until(int key, String field, int value) {
        for (int i = 0; i < 15 && num(field) != value; i++) {
            Phone.press(key);
            Phone.pause(250);
        }
        assertEquals(field, value, num(field));
    }

    /** From the start-up question to a biathlon run; menuRow 1 = single event, 2 = practice. */
    static void startBiathlon(int menuRow) throws Exception {
        Phone.start();
        until(Phone.FIRE, "dialogOpen", 0);
        until(Phone.FIRE, "firstRun", 0);
        until(Phone.FIRE, "menuDepth", 1);
        for (int i = 0; i < menuRow; i++) {
            Phone.press(Phone.DOWN);
        }
        until(Phone.FIRE, "gamePhase", 6);
        until(Phone.FIRE, "stageState", 9);
        until(Phone.FIRE, "stageState", 2);
        // The blank /biathlonscene.m3g gives a course of length 0, which finishes the race at its first frame;
        // a course end just past the start stands in for the scene (segments and markers stay at 0).
        Field f = Phone.screen().getClass().getDeclaredField("finishDistance");
        f.setAccessible(true);
        f.setFloat(null, 1.0F);
        until(Phone.FIRE, "stageState", 3);
        Phone.waitFor("the run", () -> num("stageState") == 4);
    }

    /** Shoots the five targets of a range: the first `wrong` with a wrong digit, the others with the digit shown. */
    static void shoot(int wrong) {
        Phone.waitFor("a range", () -> num("runPhase") == 5 && num("inputPhase") == 2);
        for (int i = 0; i < 5; i++) {
            int target = num("currentPrompt");
            assertEquals(i, target);
            int digit = 1 + num("expectedKey");
            Phone.press('0' + (i < wrong ? digit % 9 + 1 : digit));
            Phone.waitFor("the next target", () -> num("currentPrompt") != target);
        }
        assertEquals(wrong, num("missCount"));
    }

    @Test
    public void wrongDigitsAtTheRangeCostFiveSecondsEachInTheResult() throws Exception {
        startBiathlon(2);
        assertEquals(1, num("showTimer"));
        shoot(0);
        Phone.waitFor("leaving the range", () -> num("runPhase") == 6);
        assertEquals(0, num("showComboBonus"));
        int start = num("raceStartTime");
        shoot(2);
        Phone.waitFor("leaving the range", () -> num("runPhase") == 6);
        Phone.pause(100);
        assertEquals(1, num("showComboBonus"));
        // the clock's start moves back 5 s per miss, so the time shown and the result grow by 10 s
        assertEquals(start - 10000, num("raceStartTime"));
        shoot(0);
        Phone.waitFor("the finish", () -> num("runPhase") == 7);
        int time = num("raceTime");
        assertEquals(num("gameTime") - start + 10000, time, 300);
        Phone.waitFor("the result screen", () -> num("stageState") == 11);
        assertEquals(Math.max(0, (95000 - time) / 148), num("bonusPoints"));
        String shown = (String) Phone.get("savedWrapText");
        assertTrue(shown, shown.contains((String) Phone.get("finalResultText")));
        assertTrue(shown, shown.startsWith("playman1"));
        until(Phone.FIRE, "stageState", 10);
    }

    @Test
    public void singleEventResultGoesIntoTheBiathlonHighScores() throws Exception {
        startBiathlon(1);
        shoot(0);
        int start = num("raceStartTime");
        for (int i = 0; i < 2; i++) {
            shoot(0);
        }
        Phone.waitFor("the result screen", () -> num("stageState") == 11);
        int time = num("raceTime");
        int points = num("bonusPoints");
        assertEquals(start, num("raceStartTime"));
        until(Phone.FIRE, "stageState", 6);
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
