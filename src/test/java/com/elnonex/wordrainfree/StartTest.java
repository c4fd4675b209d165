/*
 * Checks the first start's agreement dialog and the title screen that follows it. Player.launch
 * clears the recorded dialogs, so a null dialog after a launch means none was shown. Accepting
 * stores consent, so a later launch goes straight to the title screen, while refusing finishes the
 * activity. The title screen's swap between intro text and best scores is checked by advancing
 * looper time directly.
 */
package com.elnonex.wordrainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first start's agreement and the title screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartAsksForTheAgreementThenOpensTheTitleScreen() throws Exception {
        Player player = Player.launch();
        AlertDialog eula = player.dialog();
        assertTrue(eula.isShowing());
        assertEquals(player.game.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        assertTrue(shadowOf(eula).getMessage().toString().contains("Tap Accept to agree and play"));
        // The title screen is not built until the agreement is accepted.
        assertNull(player.view(R.id.startgame));

        player.click(AlertDialog.BUTTON_POSITIVE);

        assertFalse(eula.isShowing());
        assertTrue(player.shown(R.id.startgame));
        assertTrue(player.shown(R.id.introtext));
        assertEquals(player.game.getString(R.string.gameguide1), player.text(R.id.introtext));
    }

    @Test
    public void leavingOrRefusingTheAgreementClosesWithoutError() throws Exception {
        Player player = Player.launch();
        // Takes the activity through a full pause and restart cycle while the agreement dialog is
        // up; it must still be showing before Refuse is tapped.
        player.controller.pause().stop().restart().start().resume();
        assertTrue(player.dialog().isShowing());
        player.click(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(player.game.isFinishing());
        player.controller.pause().stop().destroy();
        assertNull(player.view(R.id.startgame));
    }

    @Test
    public void aLaterStartSkipsTheAgreement() throws Exception {
        // Accepts and then destroys the first activity so that the second launch can only learn of
        // the consent from what was stored.
        Player.launchAgreed().controller.pause().stop().destroy();

        Player player = Player.launch();

        assertNull(player.dialog());
        assertTrue(player.shown(R.id.startgame));
    }

    @Test
    public void titleScreenAlternatesIntroAndBestScores() throws Exception {
        Player player = Player.launchAgreed();
        // Level 3's best score is element 2 of vHiScores, so this must appear on the third line.
        player.game.vHiScores.elementAt(2).set(0, 450);
        assertTrue(player.shown(R.id.introtext));
        assertFalse(player.shown(R.id.hiscores1));

        // After 5 s the intro gives way to the five best-score lines, one per level; an untouched
        // level shows 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(player.shown(R.id.introtext));
        assertTrue(player.shown(R.id.hiscores1));
        assertEquals(player.game.getString(R.string.hiscores), player.text(R.id.hiscoretitle));
        String[] lines = player.text(R.id.hiscores1).split("\n");
        assertEquals(5, lines.length);
        assertEquals("Level 3 :\t   450", lines[2]);
        assertEquals("Level 1 :\t   0", lines[0]);

        // Another 6.5 s brings the intro back and hides both score views, and 6.5 s more shows the
        // scores again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertTrue(player.shown(R.id.introtext));
        assertFalse(player.shown(R.id.hiscores1));
        assertFalse(player.shown(R.id.hiscoretitle));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertTrue(player.shown(R.id.hiscores1));
    }
}
