/*
 * Choosing main menu item 2 must end the MIDlet, clearing GameMIDlet.currentScreen, and stop the
 * canvas thread.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() {
        MainCanvas canvas = Phone.start();
        Phone.choose(2);
        Phone.waitFor("the MIDlet to end", () -> GameMIDlet.currentScreen == null);
        Phone.waitFor("the canvas thread to stop", () -> !canvas.running);
        assertFalse(canvas.running);
    }
}
