/*
 * Plays reversi on the running MIDlet through Phone and checks the rules on a ReversiBoard of its
 * own. Boards are 8 by 8 byte arrays indexed [row][col], where 2 is the player, 1 the phone and 0
 * empty. legalMoves marks a cell 6 for the player's moves and 5 for the phone's. newGame picks a
 * difficulty on the title screen, moveCursorTo and playFrom enter a move, and leave returns to the
 * game options. StatisticsTest.record(1) reads the results saved when a game ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ReversiTest {

    private static ReversiBoard board() {
        return Phone.screen().reversiScene;
    }

    private static boolean ready() {
        // The board takes keys only when the canvas is idle in state 5, input is enabled and the
        // difficulty title is gone.
        return Phone.idle(5) && board() != null && board().inputReady && !board().titleShowing;
    }

    /**
     * Copies every row, so the snapshot stays fixed while the live board changes.
     */
    private static byte[][] cells(ReversiBoard reversi) {
        byte[][] live = (byte[][]) Phone.get(reversi, "board");
        byte[][] copy = new byte[8][];
        for (int row = 0; row < 8; row++) {
            copy[row] = live[row].clone();
        }
        return copy;
    }

    /** Rows of 'W' (the player), 'B' (the phone) and '.', from the top; later rows are empty. */
    private static void setBoard(ReversiBoard reversi, String... rows) {
        byte[][] live = (byte[][]) Phone.get(reversi, "board");
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Short or missing rows read as '.', so "WB" alone leaves the rest of the board
                // empty.
                char c = row < rows.length && col < rows[row].length() ? rows[row].charAt(col) : '.';
                live[row][col] = (byte) (c == 'W' ? 2 : c == 'B' ? 1 : 0);
            }
        }
    }

    private static int count(byte[][] cells, int side) {
        int n = 0;
        for (byte[] row : cells) {
            for (byte cell : row) {
                n += cell == side ? 1 : 0;
            }
        }
        return n;
    }

    private static void newGame(int difficultyKey) {
        Phone.start();
        Phone.openGame(1);
        Phone.choose(0);
        Phone.waitFor("the difficulty title", () -> Phone.idle(5) && board() != null && board().titleShowing);
        Phone.tap(difficultyKey);
        Phone.waitFor("the board", ReversiTest::ready);
    }

    private static void moveCursorTo(int col, int row) {
        // Moves one key at a time, column first and then row, and waits after each tap so the next
        // choice sees the moved cursor.
        while (number("cursorX") != col || number("cursorY") != row) {
            int x = number("cursorX");
            int y = number("cursorY");
            Phone.tap(x < col ? Phone.RIGHT : x > col ? Phone.LEFT : y < row ? Phone.DOWN : Phone.UP);
            Phone.waitFor("the cursor", () -> number("cursorX") != x || number("cursorY") != y);
        }
    }

    private static int number(String field) {
        return ((Number) Phone.get(board(), field)).intValue();
    }

    /** Sets up a position with the player to move and plays the player's move at col, row. */
    private static void playFrom(int col, int row, String... rows) {
        setBoard(board(), rows);
        // Recomputes legalMoves for the player, so the fire press is judged against the board just
        // written rather than the previous position.
        Phone.call(board(), "computeLegalMoves", (byte) 2);
        Phone.set(board(), "cursorX", (byte) col);
        Phone.set(board(), "cursorY", (byte) row);
        Phone.tap(Phone.FIRE);
    }

    private static void leave() {
        Phone.tap(Phone.BACK);
        Phone.waitFor("the game options", () -> Phone.idle(4));
    }

    @Test
    public void theTitleKeysPickTheDepthAndTheBoardStarts() {
        // On the title, '1' gives depth 1, up gives 2 and '3' gives 4.
        int[] keys = {'1', Phone.UP, '3'};
        int[] depths = {1, 2, 4};
        for (int i = 0; i < keys.length; i++) {
            newGame(keys[i]);
            assertEquals(depths[i], board().level);
            byte[][] cells = cells(board());
            // The usual start: phone discs at (3,3) and (4,4), player discs at (3,4) and (4,3),
            // four in all. The player's four openings are marked 6.
            assertArrayEquals(new byte[] {1, 2, 2, 1}, new byte[] {cells[3][3], cells[3][4], cells[4][3], cells[4][4]});
            assertEquals(4, count(cells, 1) + count(cells, 2));
            byte[][] marks = (byte[][]) Phone.get(board(), "legalMoves");
            assertArrayEquals("the player's moves are marked", new byte[] {6, 6, 6, 6}, new byte[] {marks[2][3], marks[3][2], marks[4][5], marks[5][4]});
            leave();
        }
    }

    @Test
    public void aLegalMoveFlipsAndThePhoneAnswersAnIllegalOneDoesNothing() {
        newGame('2');
        // Column 3, row 2 is one of the marked openings, and it flips the phone's disc at row 3,
        // column 3.
        moveCursorTo(3, 2);
        Phone.tap(Phone.FIRE);
        Phone.settle();
        assertTrue(ready());
        byte[][] cells = cells(board());
        assertEquals(2, cells[2][3]);
        // Four discs plus the player's new one make 5. A count of 6 shows the phone placed its
        // answer before input was ready again.
        assertEquals("the phone answered", 6, count(cells, 1) + count(cells, 2));
        assertTrue(count(cells, 1) >= 2);
        // The corner is not a legal move in this position, so fire leaves the board as it was.
        moveCursorTo(0, 0);
        Phone.tap(Phone.FIRE);
        Phone.settle();
        assertArrayEquals(cells, cells(board()));
        leave();
    }

    @Test
    public void gameOverShowsTheResultSavesItAndFireReturns() throws Exception {
        newGame('1');
        StatisticsTest.deleteStore();
        // Row 0 holds W then B. Playing at column 2 flips the B, leaving 3 player discs and none
        // for the phone, so neither side can move and the game ends at once.
        playFrom(2, 0, "WB");
        Phone.settle();
        assertTrue(board().gameOver);
        assertEquals(0, Phone.screen().sideOffset);
        byte[][] overlay = (byte[][]) Phone.get(board(), "overlay");
        byte zero = Phone.screen().digitIndices[0];
        byte three = Phone.screen().digitIndices[3];
        byte[] score = overlay[overlay.length - 1];
        // Bytes 5 to 11 of the overlay's last row hold the digits 0 3 and 0 0 as digitIndices
        // glyphs, with fixed bytes between them.
        assertArrayEquals("you 03 : 00", new byte[] {zero, three, 47, 13, 47, zero, zero}, Arrays.copyOfRange(score, 5, 12));
        // The store was deleted before the move, so this record holds only this game.
        assertArrayEquals("a win by 3 to 0", new int[] {1, 1, 0, 0, 3, 0, 0, 0}, StatisticsTest.record(1));
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the game options", () -> Phone.idle(4));
        assertEquals(0, Phone.selected());
    }

    @Test
    public void passesLetTheOtherSidePlayOnUntilNeitherCanMove() throws Exception {
        newGame('1');
        Object noMove = Phone.get(board(), "noMoveText");
        // The same opening move, but row 7 now holds W then B. The phone's only disc, at row 7,
        // column 1, lies between the player's edge disc and nothing, so it closes no run and the
        // phone must pass. The player keeps a move at row 7, column 2.
        playFrom(2, 0, "WB", "", "", "", "", "", "", "WB");
        // overlay becomes the very noMoveText object while the phone's pass is shown.
        Phone.waitFor("the phone's pass", () -> Phone.get(board(), "overlay") == noMove);
        Phone.settle();
        assertTrue(ready());
        assertFalse(board().gameOver);
        byte[][] cells = cells(board());
        assertEquals("the phone did not move", 1, count(cells, 1));
        assertEquals(6, ((byte[][]) Phone.get(board(), "legalMoves"))[7][2]);

        StatisticsTest.deleteStore();
        Object pass = Phone.get(board(), "passText");
        // After the player's move, the phone has two closed runs, row 4 (B W) and row 7 (B W W),
        // and the player has none. The phone therefore plays both, at row 4, column 2 and row 7,
        // column 3, with the player passing between, ending 7 to 3.
        playFrom(2, 0, "WB", "", "", "", "BW", "", "", "BWW");
        Phone.waitFor("the player's pass", () -> Phone.get(board(), "overlay") == pass);
        Phone.settle();
        assertTrue(board().gameOver);
        cells = cells(board());
        assertEquals("the phone played twice", 7, count(cells, 1));
        assertEquals(3, count(cells, 2));
        // The store was cleared just before, so only this loss of 3 to 7 is counted.
        assertArrayEquals("a loss by 3 to 7", new int[] {1, 0, 1, 0, 0, 0, 7, 3}, StatisticsTest.record(1));
        Phone.tap(Phone.BACK);
        Phone.waitFor("the game options", () -> Phone.idle(4));
    }

    @Test
    public void leaveAndContinueRestoreTheGameAndWithoutASaveANewOneStarts() throws Exception {
        newGame('3');
        // Column 4, row 5 is an opening move. After the phone replies, the cursor is parked at (6,
        // 6) so that its position is part of what continue must restore.
        moveCursorTo(4, 5);
        Phone.tap(Phone.FIRE);
        Phone.settle();
        moveCursorTo(6, 6);
        byte[][] cells = cells(board());
        leave();
        assertEquals("continue is offered", 1, Phone.selected());
        Phone.choose(1);
        Phone.waitFor("the board", ReversiTest::ready);
        assertArrayEquals(cells, cells(board()));
        assertEquals(4, board().level);
        assertEquals(6, number("cursorX"));
        assertEquals(6, number("cursorY"));
        // flipRows comes back with 4 rows, the same number as the depth restored above.
        assertEquals(4, ((byte[][]) Phone.get(board(), "flipRows")).length);
        leave();

        // Without the reversi store, continue falls back to the difficulty title, and no input is
        // taken until a key picks the depth.
        Phone.deleteStore("ReversiObjectRecordStore");
        Phone.choose(1);
        Phone.waitFor("the difficulty title", () -> Phone.idle(5) && board() != null && board().titleShowing);
        Phone.settle();
        assertFalse("no input before a difficulty is chosen", board().inputReady);
        Phone.tap('2');
        Phone.waitFor("the board", ReversiTest::ready);
        assertEquals(4, count(cells(board()), 1) + count(cells(board()), 2));
        leave();
    }

    @Test
    public void flipsRunInAllEightDirectionsOnlyWhenClosedAndTheSearchRestoresTheBoard() {
        Phone.start();
        // A board of its own at the depth '3' selects, with the player (2) to move.
        ReversiBoard rules = new ReversiBoard();
        rules.setDifficulty((byte) '3');
        Phone.set(rules, "currentPlayer", (byte) 2);
        // Row 2, column 2 is empty and ringed by phone discs, each backed by a player disc in the
        // same direction, so one move closes all eight directions.
        setBoard(rules, "W.W.W", ".BBB", "WB.BW", ".BBB", "W.W.W");
        byte[][] marks = (byte[][]) Phone.call(rules, "computeLegalMoves", (byte) 2);
        assertEquals(6, marks[2][2]);
        Phone.call(rules, "applyMove", 2, 2, 0);
        byte[][] after = cells(rules);
        // Eight flips plus the placed disc raise the player from 8 to 17 discs and leave the phone
        // none. undoMove, given the same 0, must give all 8 back.
        assertEquals("eight discs flipped", 8, ((byte[]) Phone.get(rules, "flipCount"))[0]);
        assertEquals(17, count(after, 2));
        assertEquals(0, count(after, 1));
        Phone.call(rules, "undoMove", 0);
        assertEquals(8, count(cells(rules), 1));

        // Row 2 has runs of B reaching both side edges. Column 3 has a B above with only empty
        // cells beyond it, and a B below followed by a gap before the W at row 5. Row 2, column 3
        // therefore closes nothing and stays unmarked.
        setBoard(rules, "", "...B", "BBB.BBBB", "...B", "", "...W");
        marks = (byte[][]) Phone.call(rules, "computeLegalMoves", (byte) 2);
        assertEquals("a run to the edge or to a gap flips nothing", 0, marks[2][3]);
        // A W at row 0, column 3 closes only the upward run, so exactly one disc flips, while the
        // rest of row 2 and row 3's disc stay with the phone.
        setBoard(rules, "...W", "...B", "BBB.BBBB", "...B", "", "...W");
        marks = (byte[][]) Phone.call(rules, "computeLegalMoves", (byte) 2);
        assertEquals(6, marks[2][3]);
        Phone.call(rules, "applyMove", 3, 2, 0);
        assertEquals("only the closed run flips", 1, ((byte[]) Phone.get(rules, "flipCount"))[0]);
        after = cells(rules);
        assertEquals(2, after[1][3]);
        assertArrayEquals(new byte[] {1, 1, 1, 2, 1, 1, 1, 1}, after[2]);
        assertEquals(1, after[3][3]);

        // A mixed position with the phone (1) to move. findBestMove must undo every trial move of
        // its search, and its answer, row times 8 plus column, must be marked 5 for the phone.
        setBoard(rules, ".W", ".W.B.B", ".WBB.BB", "...BWBW", "...WBW", ".....BW");
        Phone.set(rules, "currentPlayer", (byte) 1);
        byte[][] before = cells(rules);
        int move = (Integer) Phone.call(rules, "findBestMove");
        assertArrayEquals("the search leaves the board as it found it", before, cells(rules));
        marks = (byte[][]) Phone.call(rules, "computeLegalMoves", (byte) 1);
        assertEquals("the phone's move is legal", 5, marks[move / 8][move % 8]);
    }
}
