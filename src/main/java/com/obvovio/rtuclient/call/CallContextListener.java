/*
 * Receives each fragment CallContext builds and its request to finish the call.
 */
package com.obvovio.rtuclient.call;

import android.support.v4.app.Fragment;

public interface CallContextListener
{
    void onNewFragment(Fragment fragment);
	void finishCall();
}
