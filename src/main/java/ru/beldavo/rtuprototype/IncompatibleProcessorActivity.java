/*
 * Shows the incompatible-processor layout and an alert, then ends the whole process once the
 * alert's action runs.
 */
package ru.beldavo.rtuprototype;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.obvovio.mayakmobile.demo.R;

import ru.beldavo.rtuprototype.common.Utils;

public class IncompatibleProcessorActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.incompatible_processor);

        Utils.showAlertAndRunActionAfter(this, getString(ru.beldavo.rtuprototype.core.R.string.incompatible_processor),
                new Runnable() {
                    @Override
                    public void run() {
                        // Finalization runs before System.exit(0) ends the process.
                        System.runFinalization();
                        System.exit(0);
                    }
                });

    }

}
