/*
 * Walks the menus below the main one through Phone. It checks which static item table of
 * MainCanvas is shown, how the selection wraps, and that back returns to the parent with its
 * selection kept. The states seen here are 2 for the main menu, 3 for the game choice, 4 for the
 * game options, 6 for instructions and 8 for the authors. The instructions test opens each game's
 * text, measures every row against a 150-pixel box and checks both scroll bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuScreensTest {

    /**
     * Reads a static field: given a Class, Phone looks the field up on that class itself.
     */
    private static Object items(String name) {
        return Phone.get(MainCanvas.class, name);
    }

    @Test
    public void gameChoiceWrapsAndGoesBackToTheMainMenu() {
        Phone.start();
        Phone.choose(0);
        Phone.waitFor("the game choice", () -> Phone.idle(3));
        // assertSame requires the canvas to show the shared subItems table itself, not an equal
        // one.
        assertSame(items("subItems"), Phone.get(Phone.screen(), "currentItems"));
        Phone.tap(Phone.UP);
        // Up from item 0 wraps to 2, the last of three games.
        Phone.waitFor("the last game", () -> Phone.selected() == 2);
        Phone.tap(Phone.DOWN);
        Phone.waitFor("the first game", () -> Phone.selected() == 0);
        Phone.tap(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.idle(2));
        assertSame(items("mainItems"), Phone.get(Phone.screen(), "currentItems"));
    }

    @Test
    public void gameOptionsGoBackToTheChosenGame() {
        Phone.start();
        Phone.openGame(2);
        assertSame(items("optionItems"), Phone.get(Phone.screen(), "currentItems"));
        assertEquals(2, ((Number) Phone.get(Phone.screen(), "sceneType")).intValue());
        Phone.tap(Phone.UP);
        // Up from the first option wraps to 3, so the options list has four items.
        Phone.waitFor("the last option", () -> Phone.selected() == 3);
        Phone.tap(Phone.BACK);
        Phone.waitFor("the game choice", () -> Phone.idle(3));
        // Back from the options keeps the game that was opened selected in the game choice.
        assertEquals("the brick breaker is still selected", 2, Phone.selected());
        Phone.tap(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.idle(2));
    }

    @Test
    public void authorsShowThePictureAndSlideBack() {
        Phone.start();
        Phone.choose(1);
        // The authors screen is state 8, and the wait also needs its picture loaded. Once the
        // screen is there, sideOffset is 0.
        Phone.waitFor("the authors", () -> Phone.idle(8) && Phone.screen().authorsImage != null);
        assertEquals(0, Phone.screen().sideOffset);
        Phone.tap(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.idle(2));
        // Leaving drops the picture and keeps item 1 selected.
        assertNull(Phone.screen().authorsImage);
        assertEquals(1, Phone.selected());
    }

    @Test
    public void instructionsOfEachGameFitTheBoxAndScrollToTheLastRowOnly() {
        String[] texts = {"seaText", "reversiText", "bouncerText"};
        // Expected row counts for the sea battle, reversi and brick breaker texts, in the order of
        // texts.
        int[] rows = {42, 50, 51};
        for (int game = 0; game < 3; game++) {
            Phone.start();
            Phone.openGame(game);
            Phone.choose(2);
            String name = texts[game];
            Phone.waitFor("the instructions", () -> Phone.idle(6) && Phone.get(Phone.screen(), name) != null);
            byte[][] text = (byte[][]) Phone.get(Phone.screen(), name);
            byte[][] metrics = (byte[][]) Phone.get(Phone.screen(), "charMetrics");
            assertEquals(rows[game], text.length);
            for (byte[] row : text) {
                assertNotNull(row);
                assertTrue(row.length > 0);
                int width = 0;
                for (byte glyph : row) {
                    // Each glyph adds its width from charMetrics row 0 plus one pixel of spacing,
                    // and the row's sum must not exceed 150.
                    width += metrics[0][glyph] + 1;
                }
                assertTrue("a row wider than the box", width <= 150);
            }
            int last = ((Number) Phone.get(Phone.screen(), "reservedRows")).intValue();
            // The last scroll index is three below the row count; for example, 42 rows scroll no
            // further than 39.
            assertEquals(rows[game] - 3, last);
            Phone.tap(Phone.UP);
            // Uses a fixed pause, not a wait, because the expected outcome is that nothing
            // changes.
            Phone.pause(700);
            assertEquals("no scrolling above the first row", 0, scrollIndex());
            // Sets scrollIndex to one short of the end, so a single down press must land on the
            // last row.
            Phone.set(Phone.screen(), "scrollIndex", (byte) (last - 1));
            Phone.tap(Phone.DOWN);
            Phone.waitFor("the last row", () -> scrollIndex() == last);
            Phone.tap(Phone.DOWN);
            Phone.pause(700);
            assertEquals("no scrolling past the last row", last, scrollIndex());
            Phone.tap(Phone.BACK);
            Phone.waitFor("the game options", () -> Phone.idle(4));
            assertEquals(2, Phone.selected());
            Phone.tap(Phone.BACK);
            Phone.waitFor("the game choice", () -> Phone.idle(3));
            // This back to the main menu is not awaited: Phone.start at the top of the loop waits
            // for a menu and backs out to state 2.
            Phone.tap(Phone.BACK);
        }
    }

    private static int scrollIndex() {
        return ((Number) Phone.get(Phone.screen(), "scrollIndex")).intValue();
    }
}
