/*
 * Presses up and down on the three-item main menu and checks that the selection wraps at both
 * ends, 0 up to 2 and 2 down to 0, while the canvas stays in state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void upAndDownWrapAround() {
        Phone.start();
        assertEquals(0, Phone.selected());
        int[] keys = {Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP};
        int[] expected = {2, 0, 1, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            int want = expected[i];
            Phone.tap(keys[i]);
            Phone.waitFor("item " + want, () -> Phone.selected() == want);
        }
        assertEquals(2, Phone.state());
    }
}
