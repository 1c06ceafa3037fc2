/*
 * Drives the brick breaker through Phone on the running MIDlet and reads its fields by reflection.
 * The helpers open the game from the main menu, wait until a level is in play and back out to the
 * game options, so each test starts and ends on a menu. The first four tests press keys and follow
 * the game as it runs. The last test builds its own BouncerGame and calls stepGame and hitBrick
 * directly to pin down bouncing, scoring, lives and level loading. Ball positions carry ten
 * fraction bits, so shifting right by 10 gives pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BrickBreakerTest {

    private static BouncerGame game() {
        return Phone.screen().bouncerScene;
    }

    /**
     * Goes through Number, so a field declared byte or int reads the same way.
     */
    private static int number(Object target, String field) {
        return ((Number) Phone.get(target, field)).intValue();
    }

    private static int number(String field) {
        return number(game(), field);
    }

    /**
     * Returns a copy, so a value taken before keys are pressed cannot change under the assertions
     * that compare it later.
     */
    private static int[] ints(String field) {
        return ((int[]) Phone.get(game(), field)).clone();
    }

    /**
     * Copies each row too: cloning only the outer array would share the rows, and the live game
     * keeps writing to them.
     */
    private static byte[][] bricks(Object target) {
        byte[][] grid = (byte[][]) Phone.get(target, "brickGrid");
        byte[][] copy = new byte[grid.length][];
        for (int row = 0; row < grid.length; row++) {
            copy[row] = grid[row].clone();
        }
        return copy;
    }

    /**
     * idle(5) is checked first, and the null check guards the scene before its playing and inMenu
     * flags are read.
     */
    private static boolean playing() {
        return Phone.idle(5) && game() != null && game().playing && !game().inMenu;
    }

    /**
     * Goes from the main menu to the brick breaker's options and picks option 0 (new game) or 1
     * (continue). It returns only once the level runs and no key is pending, so the next hold
     * starts with no key in flight.
     */
    private static void enter(int option) {
        Phone.start();
        Phone.openGame(2);
        Phone.choose(option);
        Phone.waitFor("the level", BrickBreakerTest::playing);
        Phone.settle();
    }

    /**
     * Back from a running level lands on the game options, state 4.
     */
    private static void leave() {
        Phone.tap(Phone.BACK);
        Phone.waitFor("the game options", () -> Phone.idle(4));
    }

    @Test
    public void newGameLoadsTheFifteenLevelsAndWaitsOnTheFirst() {
        enter(0);
        // levels is read, not copied, because nothing here writes to it.
        byte[][][] levels = (byte[][][]) Phone.get(game(), "levels");
        assertEquals(15, levels.length);
        for (byte[][] level : levels) {
            assertEquals(10, level.length);
            int breakable = 0;
            for (byte[] row : level) {
                assertEquals(12, row.length);
                for (byte cell : row) {
                    // Every cell holds one of seven values. The count below treats 0 to 12 as
                    // breakable and leaves -1, 16 and 17 out, and each level must have between 20
                    // and 127 such cells.
                    assertTrue(cell == -1 || cell == 0 || cell == 4 || cell == 8 || cell == 12 || cell == 16 || cell == 17);
                    breakable += cell >= 0 && cell <= 12 ? 1 : 0;
                }
            }
            assertTrue("room for the 20 bonuses", breakable >= 20 && breakable <= 127);
        }
        // brickGrid matches level 0 cell for cell, and that level has 36 breakable bricks. The
        // ball is not yet active.
        assertArrayEquals(levels[0], bricks(game()));
        assertEquals(36, number("bricksLeft"));
        assertEquals(0, number("levelIndex"));
        assertEquals(5, number("lives"));
        assertEquals(0, number("score"));
        assertFalse("the ball waits on the paddle", ((boolean[]) Phone.get(game(), "ballActive"))[0]);
        leave();
    }

    @Test
    public void thePaddleGlidesWithTheBallAndFireLaunchesItIntoTheBricks() {
        enter(0);
        int start = number("paddleLeft");
        // Pixel offset of the ball from the paddle's left edge. For example 79872 >> 10 is 78.
        int onPaddle = (ints("ballX")[0] >> 10) - start;
        Phone.hold(Phone.LEFT, 600);
        Phone.settle();
        Phone.pause(500);
        int left = number("paddleLeft");
        // Requires a move of more than 8 pixels, not just any change.
        assertTrue("moved left", left < start - 8);
        assertEquals("the ball goes with the paddle", onPaddle, (ints("ballX")[0] >> 10) - left);
        Phone.hold(Phone.RIGHT, 300);
        Phone.settle();
        Phone.pause(500);
        assertTrue("moved right", number("paddleLeft") > left);
        // The paddle's ends stay twice paddleWidth apart after moving both ways.
        assertEquals(number("paddleRight") - number("paddleLeft"), 2 * number("paddleWidth"));

        Phone.tap(Phone.FIRE);
        // A ballY under 150 pixels shows the ball has left the paddle. A broken brick and a
        // positive score must then follow.
        Phone.waitFor("the ball to fly", () -> ints("ballY")[0] >> 10 < 150);
        Phone.waitFor("a brick to break", () -> number("bricksLeft") < 36);
        assertTrue(number("score") > 0);
        leave();
    }

    @Test
    public void noLivesOrNoLevelsLeftEndTheGameAndSaveTheBestScore() throws Exception {
        enter(0);
        StatisticsTest.deleteStore();
        Phone.set(game(), "lives", (byte) 1);
        Phone.set(game(), "score", 100);
        // The last ball lies on the floor as its fall leaves it: where a flying ball lands depends
        // on chance, and the fall itself is in the rules test below.
        ((int[]) Phone.get(game(), "ballY"))[0] = number("floorY") - 5 << 10;
        // With one life left, this ball on the floor and playing cleared, the game must reach
        // gameOver with the result panel at sideOffset 0.
        Phone.set(game(), "playing", false);
        Phone.waitFor("the result", () -> game().gameOver && Phone.screen().sideOffset == 0 && game().levelComplete);
        assertEquals(0, number("lives"));
        // These are the statistics for game 2 as StatisticsTest reads them. The 1 follows
        // levelIndex 0 plus one and 100 is the score set above; the second game below gives 15 for
        // levelIndex 14.
        assertArrayEquals(new int[] {0, 0, 1, 100, 0, 0, 0, 0}, StatisticsTest.record(2));
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the game options", () -> Phone.idle(4));
        // Fire on the result returns to the options with item 0, new game, selected.
        assertEquals(0, Phone.selected());

        Phone.choose(0);
        Phone.waitFor("the level", BrickBreakerTest::playing);
        Phone.settle();
        // A second new game, set up so that a single brick remains on the last of the 15 levels.
        Phone.set(game(), "levelIndex", (byte) 14);
        Phone.set(game(), "bricksLeft", 1);
        Phone.set(game(), "score", 200);
        // Fire launches the ball. The recorded 201 is the 200 set here plus one point scored in
        // play.
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the result", () -> game().gameOver && Phone.screen().sideOffset == 0 && game().levelComplete);
        // There is no sixteenth level, so finishing the last one leaves levelIndex at 14 and ends
        // the game.
        assertEquals("kept on the last level", 14, number("levelIndex"));
        assertArrayEquals(new int[] {0, 0, 15, 201, 0, 0, 0, 0}, StatisticsTest.record(2));
        Phone.tap(Phone.BACK);
        Phone.waitFor("the game options", () -> Phone.idle(4));
    }

    @Test
    public void leaveAndContinueBringBackTheGameAndWithoutASaveLevelOneStarts() throws Exception {
        enter(0);
        // Holding right and then firing sends the ball off until a brick breaks. The extra second
        // lets play move on before the snapshot.
        Phone.hold(Phone.RIGHT, 600);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("a brick to break", () -> number("bricksLeft") < 36);
        Phone.pause(1000);
        // Keeps the scene that was playing. After continue, each field listed below is compared
        // between it and what game() then returns.
        BouncerGame left = game();
        leave();
        // Leaving a game in progress preselects continue, item 1.
        assertEquals("continue is offered", 1, Phone.selected());
        Phone.choose(1);
        Phone.waitFor("the saved game", BrickBreakerTest::playing);
        // The level, score, lives, bricks left and paddle must come back exactly, then the grid,
        // the balls, the bonus arrays and the falling items.
        String[] numbers = {"levelIndex", "score", "lives", "bricksLeft", "paddleLeft", "paddleRight", "paddleWidth", "paddleStyle"};
        for (String field : numbers) {
            assertEquals(field, number(left, field), number(field));
        }
        assertArrayEquals(bricks(left), bricks(game()));
        for (String field : new String[] {"ballX", "ballY", "ballDx", "ballDy"}) {
            assertArrayEquals(field, (int[]) Phone.get(left, field), ints(field));
        }
        assertArrayEquals((boolean[]) Phone.get(left, "ballActive"), (boolean[]) Phone.get(game(), "ballActive"));
        assertArrayEquals((int[][]) Phone.get(left, "bonusItems"), (int[][]) Phone.get(game(), "bonusItems"));
        assertArrayEquals((int[][]) Phone.get(left, "fallingItems"), (int[][]) Phone.get(game(), "fallingItems"));
        assertArrayEquals((byte[][]) Phone.get(left, "brickBonus"), (byte[][]) Phone.get(game(), "brickBonus"));
        leave();

        // With its record store gone, continue has nothing to load and starts level one with 36
        // bricks and 5 lives.
        Phone.deleteStore("BouncerObjectRecordStore");
        Phone.choose(1);
        Phone.waitFor("the first level", BrickBreakerTest::playing);
        assertEquals(0, number("levelIndex"));
        assertEquals(36, number("bricksLeft"));
        assertEquals(5, number("lives"));
        leave();
    }

    @Test
    public void bricksTurnTheBallToughOnesTakeTwoHitsALostBallCostsALifeAndTheLastBrickLoadsTheNextLevel() {
        Phone.start();
        // A BouncerGame of its own, stepped by hand. The arrays read below are its live arrays, so
        // writing into them places the ball and sets its speed for the next stepGame.
        BouncerGame rules = new BouncerGame();
        rules.newGame();
        rules.confirmAction();
        int[] x = (int[]) Phone.get(rules, "ballX");
        int[] y = (int[]) Phone.get(rules, "ballY");
        int[] dx = (int[]) Phone.get(rules, "ballDx");
        int[] dy = (int[]) Phone.get(rules, "ballDy");
        byte[][] grid = (byte[][]) Phone.get(rules, "brickGrid");

        // The ball sits at pixel (78, 30) moving straight up. -6144 is -6 pixels per step in the
        // same fixed point.
        x[0] = 78 << 10;
        y[0] = 30 << 10;
        dx[0] = 0;
        dy[0] = -6144;
        rules.stepGame(0);
        assertTrue("a brick above turns the ball down", dy[0] > 0);
        // The cell hit at row 4, column 5 now holds 9, with one brick fewer and one point scored.
        assertEquals("and starts breaking", 9, grid[4][5]);
        assertEquals(35, number(rules, "bricksLeft"));
        assertEquals(1, number(rules, "score"));

        // Empties the grid to -1 except one brick of value 0 at row 6, column 6. The ball is
        // placed at (82, 30), moving 4 pixels right and 2 down per step.
        for (byte[] row : grid) {
            Arrays.fill(row, (byte) -1);
        }
        grid[6][6] = 0;
        Phone.set(rules, "bricksLeft", 10);
        x[0] = 82 << 10;
        y[0] = 30 << 10;
        dx[0] = 4096;
        dy[0] = 2048;
        rules.stepGame(0);
        assertTrue("a brick at the side turns the ball back", dx[0] < 0);
        // The same hit rule again: the cell goes from 0 to 1 and bricksLeft drops from 10 to 9.
        assertEquals(1, grid[6][6]);
        assertEquals(9, number(rules, "bricksLeft"));

        // A cell set to 12 takes two hits. The first adds a point but keeps the brick counted, and
        // the second removes it and adds two, so the score goes 1, 2, 4.
        grid[6][6] = 12;
        Phone.call(rules, "hitBrick", 6, 6);
        assertEquals("the first hit only cracks a tough brick", 9, number(rules, "bricksLeft"));
        assertEquals(2, number(rules, "score"));
        Phone.call(rules, "hitBrick", 6, 6);
        assertEquals(8, number(rules, "bricksLeft"));
        assertEquals("two points for a tough brick", 4, number(rules, "score"));

        // The ball at (30, 180) falls 6 pixels per step. The first step takes 5 points (4 becomes
        // -1), and the second takes a life and leaves the ball unlaunched.
        x[0] = 30 << 10;
        y[0] = 180 << 10;
        dx[0] = 0;
        dy[0] = 6144;
        rules.stepGame(0);
        assertEquals("a lost ball costs 5 points", -1, number(rules, "score"));
        rules.stepGame(0);
        assertEquals("and a life", 4, number(rules, "lives"));
        assertFalse((Boolean) Phone.get(rules, "launched"));

        // With bricksLeft forced to 1, breaking this value-4 brick finishes the level: hitBrick
        // returns false and levelIndex moves to 1.
        grid[2][2] = 4;
        Phone.set(rules, "bricksLeft", 1);
        assertFalse((Boolean) Phone.call(rules, "hitBrick", 2, 2));
        assertEquals("the last brick loads the next level", 1, number(rules, "levelIndex"));
        // assertEquals on two arrays compares references, so brickGrid must be the levels[1] array
        // itself, not an equal copy.
        assertEquals(((byte[][][]) Phone.get(rules, "levels"))[1], Phone.get(rules, "brickGrid"));
    }
}
