package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.SharedPreferences;

import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;

public class AccountManager
{
	private Context mContext;
	
	private boolean mIsNeedToRequestAutoSync;
	
	/**
	 * Loads the saved flag once; later reads use the field until setNeedToRequestAutoSync changes
	 * it.
	 */
	AccountManager(Context pContext)
	{		
		mContext = pContext;
		
		SharedPreferences prefs = pContext.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
		// The key evaluates to "auto_sync0" and must match the one in saveNeedToRequestAutoSync.
		mIsNeedToRequestAutoSync = prefs.getBoolean(("auto_sync")+0, false);
	}
	
	/**
	 * Get default user account.
	 * 
	 * @return Default user account.
	 */
	public VendorAccount getAccount()
	{
		return VendorConfig.getInstance(mContext).getAccount();
	}
	
	/**
	 * Set value of auto sync enabled property.
	 * 
	 * @param pIsEnabled is auto sync on or off.
	 */
	public void setAutoSync(boolean pIsEnabled)
	{		
		getAccount().setAutoSync(mContext, pIsEnabled);
	}
	
	public void requestSync()
	{
		getAccount().requestSync(mContext);
	}
	
	/**
	 * Get value of auto sync enabled property.
	 * 
	 * @return true if auto sync is on
	 */
	public boolean isAutoSyncEnabled()
	{		
		return getAccount().isAutoSyncEnabled(mContext);
	}
	
	public boolean isNeedToRequestAutoSync() 
	{
		// Stays false once auto sync is enabled, whatever flag is stored.
		return mIsNeedToRequestAutoSync && !isAutoSyncEnabled();
	}

	public void setNeedToRequestAutoSync(boolean isNeedToRequestAutoSync) 
	{
		mIsNeedToRequestAutoSync = isNeedToRequestAutoSync;
		saveNeedToRequestAutoSync();
	}

	private void saveNeedToRequestAutoSync()
	{
		SharedPreferences prefs = mContext.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = prefs.edit();
		localEditor.putBoolean(("auto_sync")+0, mIsNeedToRequestAutoSync);
		// commit writes synchronously on the calling thread.
		localEditor.commit();
	}
}
