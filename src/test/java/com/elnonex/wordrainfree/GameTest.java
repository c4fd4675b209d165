/*
 * Plays the game screen in real time through Player, laying landed letters straight onto the board
 * and then checking the falling block, its controls, words, game over and Back. Each test starts
 * at difficulty 1, which the menu sets for level 5. Columns are 41 px wide and rows 43 px high, so
 * row 7 starts at top 301. Game state is read from PlayWordRain's static fields such as speed,
 * score and gameOn. endGame quits any running game after each test so that its block-loop thread
 * cannot run on into the next test.
 */
package com.elnonex.wordrainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game screen: falling letters, their controls, words, game over and Back. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private Player player;

    /**
     * Runs even after a failed assertion; quitGame waits up to five seconds for the loop thread to
     * end.
     */
    @After
    public void endGame() throws Exception {
        if (player != null) {
            player.quitGame();
        }
    }

    private Player startAtLevel5() throws Exception {
        player = Player.launchAgreed();
        player.startGame(1);
        return player;
    }

    @Test
    public void startedGameDropsLettersStepByStepAndStacksThemInTheirColumn() throws Exception {
        startAtLevel5();
        assertTrue(player.shown(R.id.gamescreen));
        assertTrue(player.shown(R.id.left) && player.shown(R.id.flip) && player.shown(R.id.right));
        assertFalse(player.shown(R.id.a2button));
        // A full floor in row 7, at top 301, so the first letter must stop in row 6 just above it.
        player.layRow(7, "qqqqqqq");

        assertTrue(player.playUntil(3000, () -> player.falling() != null));
        int firstTop = Player.top(player.falling());
        assertTrue(player.playUntil(1000, () -> Player.top(player.falling()) > firstTop));
        // Once the letter has moved, its top is a multiple of 3. The count of 8 is the seven floor
        // letters plus one falling single.
        assertEquals(0, Player.top(player.falling()) % 3);
        assertEquals(8, player.letterCount());

        ImageView dropped = player.falling();
        dropped.performClick();
        // After the tap the letter lands, so 9 or more letters means 7 floor letters, 1 landed
        // letter and at least one new one.
        assertTrue(player.playUntil(4000, () -> player.letterCount() >= 9)); // a single or a pair follows
        // landedBesides skips the new falling view and every letter at top 301, the floor, so what
        // it finds is the letter that landed; that letter must sit in row 6 on a column boundary.
        ImageView landed = player.landedBesides(player.falling(), 301);
        assertEquals(6, player.game.getRow(landed.getTop()));
        assertEquals(0, landed.getLeft() % 41);
        assertFalse(player.game.isEmptySlot(6, landed.getLeft() / 41));
    }

    @Test
    public void controlsMoveWithinTheBoardFlipPairsAndDropFast() throws Exception {
        startAtLevel5();
        assertTrue(player.playUntil(3000, () -> player.falling() != null));
        View left = player.view(R.id.left);
        View right = player.view(R.id.right);
        // Seven lefts reach column 0 from any of the seven columns and go no further; eight rights
        // then stop at column 6, and one left gives 5.
        for (int i = 0; i < 7; i++) {
            left.performClick();
        }
        player.play(300);
        assertEquals(0, Player.column(player.falling()));
        for (int i = 0; i < 8; i++) {
            right.performClick();
        }
        player.play(300);
        assertEquals(6, Player.column(player.falling()));
        left.performClick();
        player.play(300);
        assertEquals(5, Player.column(player.falling()));

        // For example, top 129 gives row 3; the wall in column 6 covers that row and the two below
        // it, so the right move must be refused. The wall is removed afterwards so it cannot block
        // later blocks.
        int row = Player.top(player.falling()) / 43;
        View[] wall = {player.lay('q', 6, row), player.lay('q', 6, row + 1), player.lay('q', 6, row + 2)};
        right.performClick();
        player.play(300);
        assertEquals(5, Player.column(player.falling()));
        for (View v : wall) {
            player.board().removeView(v);
        }

        long start = System.currentTimeMillis();
        // Tapping sets the static speed to 20, and a new block near the top, under 20 px, must
        // follow within 3.5 s of wall time.
        player.falling().performClick();
        assertEquals(20, PlayWordRain.speed);
        ImageView tapped = player.falling();
        assertTrue(player.playUntil(4000, () -> player.falling() != tapped && Player.top(player.falling()) < 20));
        assertTrue(System.currentTimeMillis() - start < 3500);

        // Pairs come about one block in five. Singles land fast on a floor in row 3, each
        // cleared away once it has landed.
        player.layRow(3, "qqqqqqq");
        // Waits for a pair, which the loop takes to be blockType 1, with its second view attached
        // and a top between 3 and 40, so the flip and moves happen high up. Singles are tapped to
        // drop fast; a single resting on the row-3 floor has top 86, which is past 80, so it is
        // removed.
        assertTrue(player.playUntil(60000, () -> {
            HashMap<?, ?> views = (HashMap<?, ?>) player.board().getTag();
            ImageView f = player.falling();
            if (f == null || PlayWordRain.blockType == 1) {
                return f != null && Player.top(f) > 3 && Player.top(f) < 40 && views.get(2) != null
                        && ((View) views.get(2)).getParent() != null;
            }
            if (Player.top(f) > 80) {
                player.board().removeView(f);
            } else if (PlayWordRain.speed != 20) {
                f.performClick();
            }
            return false;
        }));
        HashMap<?, ?> pair = (HashMap<?, ?>) player.board().getTag();
        char first = Player.letter((View) pair.get(1));
        char second = Player.letter((View) pair.get(2));
        // Flip must swap the letters held in views 1 and 2 of the board's tag map.
        player.view(R.id.flip).performClick();
        player.play(300);
        pair = (HashMap<?, ?>) player.board().getTag();
        assertEquals(second, Player.letter((View) pair.get(1)));
        assertEquals(first, Player.letter((View) pair.get(2)));

        // Eight rights stop the pair with its first view in column 5 and its second in column 6,
        // so both stay inside the seven columns.
        for (int i = 0; i < 8; i++) {
            right.performClick();
        }
        player.play(300);
        pair = (HashMap<?, ?>) player.board().getTag();
        assertEquals(5, Player.column((View) pair.get(1)));
        assertEquals(6, Player.column((View) pair.get(2)));
    }

    @Test
    public void aWordInARowScoresAndClearsWithTheRowUnderIt() throws Exception {
        startAtLevel5();
        player.layRow(7, "qqqqqqq");
        // The last child added is the row-7 'q' in column 6; below, getChildCount() - 4 is the 'w'
        // of the row-6 word, in column 3.
        View under = player.board().getChildAt(player.board().getChildCount() - 1);
        player.layRow(6, "   word");
        View w = player.board().getChildAt(player.board().getChildCount() - 4);
        View z = player.lay('z', 4, 5);
        View j = player.lay('j', 6, 4);

        assertTrue(player.playUntil(3000, () -> player.falling() != null));
        player.falling().performClick();
        assertTrue(player.playUntil(8000, () -> "550".equals(player.text(R.id.scoreView))));
        player.play(300);

        assertEquals(550, PlayWordRain.score);
        // Rows 6 and 7 are cleared, so z moves down two rows, from 5 to 7, and j from 4 to 6,
        // keeping the empty cell under it rather than falling to the bottom.
        assertNull(w.getParent());
        assertNull(under.getParent());
        assertEquals(7, player.game.getRow(z.getTop()));
        assertEquals(4, z.getLeft() / 41);
        assertEquals(6, player.game.getRow(j.getTop()));
    }

    @Test
    public void gameOverShowsTheScoreAndANewBestHeadsTheLevelsList() throws Exception {
        startAtLevel5();
        // The same 550 in two games at level 5: the first beats the stored best and gets the
        // new-best message, the second only ties it.
        for (int game = 0; game < 2; game++) {
            player.layGameOver();
            assertTrue(player.playUntil(8000, player::gameOverShown));
            String message = shadowOf(player.dialog()).getMessage().toString();
            if (game == 0) {
                assertEquals(player.game.getString(R.string.gameovertextnewhiscore) + 550, message);
            } else {
                assertEquals(player.game.getString(R.string.youscored) + 550, message);
            }
            // Level 5's list is element 4 of vHiScores; its first entry becomes 550 and its second
            // stays 0.
            assertEquals(550, (int) player.game.vHiScores.elementAt(4).get(0));
            assertEquals(0, (int) player.game.vHiScores.elementAt(4).get(1));
            player.click(AlertDialog.BUTTON_POSITIVE);
            assertFalse(PlayWordRain.gameOn);
            assertTrue(player.shown(R.id.startgame));
            if (game == 0) {
                player.startGame(1);
            }
        }
    }

    @Test
    public void backHoldsTheGameAndAsksBeforeQuittingIt() throws Exception {
        startAtLevel5();
        // Waiting until the top passes 6 makes sure the letter is moving, so assertHeldUntil can
        // tell held from falling.
        assertTrue(player.playUntil(3000, () -> player.falling() != null && Player.top(player.falling()) > 6));
        assertTrue(player.back());
        assertEquals(player.game.getString(R.string.quitgametitle), shadowOf(player.dialog()).getTitle());
        player.assertHeldUntil(() -> player.click(AlertDialog.BUTTON_NEGATIVE));

        player.back();
        // Kept so that, once the next game runs, the test can check that this game's thread has
        // ended.
        Thread quitGame = PlayWordRain.blockLoopThread;
        player.click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(PlayWordRain.gameOn);
        assertTrue(player.shown(R.id.startgame));
        assertNull(player.view(R.id.gamescreen));

        // A game started at once plays alone, and quitting it in the half-second pause before a
        // block, which begins as a tapped block's fast pace ends, stops its thread without a crash.
        player.startGame(1);
        assertTrue(player.playUntil(3000, () -> player.falling() != null));
        assertFalse(quitGame.isAlive());
        player.falling().performClick();
        // Lets the tapped block's fast pace end, then moves 200 ms into the pause that follows.
        assertTrue(player.playUntil(4000, () -> PlayWordRain.speed != 20));
        player.play(200);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records any exception the loop thread throws while it stops; quitGame joins the thread
        // before the check.
        PlayWordRain.blockLoopThread.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        player.quitGame();
        assertNull(crash.get());

        // On the title screen Back asks to quit the app: the negative button keeps the activity,
        // and the positive one finishes it while the title screen stays in place.
        player.back();
        assertEquals(player.game.getString(R.string.quitapptitle), shadowOf(player.dialog()).getTitle());
        player.click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(player.game.isFinishing());
        player.back();
        player.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(player.game.isFinishing());
        assertNotNull(player.view(R.id.startgame));
    }
}
