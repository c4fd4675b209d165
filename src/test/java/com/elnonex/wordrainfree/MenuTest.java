/*
 * Drives the options menu through Player, building it with the framework's MenuBuilder and
 * choosing items directly, then checks the effects on the game and on the title screen. The level
 * items map onto difficulty the other way round: level 5 sets 1 and level 1 sets 5. Menus,
 * lifecycle pauses and dialogs are each checked to hold the falling letter until they are closed
 * or resumed. The last test resets the static settings in memory so that a second launch has to
 * read them back from storage.
 */
package com.elnonex.wordrainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** The options menus: level, sound and vibration, holding the game, and what is kept across starts. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Player player;

    @After
    public void endGame() throws Exception {
        if (player != null) {
            player.quitGame();
        }
    }

    /** The title screen's best score line of a level, once the intro has made way for it. */
    private String bestScoreLine(int level) {
        // Advances looper time in half-second steps, up to 12 s, until the best-score view
        // appears; its lines run from level 1 to level 5, hence index level - 1.
        for (int i = 0; i < 24 && !player.shown(R.id.hiscores1); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return player.text(R.id.hiscores1).split("\n")[level - 1];
    }

    @Test
    public void chosenLevelSetsThePaceAndTheBestScoreList() throws Exception {
        player = Player.launchAgreed();
        Menu menu = player.openMenu();
        assertNotNull(menu.findItem(R.id.submenu));
        assertTrue(menu.findItem(R.id.level3).isChecked());
        // Level 5 gives difficulty 1 and level 1 gives 5; level 5 is then chosen again from a
        // fresh menu so that its check mark can be read back.
        player.choose(menu, R.id.level5);
        assertEquals(1, PlayWordRain.difficulty);
        assertEquals("Cobra level 5 selected", ShadowToast.getTextOfLatestToast());
        player.choose(menu, R.id.level1);
        assertEquals(5, PlayWordRain.difficulty);
        player.choose(player.openMenu(), R.id.level5);

        menu = player.openMenu();
        assertTrue(menu.findItem(R.id.level5).isChecked());
        assertFalse(menu.findItem(R.id.level3).isChecked());

        // Sets the static pace before the start; at level 5 the letter must then fall at least 30
        // px in 1.5 s of play.
        PlayWordRain.speed = 100;
        player.start();
        assertTrue(player.playUntil(3000, () -> player.falling() != null));
        int top = Player.top(player.falling());
        player.play(1500);
        assertTrue("level 5 falls about 30 px a second", Player.top(player.falling()) - top >= 30);
        player.quitGame();

        // The new game takes the chosen level, so its game over at 550 must show up on the level-5
        // best-score line.
        player.start();
        player.layGameOver();
        assertTrue(player.playUntil(8000, player::gameOverShown));
        player.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Level 5 :\t   550", bestScoreLine(5));
    }

    @Test
    public void soundAndVibrationSwitchOffAndOn() throws Exception {
        player = Player.launchAgreed();
        Menu menu = player.openMenu();
        // Both are on by default. With both switched off, a Left tap must neither play
        // buttonclick16 nor vibrate, and after they are switched back on it must do both.
        assertTrue(menu.findItem(R.id.sound).isChecked() && menu.findItem(R.id.vibrate).isChecked());
        player.choose(menu, R.id.sound);
        assertEquals("Sound is OFF", ShadowToast.getTextOfLatestToast());
        player.choose(menu, R.id.vibrate);
        assertEquals("Vibrate is OFF", ShadowToast.getTextOfLatestToast());

        player.startGame(1);
        assertTrue(player.playUntil(3000, () -> player.falling() != null));
        ShadowSoundPool sounds = shadowOf(PlayWordRain.soundPool);
        Vibrator vibrator = (Vibrator) player.game.getSystemService(Context.VIBRATOR_SERVICE);
        player.view(R.id.left).performClick();
        assertFalse(sounds.wasResourcePlayed(R.raw.buttonclick16));
        assertFalse(shadowOf(vibrator).isVibrating());

        menu = player.openMenu();
        assertFalse(menu.findItem(R.id.sound).isChecked() || menu.findItem(R.id.vibrate).isChecked());
        player.choose(menu, R.id.sound);
        assertEquals("Sound is ON", ShadowToast.getTextOfLatestToast());
        player.choose(menu, R.id.vibrate);
        assertEquals("Vibrate is ON", ShadowToast.getTextOfLatestToast());
        player.view(R.id.left).performClick();
        assertTrue(sounds.wasResourcePlayed(R.raw.buttonclick16));
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void gameMenuHoldsTheLettersUntilItIsUsedOrClosed() throws Exception {
        player = Player.launchAgreed();
        player.startGame(1);
        assertTrue(player.playUntil(3000, () -> player.falling() != null && Player.top(player.falling()) > 6));

        // The in-game menu keeps sound and vibration but has no level submenu. Choosing an item
        // lets the letter fall again, and closing a menu without a choice does too.
        Menu menu = player.openMenu();
        assertNotNull(menu.findItem(R.id.sound));
        assertNull(menu.findItem(R.id.submenu));
        assertNull(menu.findItem(R.id.level1));
        player.assertHeldUntil(() -> player.choose(menu, R.id.vibrate));

        Menu again = player.openMenu();
        player.assertHeldUntil(() -> player.game.onOptionsMenuClosed(again));
    }

    @Test
    public void pauseHoldsTheLettersAndResumeLetsThemFall() throws Exception {
        player = Player.launchAgreed();
        player.startGame(1);
        assertTrue(player.playUntil(3000, () -> player.falling() != null && Player.top(player.falling()) > 6));

        // A lifecycle pause holds the letter and resume lets it fall.
        player.controller.pause();
        player.assertHeldUntil(() -> player.controller.resume());
    }

    @Test
    public void settingsAndBestScoresAreKeptAcrossStarts() throws Exception {
        player = Player.launchAgreed();
        Menu menu = player.openMenu();
        player.choose(menu, R.id.level2);
        player.choose(menu, R.id.sound);
        player.choose(menu, R.id.vibrate);
        player.start();
        player.layGameOver();
        assertTrue(player.playUntil(8000, player::gameOverShown));
        player.click(AlertDialog.BUTTON_POSITIVE);
        player.controller.pause().stop().destroy();
        // These are the defaults, level 3 among them, so the checked level 2 and the switched-off
        // items on the next launch can only come from stored settings.
        PlayWordRain.difficulty = 3;
        PlayWordRain.soundsOn = true;
        PlayWordRain.vibrateOn = true;

        player = Player.launch();
        // No dialog after launch means the stored agreement was read and not asked for again.
        assertNull(player.dialog());
        menu = player.openMenu();
        assertTrue(menu.findItem(R.id.level2).isChecked());
        assertFalse(menu.findItem(R.id.sound).isChecked());
        assertFalse(menu.findItem(R.id.vibrate).isChecked());
        assertEquals("Level 2 :\t   550", bestScoreLine(2));
    }
}
