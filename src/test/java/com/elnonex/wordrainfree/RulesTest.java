/*
 * Checks the game's rules on their own: letter frequencies and images, finding words on a board of
 * 8 rows by 7 columns, and turning a pixel top into a row. Boards are built as maps from row to
 * column to character, with a space for an empty cell. The word test waits for the word list to
 * load, and the row test starts a game before it reads rows.
 */
package com.elnonex.wordrainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the game: which letters fall, where words are found and how rows are read. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void commonLettersFallMostAndEachShowsItsOwnImage() throws Exception {
        PlayWordRain game = Player.launchAgreed().game;
        int[] counts = new int[26];
        for (int draw = 0; draw < 1000; draw++) {
            counts[game.getLetter(draw)]++;
        }
        // Over draws 0 to 999, 'e' comes up 132 times, 'a' 95 and 'q' twice, and every letter
        // comes up at least once.
        assertEquals(132, counts['e' - 'a']);
        assertEquals(95, counts['a' - 'a']);
        assertEquals(2, counts['q' - 'a']);
        for (int count : counts) {
            assertTrue(count > 0);
        }
        assertEquals('t', PlayWordRain.letters[game.getLetter(500)]);
        assertEquals(R.drawable.tbutton64x64, PlayWordRain.imageIds[game.getLetter(500)]);
        assertEquals(R.drawable.zbutton64x64, PlayWordRain.imageIds['z' - 'a']);
    }

    /**
     * Rows past the given strings are blank; each string needs at least 7 characters.
     */
    private static TreeMap<Integer, TreeMap<Integer, Character>> board(String... rows) {
        TreeMap<Integer, TreeMap<Integer, Character>> board = new TreeMap<>();
        for (int r = 0; r < 8; r++) {
            TreeMap<Integer, Character> row = new TreeMap<>();
            for (int c = 0; c < 7; c++) {
                row.put(c, r < rows.length ? rows[r].charAt(c) : ' ');
            }
            board.put(r, row);
        }
        return board;
    }

    @Test
    public void wordsAreFoundInsideOneRowOfAdjacentLetters() throws Exception {
        Player player = Player.launchAgreed();
        // Polls until the four-letter word adapter holds more than 1000 entries, since the word
        // check reads from it.
        assertTrue(player.playUntil(5000, () -> PlayWordRain.fourLetterWordsAdapter != null
                && PlayWordRain.fourLetterWordsAdapter.getCount() > 1000));

        HashMap<String, String> match = PlayWordRain.findValidWords(
                board("       ", "       ", "       ", "  word "));
        assertEquals("word", match.get("word"));
        assertEquals("3", match.get("row"));
        assertEquals("2", match.get("col"));

        // A word split over two rows is not found, and neither is one broken by an empty cell.
        assertTrue(PlayWordRain.findValidWords(board("       ", "     wo", "rd     ")).isEmpty());
        assertTrue(PlayWordRain.findValidWords(board("wo rd  ", "qqqqqqq")).isEmpty());
    }

    @Test
    public void rowsAreReadFromTheRowMarkersTops() throws Exception {
        Player player = Player.launchAgreed();
        player.startGame(1);
        player.play(200);
        PlayWordRain game = player.game;
        // Row 7 covers tops from 282 up, so 281 is still row 6; top 43 is row 1, and 0 or a
        // negative top is row 0.
        assertEquals(7, game.getRow(301));
        assertEquals(7, game.getRow(282));
        assertEquals(6, game.getRow(281));
        assertEquals(1, game.getRow(43));
        assertEquals(0, game.getRow(0));
        assertEquals(0, game.getRow(-30));
        player.quitGame();
    }
}
