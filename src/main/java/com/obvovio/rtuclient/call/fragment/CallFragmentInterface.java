package com.obvovio.rtuclient.call.fragment;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * What CallContext hands on to the call fragment it shows. The boolean methods return true when
 * the fragment handled the key or the Back press.
 */
public interface CallFragmentInterface {
    boolean onBackPressed();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

    void onUpdateDuration(int duration);

    void onNewEvent(int eventType, Intent data);
}
