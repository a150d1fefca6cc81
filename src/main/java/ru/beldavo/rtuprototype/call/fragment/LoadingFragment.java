/*
 * Placeholder call screen that only inflates a loading layout and inherits CallFragment's argument
 * parsing and default handlers.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvovio.mayakmobile.demo.R;

public class LoadingFragment extends CallFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_component_loading_fragment, container, false);
    }
}
