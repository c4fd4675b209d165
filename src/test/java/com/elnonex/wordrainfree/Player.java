package com.elnonex.wordrainfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts PlayWordRain as the launcher does and plays it, moving the main looper on in real time. */
final class Player {
    final ActivityController<PlayWordRain> controller;
    final PlayWordRain game;

    private Player(ActivityController<PlayWordRain> controller) {
        this.controller = controller;
        this.game = controller.get();
    }

    /** Starts the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    static Player launch() throws Exception {
        ShadowDialog.reset();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<PlayWordRain> activity = (Class<PlayWordRain>) Class.forName(intent.getComponent().getClassName());
        return new Player(Robolectric.buildActivity(activity, intent).setup());
    }

    /** Launches and accepts the agreement, if it is asked for. */
    static Player launchAgreed() throws Exception {
        Player player = launch();
        if (player.dialog() != null && player.dialog().isShowing()) {
            player.click(AlertDialog.BUTTON_POSITIVE);
        }
        return player;
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of real time pass, running the main looper's posts as they fall due. */
    void play(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Plays until the condition holds, at most timeoutMs; returns whether it held. */
    boolean playUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    private void step() throws InterruptedException {
        long before = System.nanoTime();
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - before));
    }

    <T extends View> T view(int id) {
        return game.findViewById(id);
    }

    boolean shown(int id) {
        View v = view(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Starts a game at the given difficulty from the title screen. */
    void startGame(int difficulty) {
        game.setDifficulty(difficulty);
        start();
    }

    void start() {
        view(R.id.startgame).performClick();
        idle();
    }

    /** Opens the options menu as a device's menu key does; the framework's MenuBuilder keeps submenus. */
    Menu openMenu() {
        Menu menu = new MenuBuilder(game);
        game.onPrepareOptionsMenu(menu);
        return menu;
    }

    void choose(Menu menu, int item) {
        game.onOptionsItemSelected(menu.findItem(item));
        idle();
    }

    /** Fills the board up to row 1, which holds a word, so that the next letter ends the game at 550 points. */
    void layGameOver() {
        layRow(1, "qqqword");
        for (int row = 2; row < 8; row++) {
            layRow(row, "qqqqqqq");
        }
    }

    boolean gameOverShown() {
        return dialog() != null && dialog().isShowing()
                && game.getString(R.string.gameovertitle).equals(shadowOf(dialog()).getTitle());
    }

    /** Checks that the falling letter holds still, then that it falls again after resume runs. */
    void assertHeldUntil(Runnable resume) throws Exception {
        play(300);
        int held = top(falling());
        play(600);
        if (top(falling()) != held) {
            throw new AssertionError("the falling letter moved while held");
        }
        resume.run();
        if (!playUntil(1500, () -> top(falling()) > held)) {
            throw new AssertionError("the falling letter did not fall again");
        }
    }

    boolean back() {
        return game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Ends a running game with Back and OK, so that its thread stops. */
    void quitGame() throws Exception {
        Thread thread = PlayWordRain.blockLoopThread;
        if (PlayWordRain.gameOn) {
            back();
            click(AlertDialog.BUTTON_POSITIVE);
        }
        if (thread != null) {
            thread.join(5000);
        }
    }

    RelativeLayout board() {
        return view(R.id.gamescreen);
    }

    /** Lays a letter into a cell as a landed block is kept: a view with its dataHash. */
    ImageView lay(char letter, int column, int row) {
        int w = 41;
        int h = 43;
        HashMap<String, Object> data = new HashMap<>();
        data.put("letter", letter);
        data.put("x", column * w);
        ImageView cell = new ImageView(game);
        cell.setTag(R.id.dataHash, data);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
        p.setMargins(column * w, row * h, 0, 0);
        board().addView(cell, p);
        return cell;
    }

    /** Lays a row of letters from column 0 on; a space leaves its cell empty. */
    void layRow(int row, String letters) {
        for (int c = 0; c < letters.length(); c++) {
            if (letters.charAt(c) != ' ') {
                lay(letters.charAt(c), c, row);
            }
        }
    }

    static int column(View letter) {
        return ((RelativeLayout.LayoutParams) letter.getLayoutParams()).leftMargin / 41;
    }

    static int top(View letter) {
        return ((RelativeLayout.LayoutParams) letter.getLayoutParams()).topMargin;
    }

    static char letter(View letter) {
        return (Character) ((HashMap<?, ?>) letter.getTag(R.id.dataHash)).get("letter");
    }

    /** The letters on the board, landed or falling. */
    int letterCount() {
        int n = 0;
        for (int c = 0; c < board().getChildCount(); c++) {
            if (board().getChildAt(c).getTag(R.id.dataHash) != null) {
                n++;
            }
        }
        return n;
    }

    /** A letter on the board that is not the given view and not at the given top. */
    ImageView landedBesides(View falling, int top) {
        for (int c = 0; c < board().getChildCount(); c++) {
            View v = board().getChildAt(c);
            if (v.getTag(R.id.dataHash) != null && v != falling && top(v) != top) {
                return (ImageView) v;
            }
        }
        return null;
    }

    /** The falling block's first view, or null while none falls. */
    ImageView falling() {
        HashMap<?, ?> views = (HashMap<?, ?>) board().getTag();
        return views == null ? null : (ImageView) views.get(1);
    }
}
