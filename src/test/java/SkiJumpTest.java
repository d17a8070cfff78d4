/*
 * Plays the ski jump by keys: where the take-off key is pressed against the lip decides distance
 * and points, a single event adds two jumps, and a quit or a Continue save between jumps restarts
 * or keeps the rounds. openSkiJump and leave pass the intro and help screens, jump() times the key
 * by the jumper's height, and competitor() reads the first entry of the competitor list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.After;
import org.junit.Test;

public class SkiJumpTest {
    @After
    public void finish() {
        Phone.finish();
    }

    /** From the main menu: Play, then the mode row (1 single event, 2 practice), then the ski jump (third event). */
    private static void openSkiJump(int modeRow) {
        Phone.toMainMenu();
        Phone.toEvent(modeRow, 3);
        leave(1);
        leave(9);
    }

    /** Presses select until the screen `state` (if shown) gives way; a key pressed while the event loads is lost. */
    private static void leave(int state) {
        // The 500 ms pause lets a screen that was still loading take a later press; ten tries cap
        // the wait, and no press happens if the state is not showing.
        for (int i = 0; i < 10 && state() == state; i++) {
            Phone.press(Phone.FIRE);
            Phone.pause(500);
        }
    }

    /** From the player prompt: start, press the action key when the jumper is `beforeLip` units before the lip, wait for the result. */
    private static void jump(float beforeLip) {
        Phone.waitFor("the prompt", () -> state() == 2);
        Phone.press(Phone.FIRE);
        // posY falls as the jumper nears the lip at -68, so with beforeLip 60 the key comes at -8
        // and with 5 at -63.
        Phone.waitFor("the take-off point", () -> (Float) Phone.get("posY") <= -68.0F + beforeLip);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the judges' marks", () -> (Integer) Phone.get("runPhase") == 12);
        Phone.waitFor("the result screen", () -> state() == 11);
    }

    private static int state() {
        return (Byte) Phone.get("stageState");
    }

    private static int competitor(String field) {
        return (Integer) Phone.field(((Object[]) Phone.get("competitors"))[0], field);
    }

    @Test
    public void practiceJumpGoesFartherWhenTheKeyComesAtTheLip() {
        openSkiJump(2);
        jump(60.0F);
        int early = competitor("bestDistanceCm");
        int earlyPoints = competitor("eventScore");
        // Select, then LEFT_SOFT on the retry-or-quit screen, runs the practice jump again.
        Phone.press(Phone.FIRE);
        Phone.waitFor("retry or quit", () -> state() == 10);
        Phone.press(Phone.LEFT_SOFT);
        jump(5.0F);
        int late = competitor("bestDistanceCm");
        assertTrue(early + " cm then " + late + " cm", late > early + 2000);
        assertTrue(earlyPoints + " then " + competitor("eventScore"), competitor("eventScore") > earlyPoints);
    }

    @Test
    public void singleEventHasTwoJumpsAddedUp() {
        openSkiJump(1);
        jump(5.0F);
        int first = competitor("eventScore");
        int firstDistance = competitor("bestDistanceCm");
        assertEquals(1, ((Byte) Phone.get("jumpRound")).intValue());
        Phone.press(Phone.FIRE);
        jump(60.0F);
        assertEquals(2, ((Byte) Phone.get("jumpRound")).intValue());
        int total = competitor("eventScore");
        assertTrue(first + " then " + total, total > first);
        assertEquals(total, competitor("eventPoints"));
        // The second jump, taken 60 units early, is the shorter one, as the practice test shows,
        // so the best distance stays the first jump's.
        assertEquals(firstDistance, competitor("bestDistanceCm"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the event ranking", () -> state() == 6);
        Phone.pressUntil(Phone.FIRE, "the ski-jump table", () -> state() == 7);
        Phone.pressUntil(Phone.FIRE, "the main menu", () -> !(Boolean) Phone.get("resumeGame"));
        assertEquals(0, Phone.menu());
    }

    @Test
    public void aSingleEventQuitAfterTheSecondJumpLeavesTheNextOneWhole() {
        openSkiJump(1);
        jump(60.0F);
        Phone.press(Phone.FIRE);
        jump(60.0F);
        Phone.quitGame();
        Phone.toEvent(1, 3);
        leave(1);
        leave(9);
        jump(60.0F);
        // After a quit the next single event starts again at the first round.
        assertEquals(1, ((Byte) Phone.get("jumpRound")).intValue());
    }

    @Test
    public void aChampionshipContinuedBetweenJumpsKeepsTheFirstJumpAndGoesOnToTheNextCompetitor() throws Exception {
        Phone.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream save = new DataOutputStream(bytes);
        save.write(new byte[] {2, 2, 0, 1});
        // ann enters with 1000 in the second and third ints and 20000 as her best distance, the
        // state after a first jump; bob's fields are all zero.
        for (String name : new String[] {"ann", "bob"}) {
            save.writeUTF(name);
            save.writeInt(0);
            save.writeInt(name.equals("ann") ? 1000 : 0);
            save.writeInt(name.equals("ann") ? 1000 : 0);
            save.writeInt(name.equals("ann") ? 20000 : 0);
            save.writeUTF("");
        }
        Phone.store("pwgcontinue", bytes.toByteArray());
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        leave(1);
        leave(9);
        jump(60.0F);
        // Over 1000 shows the second jump added to the saved first; 20000 stays best because the
        // 60-unit jump falls shorter.
        assertTrue("total " + competitor("eventScore"), competitor("eventScore") > 1000);
        assertEquals(20000, competitor("bestDistanceCm"));
        Phone.quitGame();
        // Quitting after ann's jump saves the turn, so Continue resumes at the next competitor,
        // currentCompetitor 1.
        Phone.press(Phone.FIRE);
        leave(1);
        leave(9);
        Phone.waitFor("bob's prompt", () -> state() == 2 && (Integer) Phone.get("currentCompetitor") == 1);
        // competitor() reads entry 0, so this compares ann's event and total points, not bob's.
        assertEquals(competitor("eventPoints"), competitor("totalPoints"));
    }
}
