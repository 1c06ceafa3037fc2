/*
 * Checks the statistics kept in the record store STORE. Each test deletes the store first, then
 * saves scores through MainCanvas.saveScore or opens the statistics screen, and reads the three
 * eight-int records back with record(). The tests pin how saveScore fills and rebuilds the records
 * and how the screen renders them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class StatisticsTest {

    private static final String STORE = "Record11RecordStore";

    /**
     * Opens the store without creating it, requires exactly three records and decodes record index
     * + 1 as eight big-endian ints, since record IDs start at 1; the store is closed even when an
     * assertion fails.
     */
    static int[] record(int index) throws RecordStoreException, IOException {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        try {
            assertEquals(3, store.getNumRecords());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(index + 1)));
            int[] values = new int[8];
            for (int i = 0; i < 8; i++) {
                values[i] = in.readInt();
            }
            return values;
        } finally {
            store.closeRecordStore();
        }
    }

    /** Leaves no store behind, as on a phone where the game never ran. */
    static void deleteStore() {
        Phone.screen().recordStore = null;
        Phone.deleteStore(STORE);
    }

    @Test
    public void statisticsScreenShowsTheSavedScoreAndScrolls() {
        MainCanvas canvas = Phone.start();
        deleteStore();
        // A second value two digits longer than the first still gets only one separator.
        canvas.saveScore(0, 1, 7, 400);
        Phone.openGame(0);
        Phone.choose(3);
        Phone.waitFor("the statistics", () -> Phone.idle(7) && Phone.get(canvas, "loadedText") != null);
        byte[][] text = (byte[][]) Phone.get(canvas, "loadedText");
        assertEquals(7, text.length);
        byte one = canvas.digitIndices[1];
        assertEquals("games played", one, text[0][text[0].length - 1]);
        assertEquals("wins", one, text[1][text[1].length - 1]);
        // Expected end of the best-result row for saveScore(0, 1, 7, 400): the digit 7, the single
        // byte 13 between the values, then 4, 0, 0.
        byte[] best = {canvas.digitIndices[7], 13, canvas.digitIndices[4], canvas.digitIndices[0], canvas.digitIndices[0]};
        byte[] tail = new byte[5];
        System.arraycopy(text[4], text[4].length - 5, tail, 0, 5);
        assertArrayEquals("the best result", best, tail);
        Phone.tap(Phone.DOWN);
        Phone.waitFor("a scroll", () -> ((Number) Phone.get(canvas, "scrollIndex")).intValue() == 1);
        Phone.tap(Phone.BACK);
        Phone.waitFor("the game options", () -> Phone.idle(4));
        // Back lands on the game options with entry 3, the statistics, still selected.
        assertEquals(3, Phone.selected());
    }

    @Test
    public void missingStoreIsMadeWithZerosAndTheBrickBreakerShowsItsRecord() throws Exception {
        MainCanvas canvas = Phone.start();
        deleteStore();
        Phone.openGame(2);
        Phone.choose(3);
        Phone.waitFor("the statistics", () -> Phone.idle(7) && Phone.get(canvas, "loadedText") != null);
        byte[][] text = (byte[][]) Phone.get(canvas, "loadedText");
        assertEquals(4, text.length);
        assertEquals(0, ((Number) Phone.get(canvas, "reservedRows")).intValue());
        assertEquals(canvas.digitIndices[0], text[3][text[3].length - 1]);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new int[8], record(i));
        }
        Phone.tap(Phone.BACK);
        Phone.waitFor("the game options", () -> Phone.idle(4));
    }

    @Test
    public void saveScoreCountsCategoriesAndKeepsTheBestResults() throws Exception {
        MainCanvas canvas = Phone.start();
        deleteStore();
        canvas.saveScore(1, 1, 40, 24);
        canvas.saveScore(1, 1, 33, 31);
        canvas.saveScore(1, 1, 40, 2);
        canvas.saveScore(1, 2, 50, 14);
        canvas.saveScore(1, 3, 0, 0);
        // Five saves for game 1 give five games, three in category 1 and one each in 2 and 3, then
        // the best pair for category 1, where the later 40, 2 does not displace 40, 24, and for
        // category 2.
        assertArrayEquals(new int[] {5, 3, 1, 1, 40, 24, 50, 14}, record(1));
        assertArrayEquals(new int[8], record(0));

        // For game 2, slots 2 and 3 take the second and third arguments of the best save; the
        // equal 120 and the lower 90 leave 3, 120 in place.
        canvas.saveScore(2, 3, 120, 0);
        canvas.saveScore(2, 5, 120, 0);
        canvas.saveScore(2, 2, 90, 0);
        assertArrayEquals("only a strictly larger score replaces the record", new int[] {0, 0, 3, 120, 0, 0, 0, 0}, record(2));
        canvas.saveScore(2, 4, 121, 0);
        assertArrayEquals(new int[] {0, 0, 4, 121, 0, 0, 0, 0}, record(2));
    }

    @Test
    public void aStoreWithTheWrongNumberOfRecordsIsRebuilt() throws Exception {
        MainCanvas canvas = Phone.start();
        deleteStore();
        // A store with one record instead of three, which saveScore must rebuild as three records
        // counting only the new save.
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();
        canvas.saveScore(0, 2, 6, 9);
        assertArrayEquals(new int[] {1, 0, 1, 0, 0, 0, 6, 9}, record(0));
        assertArrayEquals(new int[8], record(1));
    }
}
