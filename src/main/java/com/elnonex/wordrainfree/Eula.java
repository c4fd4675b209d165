package com.elnonex.wordrainfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The end-user agreement shown on the first start. The player's consent is kept in the game's
 * preferences, so later starts go straight on.
 */
class Eula {

    static final String PREFERENCE_EULA_ACCEPTED = "eulaAccepted";

    /**
     * Returns true when the player agreed before. Otherwise shows the agreement in a dialog that
     * cannot be cancelled and returns false: Accept records the agreement and calls
     * onEulaAgreedTo, Refuse finishes the activity.
     */
    static boolean show(final PlayWordRain activity) {
        final SharedPreferences settings = activity.getSharedPreferences(PlayWordRain.PREFS_NAME, 0);
        if (settings.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.eula_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                settings.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
                activity.onEulaAgreedTo();
            }
        });
        builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.setMessage(readEula(activity));
        builder.create().show();
        return false;
    }

    private static CharSequence readEula(PlayWordRain activity) {
        try (InputStream in = activity.getResources().openRawResource(R.raw.eula);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
