import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void midletShowsTheGameCanvasWithItsLoopRunning() {
        Phone.start();
        Thread loop = (Thread) Phone.get("gameThread");
        assertTrue(loop.isAlive());
    }
}
