/*
 * Entry activity that decides which screen or service runs at launch. onCreate adjusts the locale,
 * sends an incompatible CPU to its own screen, and shows a splash only on a cold start: no
 * "logout" extra and the service not yet running. It then asks the RTU manager for profile data,
 * and the callback routes the user through showActivity. While the splash is shown, the overridden
 * startActivity, startService and finish all post their real calls with SPLASH_SCREEN_TIMEOUT, so
 * the splash stays visible until they run.
 */
package ru.beldavo.rtuprototype;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;
import com.terlici.dragndroplist.R;

import java.util.List;
import java.util.Locale;

import org.linphone.core.LinphoneCall;

import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.client.ServiceClient;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;

public class LauncherActivity extends SherlockActivity {
	
	/**
	 * Set only when the CPU check passes; the profile callback and showActivity read it.
	 */
	private SoftphoneManager mSoftphoneManager;
	/**
	 * Set before the profile request is sent, so any start or finish made from its callback is
	 * deferred; it stays false on the incompatible-CPU path.
	 */
	private boolean mShowSplash;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the splash layout inflates with the adjusted resources.
		setLocale();
		// check cpu compatibility
		if(!Utils.checkCpuCompatibility()){
			startActivity(new Intent(this, IncompatibleProcessorActivity.class));
			// Goes through the overridden finish; mShowSplash is still false here, so it finishes
			// at once.
			finish();
		}else{
			boolean bLogout = false;
			Intent i = getIntent();
			if(i != null){
				bLogout = i.getBooleanExtra("logout", false);
			}
			mSoftphoneManager = SoftphoneManager.get(this);
			//if user did not log out and service is not started, show the splash screen
			if(!bLogout && !mSoftphoneManager.isServiceStarted){
				setContentView(R.layout.main);
				mShowSplash = true;
			}
			// requests profile data
			mSoftphoneManager.getRtuManager().requestProfile(new ServiceClient.ResponseListener() {
				@Override
				public void onResponseReceived(Object response) {
					RtuLog.d("profileData: "+response);
					showActivity((RtuProfileData)response);
				}
			});
		}				
	}
	
	/**
	 * Checks in priority order: empty profile, not logged in, service not started, otherwise the
	 * call screen. Whichever branch runs, the activity finishes afterwards.
	 */
	private void showActivity(RtuProfileData profile){
		// profile is empty, run auth activity
		if(profile.isEmpty()){
			startActivity(new Intent(this, OneAccountCreateActivity.class));
		}
		//not logged in, run auth activity
		else if(!mSoftphoneManager.isLoggedIn()){
			Intent intent = new Intent(LauncherActivity.this, OneAccountCreateActivity.class);
			// Unlike the empty-profile branch, this one marks the intent with ACTION_EDIT.
			intent.setAction(Intent.ACTION_EDIT);
			startActivity(intent);
		}
		//service is not started, run it
		else if(!mSoftphoneManager.isServiceStarted){
			RtuLog.i("LauncherActivity: start main service");
			// The service gets the launcher's own action, for example VIEW, or ACTION_MAIN when
			// none was given; no activity is opened in this branch.
			String s = (getIntent().getAction()==null) ? Intent.ACTION_MAIN : getIntent().getAction();
			startService(new Intent(this, CustomService.class).setAction(s));
		}
		//if all ok start PhoneActivity or some other, if we have a call
		else{
			RtuLog.i("LauncherActivity: start PhoneActivity or some other, if we have a call");
			LinphoneCall.State state = mSoftphoneManager.getCallManager().getCurrentCallState();
			Intent intent = Utils.getCallActivityIntentForState(this, state, false);
			if(getIntent()!=null && Intent.ACTION_VIEW.equals(getIntent().getAction())){
				List<String> numbers = AndroidContactOperations.getPhoneNumberByDataUri(getContentResolver(), getIntent().getData());
				// Only the first number found for the contact URI is passed on; with no numbers,
				// the intent goes out without the extra.
				if(numbers != null && !numbers.isEmpty()){
					intent.putExtra("ru.beldavo.rtuprototype.Phone", numbers.get(0));
				}
			}
			startActivity(intent);										
		}
		// With the splash, this finish is posted after startActivity with the same delay, so the
		// next screen is requested before this one closes.
		finish();
	}
	
	private void setLocale() {
		String lang = Locale.getDefault().getLanguage();
		// Only ru, en and es are kept; any other language switches system and app resources to Locale.US.
		if (!lang.equals("ru") && !lang.equals("en") && !lang.equals("es"))  {
			Configuration config = new Configuration(Resources.getSystem().getConfiguration());
			config.setLocale(Locale.US);
			Resources.getSystem().updateConfiguration(config, null);
			Resources res = getResources();
			Configuration appConfig = new Configuration(res.getConfiguration());
			appConfig.setLocale(Locale.US);
			res.updateConfiguration(appConfig, res.getDisplayMetrics());
		}
	}	
		
	@Override
	public void finish() {
		if(mShowSplash){
	        new Handler().postDelayed(new Runnable(){
	            public void run() {
	            	LauncherActivity.super.finish();                
	            }
	        }, Constants.SPLASH_SCREEN_TIMEOUT);
		}else{
            LauncherActivity.super.finish();
		}
	}
	
	@Override
	public void startActivity(final Intent intent) {
		if(mShowSplash){
	        new Handler().postDelayed(new Runnable(){
	            public void run() {
	            	RtuLog.d("startActivity(): LauncherActivity: startActivity(delayed) "+intent);
	            	LauncherActivity.super.startActivity(intent);                
	            }
	        }, Constants.SPLASH_SCREEN_TIMEOUT);
		}else{
        	RtuLog.d("startActivity(): LauncherActivity: startActivity() "+intent);
        	LauncherActivity.super.startActivity(intent);
		}
	}
	
	@Override
	public ComponentName startService(final Intent intent) {
		// While deferred, the service has not started yet, so callers get null instead of a
		// ComponentName.
		if(mShowSplash){
	        new Handler().postDelayed(new Runnable(){
	            public void run() {
	            	LauncherActivity.super.startService(intent);       
	            }
	        }, Constants.SPLASH_SCREEN_TIMEOUT);
	        return null;
		}else{
        	ComponentName cn = LauncherActivity.super.startService(intent);
        	return cn;
		}
	}

}
