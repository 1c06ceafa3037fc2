/*
 * Runs start-up on its own thread and samples the screen state until that thread ends, then checks
 * the recorded sequence, which images remain, and that a down key moves the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashAndLoadingLeadToAMenuThatAnswersKeys() {
        List<Integer> seen = new ArrayList<>();
        Thread starter = new Thread(Phone::start);
        starter.start();
        while (starter.isAlive()) {
            // Adds a state only when it differs from the last one added, so repeated samples
            // collapse into one entry.
            if (Phone.screen() != null && (seen.isEmpty() || seen.get(seen.size() - 1) != Phone.state())) {
                seen.add(Phone.state());
            }
            Phone.pause(10);
        }
        assertEquals("splash, loading, menu", "[0, 1, 2]", seen.toString());
        assertNull("splash images are freed", Phone.screen().sunImage);
        assertNotNull(Phone.screen().fontImage);
        Phone.tap(Phone.DOWN);
        Phone.waitFor("the down key", () -> Phone.selected() == 1);
    }
}
