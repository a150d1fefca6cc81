/*
 * Receives each update of the call duration.
 */
package com.obvovio.rtuclient.call.fragment.component;

public interface CallComponent
{
    void onUpdateDuration(int duration);
}
