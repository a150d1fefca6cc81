/*
 * Supplies a fragment for each CallContext state; CallContext then sets the fragment's arguments.
 */
package com.obvovio.rtuclient.call.fragment;

import android.support.v4.app.Fragment;

import com.obvovio.rtuclient.call.CallContext;

public interface CallFragmentFactory
{
    Fragment getFragmentForState(CallContext.State state);
}
