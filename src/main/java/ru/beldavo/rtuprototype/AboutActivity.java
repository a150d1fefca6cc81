/*
 * Shows the about screen, which fills the layout text's VERSION placeholder with the app's version
 * name and version code, and handles Up navigation in the action bar.
 */
package ru.beldavo.rtuprototype;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvovio.mayakmobile.demo.R;

public class AboutActivity extends SherlockActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String version = "";
		String build = "";
		
        // If the package lookup fails, the trace is printed, both parts keep their starting values
        // and the screen still opens.
        try {
        	version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        	build = String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
		// For example, version name 1.2 and version code 5 give "1.2 (5)".
		String versionString = version + " (" + build + ")";
		TextView tvAboutText = (TextView)findViewById(R.id.tvAboutText);
		String templateText = tvAboutText.getText().toString();
		// подставляем версию в шаблон текста
		String newText = templateText.replace("VERSION", versionString);
		tvAboutText.setText(newText);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// Up returns to the parent activity declared for this one.
		case android.R.id.home:
			// app icon in action bar clicked; go home
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
