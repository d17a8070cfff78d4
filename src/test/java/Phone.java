import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode and drives it as a user does: keys in, screen state out. */
final class Phone {
    /**
     * These are the negative key codes the device sends for the arrows, select and soft keys.
     * Digits are sent as their characters, e.g. '2'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static {
        try {
            // Each run gets a fresh home under target, so the record stores the emulator writes
            // start empty. finish deletes them from there.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory(java.nio.file.Paths.get("target"), "phone").toString());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Phone() {
    }

    static void start() {
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml", "MainMidlet",
                "--propertiesjad", "wintergames.jad"});
        // Start is only done once GameScreen is the current displayable.
        waitFor("the game canvas", Phone::running);
    }

    /** Answers the sound question with yes and leaves the intro: the main menu is shown. */
    static void toMainMenu() {
        start();
        waitFor("the sound question", () -> (Boolean) get("dialogOpen"));
        pressUntil(FIRE, "the intro", () -> !(Boolean) get("dialogOpen"));
        waitFor("the intro", () -> (Boolean) get("sceneLoaded"));
        pressUntil(FIRE, "the main menu", () -> (Boolean) get("menuPrepared"));
    }

    /** From a game: the pause menu's Quit game, confirmed; the main menu is shown. */
    static void quitGame() {
        pressUntil(RIGHT_SOFT, "the pause menu", () -> !(Boolean) get("interactMode"));
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        waitFor("the main menu", () -> !(Boolean) get("resumeGame"));
    }

    /** Presses the key again, as a user does, while the game has not answered it. */
    static void pressUntil(int keyCode, String what, Check check) {
        // Up to 10 presses, each followed by up to 2 s for an answer. The final waitFor still
        // allows 60 s for a late one.
        for (int i = 0; i < 10 && !check.holds(); i++) {
            press(keyCode);
            long end = System.currentTimeMillis() + 2000;
            while (!check.holds() && System.currentTimeMillis() < end) {
                pause(50);
            }
        }
        waitFor(what, check);
    }

    /** Ends a test: the MIDlet is destroyed and the record stores it kept are removed. */
    static void finish() {
        stop();
        // The emulator keeps the record store files here. When the folder is missing, listFiles
        // gives null and nothing is deleted.
        java.io.File[] stores = new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
    }

    static void stop() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        try {
            if (access != null) {
                access.destroyApp(true);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean running() {
        // The class is matched by name, so a different screen (or none) counts as not running.
        return screen() != null && screen().getClass().getName().equals("GameScreen");
    }

    static Displayable screen() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        taken();
        display.keyReleased(keyCode);
        taken();
    }

    private static void taken() {
        pause(30);
        // Wait until the game has consumed the key, so the next press is neither lost nor merged
        // with this one. If the game ends, the wait ends too.
        waitFor("the key to be taken", () -> !running() || (Integer) get("keyTypedCount") == 0);
        pause(50);
    }

    /** The number a field of GameScreen holds, booleans as 0 or 1. */
    static int num(String field) {
        Object v = get(field);
        // Booleans become 0/1 and any Number is narrowed to int, so Byte, Integer and Float fields
        // all compare as ints.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** The menu shown. */
    static int menu() {
        // menuStack is indexed by menuDepth; its top entry is the menu shown.
        return ((int[]) get("menuStack"))[num("menuDepth")];
    }

    /** A field of one of the game's objects, such as a competitor's Record. */
    static Object field(Object object, String name) {
        try {
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the main menu: Play, the mode (1 single event, 2 practice), the event (1 to 4); then its intro. */
    static void toEvent(int mode, int event) {
        press(FIRE);
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 1; i < event; i++) {
            press(DOWN);
        }
        press(FIRE);
        // A single event needs one more select than practice before the event intro.
        if (mode == 1) {
            press(FIRE);
        }
        waitFor("the event intro", () -> num("stageState") == 1);
    }

    static Object get(String field) {
        try {
            Field f = screen().getClass().getDeclaredField(field);
            f.setAccessible(true);
            // The screen's fields are static, so no instance is passed.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // Only the first record is read; the game's stores are read here as single
                // records.
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A store that does not exist gives null, which tests use to check that a save is
            // gone.
            return null;
        }
    }

    /** Writes a record store as the game would find it. */
    static void store(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // This is the first record of a new store, so getRecord(1) returns it.
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(String what, Check check) {
        // Every wait fails after 60 s, naming what it waited for.
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
