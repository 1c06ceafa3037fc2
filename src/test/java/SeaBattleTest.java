/*
 * Plays the sea battle on the running MIDlet and checks placement and shooting rules on a
 * GameBoard of its own. Grids are 10 by 10 byte arrays indexed [row][col]. Values 0 to 49 count as
 * ship segments, 50 is untried water and 51 is tried water. playing(state, phase) reads the
 * board's own state and phase: 1 and 2 is the opening banner, 1 and 3 is placing, 3 and 3 is the
 * player's turn, and 4 and 2 is the result. placeAllShips repeats placeShip for as long as the
 * state stays 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SeaBattleTest {

    private static GameBoard board() {
        return Phone.screen().seaScene;
    }

    private static int number(String field) {
        return ((Number) Phone.get(board(), field)).intValue();
    }

    /**
     * Copies every row, so later moves on the live grid leave the snapshot unchanged.
     */
    private static byte[][] grid(String field) {
        byte[][] grid = (byte[][]) Phone.get(board(), field);
        byte[][] copy = new byte[10][];
        for (int row = 0; row < 10; row++) {
            copy[row] = grid[row].clone();
        }
        return copy;
    }

    private static int segments(byte[][] grid) {
        int count = 0;
        for (byte[] row : grid) {
            for (byte cell : row) {
                // Negative hit marks and the water values 50 and 51 fall outside this range, so
                // only segments still afloat are counted.
                if (cell >= 0 && cell < 50) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean playing(int state, int phase) {
        // idle(5) and the null check come first, so the board's fields are read only once the
        // scene is shown.
        return Phone.idle(5) && board() != null && board().state == state && board().phase == phase;
    }

    /** Opens the sea battle's options and picks "new game" (0) or "continue" (1). */
    private static void enter(int option) {
        Phone.start();
        Phone.openGame(0);
        Phone.choose(option);
    }

    private static void newGameToPlacement() {
        enter(0);
        Phone.waitFor("the opening banner", () -> playing(1, 2));
        Phone.tap(Phone.FIRE);
        Phone.waitFor("placing", () -> playing(1, 3));
    }

    /**
     * Keeps fire down until shipIndex rises, releasing it only then rather than after tap's fixed
     * 30 ms. Settling before and after keeps other key events out of the way.
     */
    private static void placeShip() {
        int ship = number("shipIndex");
        Phone.settle();
        Phone.screen().KEYPRESSED(Phone.FIRE);
        Phone.waitFor("the ship to be placed", () -> number("shipIndex") > ship);
        Phone.screen().KEYRELEASED(Phone.FIRE);
        Phone.settle();
    }

    private static void placeAllShips() {
        while (board().state == 1) {
            placeShip();
        }
        Phone.waitFor("the player's turn", () -> playing(3, 3));
    }

    private static void leave() {
        Phone.tap(Phone.BACK);
        Phone.waitFor("the game options", () -> Phone.idle(4));
    }

    @Test
    public void placementMovesTurnsPlacesClearsAndLeadsToBattle() {
        newGameToPlacement();
        assertEquals(0, number("shipIndex"));
        // Moves the first ship down while it is horizontal and above row 3, or left while it is
        // vertical and right of column 6, one awaited step at a time.
        while ((Boolean) Phone.get(board(), "horizontal") ? number("cursorRow") < 3 : number("cursorCol") > 6) {
            int before = number("cursorCol") + number("cursorRow");
            Phone.tap((Boolean) Phone.get(board(), "horizontal") ? Phone.DOWN : Phone.LEFT);
            Phone.waitFor("the ship to move", () -> number("cursorCol") + number("cursorRow") != before);
        }
        boolean horizontal = (Boolean) Phone.get(board(), "horizontal");
        // In this spot fire turns the ship instead of placing it, as the wait on horizontal shows.
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the ship to turn", () -> (Boolean) Phone.get(board(), "horizontal") != horizontal);
        // A step out and a step back. The second step must change the position read after the
        // first, so moving works in both directions once the ship has turned.
        Phone.tap(horizontal ? Phone.UP : Phone.RIGHT);
        int col = number("cursorCol");
        int row = number("cursorRow");
        Phone.tap(horizontal ? Phone.DOWN : Phone.LEFT);
        Phone.waitFor("the ship to move back", () -> number("cursorCol") + number("cursorRow") != col + row);
        placeShip();
        // The first ship has 4 segments. Key '9' clears the fleet and sends placement back to ship
        // 0.
        assertEquals(4, segments(grid("playerGrid")));
        Phone.tap('9');
        Phone.waitFor("the fleet to be cleared", () -> number("shipIndex") == 0);
        assertEquals(0, segments(grid("playerGrid")));
        placeAllShips();
        // Each fleet totals 20 segments once all ships are down.
        assertEquals("own fleet", 20, segments(grid("playerGrid")));
        assertEquals("the phone's fleet", 20, segments(grid("enemyGrid")));
        leave();
    }

    @Test
    public void lastShotShowsTheResultSavesTheScoreAndFireReturns() throws Exception {
        newGameToPlacement();
        placeAllShips();
        // Rewrites the live enemyGrid to tried water except one segment under the cursor. With
        // playerSunk at 9, this shot sinks the tenth ship and ends the game.
        byte[][] enemy = (byte[][]) Phone.get(board(), "enemyGrid");
        for (byte[] row : enemy) {
            Arrays.fill(row, (byte) 51);
        }
        enemy[number("cursorRow")][number("cursorCol")] = 3;
        Phone.set(board(), "playerSunk", (byte) 9);
        StatisticsTest.deleteStore();
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the result", () -> playing(4, 2));
        assertEquals(10, number("playerSunk"));
        // record(0) reads the sea battle statistics, which were cleared just before the shot.
        assertArrayEquals("one win with all ten ships left", new int[] {1, 1, 0, 0, 10, 0, 0, 0}, StatisticsTest.record(0));
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the game options", () -> Phone.idle(4));
        assertEquals(0, Phone.selected());
    }

    @Test
    public void leaveAndContinueRestorePlacementAndBattle() throws Exception {
        newGameToPlacement();
        placeShip();
        placeShip();
        byte[][] own = grid("playerGrid");
        // Placement fields that continue must bring back, read after two ships are down.
        String[] placing = {"shipIndex", "pieceOffset", "cursorCol", "cursorRow", "shipEndCol", "shipEndRow", "viewCol", "viewRow"};
        int[] before = new int[placing.length];
        for (int i = 0; i < placing.length; i++) {
            before[i] = number(placing[i]);
        }
        boolean horizontal = (Boolean) Phone.get(board(), "horizontal");
        leave();
        assertEquals("continue is offered", 1, Phone.selected());
        Phone.choose(1);
        Phone.waitFor("placing again", () -> playing(1, 3));
        assertArrayEquals(own, grid("playerGrid"));
        for (int i = 0; i < placing.length; i++) {
            assertEquals(placing[i], before[i], number(placing[i]));
        }
        assertEquals(horizontal, Phone.get(board(), "horizontal"));

        placeAllShips();
        Phone.tap(Phone.FIRE);
        Phone.settle();
        // The cell under the cursor is no longer 50, so the shot landed, and the game is back on
        // the player's turn.
        assertTrue("a shot was fired", playing(3, 3) && grid("enemyGrid")[number("cursorRow")][number("cursorCol")] != 50);
        // A ship the shot sank flashes until its hits turn to wreck, which a save does at once.
        Phone.waitFor("the sunk ship to stop flashing", () -> !(Boolean) Phone.get(board(), "hitPending"));
        byte[][] enemy = grid("enemyGrid");
        own = grid("playerGrid");
        // Battle fields, including the phone's search state, that continue must bring back.
        String[] battle = {"cursorCol", "cursorRow", "playerSunk", "enemySunk", "searchStep", "direction", "targetCol", "targetRow"};
        before = new int[battle.length];
        for (int i = 0; i < battle.length; i++) {
            before[i] = number(battle[i]);
        }
        leave();
        Phone.choose(1);
        Phone.waitFor("the battle again", () -> playing(3, 3));
        assertArrayEquals(enemy, grid("enemyGrid"));
        assertArrayEquals(own, grid("playerGrid"));
        for (int i = 0; i < battle.length; i++) {
            assertEquals(battle[i], before[i], number(battle[i]));
        }
        leave();
    }

    @Test
    public void continueWithoutASavedGameStartsANewOne() {
        Phone.start();
        // Without the sea battle's record store, continue starts a new game: the banner first,
        // then placement from ship 0.
        Phone.deleteStore("NavalBattleObjectRecordStore");
        enter(1);
        Phone.waitFor("the opening banner", () -> playing(1, 2));
        Phone.tap(Phone.FIRE);
        Phone.waitFor("placing", () -> playing(1, 3));
        assertEquals(0, number("shipIndex"));
        leave();
    }

    @Test
    public void rulesOfPlacingAndShooting() {
        Phone.start();
        GameBoard rules = new GameBoard();
        byte[][] water = new byte[10][10];
        for (byte[] row : water) {
            Arrays.fill(row, (byte) 50);
        }
        // A single segment (value 3) at row 4, column 4. canPlaceAt takes the column first and
        // then the row.
        water[4][4] = 3;
        Phone.set(rules, "shipIndex", (byte) 6);
        Phone.set(rules, "horizontal", false);
        // Ship 6 standing at (5, 5) would touch that segment at a corner. At (4, 6), row 5 stays
        // water between them.
        assertFalse("touching at a corner", (Boolean) Phone.call(rules, "canPlaceAt", 5, 5, water));
        assertTrue("one cell of water between", (Boolean) Phone.call(rules, "canPlaceAt", 4, 6, water));
        Phone.set(rules, "shipIndex", (byte) 0);
        Phone.set(rules, "horizontal", true);
        // Ship 0 is four cells long. Lying at row 3, it covers columns 0 to 3, and its last cell
        // is diagonal to (4, 4); one row higher it is clear.
        assertFalse("a long ship reaching the ring", (Boolean) Phone.call(rules, "canPlaceAt", 0, 3, water));
        assertTrue((Boolean) Phone.call(rules, "canPlaceAt", 0, 2, water));

        byte[][] enemy = new byte[10][10];
        for (byte[] row : enemy) {
            Arrays.fill(row, (byte) 50);
        }
        // A two-cell ship at row 0, columns 8 and 9, and a one-cell ship at row 9, column 0. The
        // player's grid and the sunk flags start empty.
        enemy[0][8] = 10;
        enemy[0][9] = 11;
        enemy[9][0] = 3;
        Phone.set(rules, "enemyGrid", enemy);
        Phone.set(rules, "playerGrid", new byte[10][10]);
        Phone.set(rules, "shipSunkFlags", new byte[10]);
        Phone.set(rules, "phase", (byte) 3);
        // fireAt returns true when the shooter keeps the turn. A hit turns 10 into -11 and leaves
        // the neighbours untouched while the ship still floats.
        assertTrue("a hit keeps the turn", (Boolean) Phone.call(rules, "fireAt", 8, 0, (byte) 1));
        assertEquals(-11, enemy[0][8]);
        assertEquals(0, number(rules, "playerSunk"));
        assertEquals("no ring while the ship floats", 50, enemy[1][8]);
        assertTrue("a repeated shot keeps the turn", (Boolean) Phone.call(rules, "fireAt", 8, 0, (byte) 1));
        assertEquals(3, rules.phase);
        // Hitting the second segment sinks the ship. playerSunk becomes 1, and the cells around it
        // inside the grid (row 1 columns 7 to 9 and row 0 column 7) turn to 51, while row 2 stays
        // 50.
        assertTrue((Boolean) Phone.call(rules, "fireAt", 9, 0, (byte) 1));
        assertEquals("the last segment sinks the ship", 1, number(rules, "playerSunk"));
        assertArrayEquals(new byte[] {50, 51, 51, 51}, new byte[] {enemy[2][8], enemy[1][7], enemy[1][8], enemy[1][9]});
        assertEquals(51, enemy[0][7]);
        // A miss marks the cell 51 and hands the turn over. Shooting that 51 cell again keeps the
        // turn.
        assertFalse("a miss hands the turn over", (Boolean) Phone.call(rules, "fireAt", 5, 5, (byte) 1));
        assertEquals(51, enemy[5][5]);
        assertTrue("tried water keeps the turn", (Boolean) Phone.call(rules, "fireAt", 5, 5, (byte) 1));

        // The same grid now stands in as the player's fleet for the phone's shot. markHit at
        // column 0, row 9 with side 2 sinks the one-cell ship there.
        Phone.set(rules, "playerGrid", enemy);
        Phone.set(rules, "hunting", true);
        Phone.call(rules, "markHit", 0, 9, (byte) 2, enemy);
        assertEquals("the phone sank a one-cell ship", 1, number(rules, "enemySunk"));
        assertEquals(1, ((byte[]) Phone.get(rules, "shipSunkFlags"))[6]);
        assertTrue((Boolean) Phone.get(rules, "hunting"));
        // The three cells around that corner ship become tried water, hunting stays true and flag
        // 6 of shipSunkFlags is set.
        assertArrayEquals(new byte[] {51, 51, 51}, new byte[] {enemy[8][0], enemy[8][1], enemy[9][1]});
    }

    private static int number(Object target, String field) {
        return ((Number) Phone.get(target, field)).intValue();
    }
}
