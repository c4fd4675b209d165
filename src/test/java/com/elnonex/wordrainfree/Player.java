package com.elnonex.wordrainfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
        view(R.id.startgame).performClick();
        idle();
    }

    boolean back() {
        return game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Ends a running game with Back and OK, so that its thread stops. */
    void quitGame() throws Exception {
        if (PlayWordRain.gameOn) {
            back();
            click(AlertDialog.BUTTON_POSITIVE);
        }
        Thread thread = PlayWordRain.t1;
        if (thread != null) {
            thread.join(5000);
        }
    }

    RelativeLayout board() {
        return view(R.id.gamescreen);
    }

    /** Lays a letter into a cell as a landed block is kept: a view with its dataHash. */
    ImageView lay(char letter, int column, int row) {
        int w = view(R.id.a2button).getWidth();
        int h = view(R.id.a2button).getHeight();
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

    /** The falling block's first view, or null while none falls. */
    ImageView falling() {
        HashMap<?, ?> views = (HashMap<?, ?>) board().getTag();
        return views == null ? null : (ImageView) views.get(1);
    }
}
