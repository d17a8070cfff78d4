/*
 * Plays the high-score tables and the end of a championship by keys, on record stores written
 * beforehand. saveEndedChampionship stores a Continue save whose last event is over, and two tests
 * resume it from the main menu; the third writes a table store directly. Results are read from
 * screen fields through shown() and from the stores through firstName() and Phone.record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class HighScoresTest {
    @After
    public void finish() {
        Phone.finish();
    }

    private static String firstName(String store) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(Phone.record(store)));
        // A table holds 50 ints before its names, 50 × 4 = 200 bytes, so the first string after
        // them is the name at rank one, the layout tablesAreBrowsedAndResetToTheirPresets writes.
        in.skipBytes(200);
        return in.readUTF();
    }

    private static String shown() {
        return Arrays.toString((String[]) Phone.get("lines")) + Arrays.toString((String[]) Phone.get("lineValues"));
    }

    @Test
    public void endOfAChampionshipShowsThePodiumTheStandingsAndEntersTheTable() throws Exception {
        saveEndedChampionship(new Object[][] {{"ann", 1000}, {"bob", 100}, {"cy", 200}});
        // With the save present the tables are two rows down, one more than in
        // tablesAreBrowsedAndResetToTheirPresets.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals((byte) 0, Phone.get("resultPage"));
        // These are the option presses that restore the table presets in
        // tablesAreBrowsedAndResetToTheirPresets, one row lower here; four UP presses then bring
        // the selection back to the top row, which resumes the save.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, Phone.get("selectedRow"));
        Phone.press(Phone.FIRE);
        // The podium follows the saved points, highest first: ann 1000, cy 200, bob 100.
        Phone.waitFor("the podium", () -> (Byte) Phone.get("gamePhase") == 10);
        Object[] podium = (Object[]) Phone.get("sortedCompetitors");
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"ann", "cy", "bob"}[i], Phone.field(podium[i], "playerName"));
        }
        Phone.pressUntil(Phone.FIRE, "the final standings", () -> (Byte) Phone.get("gamePhase") == 8);
        assertTrue(shown(), shown().contains("ann") && shown().contains("1000"));
        Phone.press(Phone.FIRE);
        assertEquals((byte) 9, Phone.get("gamePhase"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> !(Boolean) Phone.get("resumeGame"));
        assertEquals("ann", firstName("4200"));
        assertEquals(940, new DataInputStream(new java.io.ByteArrayInputStream(Phone.record("4200"), 4, 4)).readInt());
        // Ending the championship removes the Continue save.
        assertNull(Phone.record("pwgcontinue"));
    }

    @Test
    public void aChampionshipQuitAtItsStandingsLeavesTheTablesToBrowse() throws Exception {
        saveEndedChampionship(new Object[][] {{"ann", 1000}, {"bob", 700}});
        Phone.press(Phone.FIRE);
        Phone.waitFor("the final standings", () -> (Byte) Phone.get("gamePhase") == 8);
        Phone.quitGame();
        // One DOWN reaches the tables after the quit, as in
        // tablesAreBrowsedAndResetToTheirPresets, where two were needed before it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(shown(), shown().contains("1. ann") && shown().contains("3. AAA"));
    }

    /** A championship whose last event is over, saved for Continue; the main menu is shown. */
    private static void saveEndedChampionship(Object[][] competitors) throws Exception {
        Phone.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream save = new DataOutputStream(bytes);
        // The first and third header bytes carry the competitor count; each competitor then takes
        // a name, four ints and a string, with only the first int set.
        save.write(new byte[] {(byte) competitors.length, 3, (byte) competitors.length, -1});
        for (Object[] c : competitors) {
            save.writeUTF((String) c[0]);
            save.writeInt((Integer) c[1]);
            save.writeInt(0);
            save.writeInt(0);
            save.writeInt(0);
            save.writeUTF("");
        }
        Phone.store("pwgcontinue", bytes.toByteArray());
        Phone.toMainMenu();
    }


    @Test
    public void tablesAreBrowsedAndResetToTheirPresets() throws Exception {
        Phone.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        for (int i = 0; i < 50; i++) {
            // The first ten ints are times stored negated, -40000, -41000 and so on, so rank one
            // reads 40.00; ints 10 to 19 hold 1 to 10 and the rest 0.
            table.writeInt(i < 10 ? -(40000 + i * 1000) : i < 20 ? i - 9 : 0);
        }
        for (int i = 0; i < 20; i++) {
            table.writeUTF(i == 0 ? "zed" : i < 10 ? "AAA" : "");
        }
        Phone.store("4202", bytes.toByteArray());
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals((byte) 0, Phone.get("resultPage"));
        // Pages wrap: LEFT from 0 gives 4, and three RIGHT presses go 4, 0, 1, 2, the page of
        // store 4202.
        Phone.press(Phone.LEFT);
        assertEquals((byte) 4, Phone.get("resultPage"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals((byte) 2, Phone.get("resultPage"));
        assertTrue(shown(), shown().contains("1. zed") && shown().contains("40.00"));
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // The confirmation's select restores the presets, so rank one reads "AAA" in place of
        // "zed".
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("dialogOpen"));
        Phone.press(Phone.FIRE);
        assertEquals("AAA", firstName("4202"));
    }
}
