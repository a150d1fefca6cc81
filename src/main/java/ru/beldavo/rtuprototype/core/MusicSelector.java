package ru.beldavo.rtuprototype.core;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Starts the system picker for a sound file. The caller's onActivityResult gets the picked
 * sound's Uri in data.getData().
 */
public class MusicSelector {

    private static Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .setType("audio/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
    }

    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(createIntent(), requestCode);
    }

    public static void startActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(createIntent(), requestCode);
    }
}
