import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode and drives it as a user does: keys in, screen state out. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static {
        try {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Phone() {
    }

    static void start() {
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml", "MainMidlet",
                "--propertiesjad", "wintergames.jad"});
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

    /** Presses the key again, as a user does, while the game has not answered it. */
    static void pressUntil(int keyCode, String what, Check check) {
        for (int i = 0; i < 10 && !check.holds(); i++) {
            press(keyCode);
            long end = System.currentTimeMillis() + 2000;
            while (!check.holds() && System.currentTimeMillis() < end) {
                pause(50);
            }
        }
        waitFor(what, check);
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
        pause(60);
        display.keyReleased(keyCode);
        waitFor("the key to be taken", () -> !running() || (Integer) get("keyTypedCount") == 0);
        pause(100);
    }

    static Object get(String field) {
        try {
            Field f = screen().getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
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
