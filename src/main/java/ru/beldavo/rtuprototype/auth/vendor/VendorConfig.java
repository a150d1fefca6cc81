/*
 * Holds one process-wide vendor configuration. A builder registered through setVendorConfigBuilder
 * creates the single instance on the first getInstance call. The subclass constructor seeds
 * defaults from Android resources, then installs factories and auth fragment classes through the
 * protected setters. Parameters live in a key-value map that subclasses can extend, and a few
 * flags are also copied into fields at construction. The show methods stage auth fragment swaps
 * into a transaction the caller owns and must commit; the boolean result tells whether anything
 * was staged.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import ru.beldavo.rtuprototype.auth.fragment.CustomAuthFragment;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiResponseFactory;

public abstract class VendorConfig {

	/**
	 * Builder for VendorConfig. Define your VendorConfig implementation and
	 * provide its instance.
	 */
	public interface VendorConfigBuilder {
		public VendorConfig build(Context ctx);
	}

	/**
	 * Must be set before the first getInstance call; replacing it later does not rebuild an
	 * instance that already exists.
	 */
	private static VendorConfigBuilder BUILDER;

	/**
	 * Prefixing with the canonical class name gives keys such as
	 * ru.beldavo.rtuprototype.auth.vendor.VendorConfig.IS_BALANCE_ENABLED, which keeps them apart
	 * from plain keys that subclasses add through putParameter.
	 */
	private final static String PARAM_BASE = VendorConfig.class.getCanonicalName()
			+ ".";
	/**
	 * Parameter, defines whether balance is enabled. Boolean.
	 */
	public final static String PARAM_IS_BALANCE_ENABLED = PARAM_BASE + "IS_BALANCE_ENABLED";
	/**
	 * Parameter, defines whether CDR is enabled. Boolean.
	 */
	public final static String PARAM_IS_CDR_ENABLED = PARAM_BASE + "IS_CDR_ENABLED";

	/**
	 * Parameter, defines cdr min number len. Integer.
	 */
	public final static String PARAM_CDR_MIN_NUMBER_LEN = PARAM_BASE + "CDR_MIN_NUMBER_LEN";

	/**
	 * Parameter, defines cdr max number len. Integer.
	 */
	public final static String PARAM_CDR_MAX_NUMBER_LEN = PARAM_BASE + "CDR_MAX_NUMBER_LEN";

	/**
	 * Parameter, defines timeout in ms for the DND get request. Integer.
	 * */
	public final static String PARAM_GET_DND_TIMEOUT = PARAM_BASE + "GET_DND_TIMEOUT";
	/**
	 * Parameter, defines timeout in ms for the DND set request. Integer.
	 * */
	public final static String PARAM_SET_DND_TIMEOUT = PARAM_BASE + "SET_DND_TIMEOUT";

	/**
	 * Created once by getInstance and kept for the life of the process; guarded by the class lock
	 * that both static synchronized methods share.
	 */
	private static VendorConfig INSTANCE;

	/**
	 * For the keys seeded in the constructor the values are boxed Boolean or Integer, so callers
	 * of getParameter must cast to match.
	 */
	private final HashMap<String, Object> mParameters;
	private Context mContext;
	private final VendorAccount mAccount;
	/**
	 * These four fields are read from the same resources as the matching map entries, but only
	 * once: putParameter on those keys changes the map and leaves these fields, and the getters
	 * that return them, as they were.
	 */
	private boolean mBalanceEnabled;
	private boolean mCdrEnabled;
	private int mCdrMinNumberLen;
	private int mCdrMaxNumberLen;

	private ApplicationConfig mApplicationConfig;
	private ApiCallFactory mApiCallFactory;
	private ApiTaskFactory mApiTaskFactory;
	private ApiResponseFactory mApiResponseFactory;
	private Class<? extends CustomAuthFragment> mAuthFragmentClass;
	private Class<? extends CustomAuthFragment> mDefaultAuthFragmentClass;

	/**
	 * Keeps the application context so that the instance, which lives as long as the process, does
	 * not hold on to the component that first asked for it.
	 */
	protected VendorConfig(Context ctx, VendorAccount account) {
		mContext = ctx.getApplicationContext();
		mAccount = account;
		mParameters = new HashMap<String, Object>();
		Resources res = ctx.getResources();
		mParameters.put(PARAM_IS_BALANCE_ENABLED, res.getBoolean(R.bool.vendor_config_api_balance));
		mParameters.put(PARAM_IS_CDR_ENABLED, res.getBoolean(R.bool.vendor_config_api_cdr));
		mParameters.put(PARAM_CDR_MIN_NUMBER_LEN, res.getInteger(R.integer.vendor_config_api_cdr_min_num_len));
		mParameters.put(PARAM_CDR_MAX_NUMBER_LEN, res.getInteger(R.integer.vendor_config_api_cdr_max_num_len));
		mParameters.put(PARAM_GET_DND_TIMEOUT, res.getInteger(R.integer.vendor_config_api_get_dnd_timeout_ms));
		mParameters.put(PARAM_SET_DND_TIMEOUT, res.getInteger(R.integer.vendor_config_api_set_dnd_timeout_ms));
		mBalanceEnabled = res.getBoolean(R.bool.vendor_config_api_balance);
		mCdrEnabled = res.getBoolean(R.bool.vendor_config_api_cdr);
		mCdrMinNumberLen = res.getInteger(R.integer.vendor_config_api_cdr_min_num_len);
		mCdrMaxNumberLen = res.getInteger(R.integer.vendor_config_api_cdr_max_num_len);
	}

	/**
	 * Get valid Context.
	 */
	public final Context getContext() {
		return mContext;
	}

	/**
	 * Put parameter.
	 */
	protected final void putParameter(String key, Object value) {
		mParameters.put(key, value);
	}

	/**
	 * Identifies whether there is value, associated with given key in this
	 * Vendor config.
	 */
	public final boolean hasParameter(String key) {
		return mParameters.containsKey(key);
	}

	/**
	 * Get parameter.
	 */
	public final Object getParameter(String key) {
		return mParameters.get(key);
	}

	/**
	 * True only after a subclass has called setAuthFragmentClass with a non-null class.
	 */
	public final boolean isCustomAuthAvailable() {
		return (mAuthFragmentClass != null);
	}

	/**
	 * Get vendor account.
	 */
	public final VendorAccount getAccount() {
		return mAccount;
	}

	public final ApplicationConfig getApplicationConfig() {
		return mApplicationConfig;
	}

	public ApiCallFactory getApiCallFactory() {
		return mApiCallFactory;
	}

	public ApiTaskFactory getApiTaskFactory() {
		return mApiTaskFactory;
	}

	public ApiResponseFactory getApiResponseFactory() {
		return mApiResponseFactory;
	}

	public Class<? extends CustomAuthFragment> getAuthFragmentClass() {
		return mAuthFragmentClass;
	}

	/**
	 * The default class is compared with equals, so a subclass of it sitting in the container
	 * counts as different and gets replaced. Example: the container holds a custom fragment; it is
	 * removed, a new default one is added, and true is returned. If the default class is unset or
	 * cannot be built, only the removal is staged.
	 */
	public boolean showDefaultAuthFragment(FragmentManager mgr, FragmentTransaction transaction, int containerId) {
		boolean changed = false;

		Fragment fragment = mgr.findFragmentById(containerId);
		if (fragment != null) {
			if (fragment.getClass().equals(mDefaultAuthFragmentClass)) {
				// default fragment is already shown
				return false;
			}
			transaction.remove(fragment);
			changed = true;
		}
		fragment = createAuthFragment(mDefaultAuthFragmentClass);
		if (fragment != null) {
			transaction.add(containerId, fragment);
			changed = true;
		}

		return changed;
	}

	/**
	 * Unlike the default case, isInstance is used here, so a fragment of a subclass of the custom
	 * class is kept as it is. With no custom class set, the whole decision is left to
	 * showDefaultAuthFragment.
	 */
	public boolean showCustomAuthFragment(FragmentManager mgr, FragmentTransaction transaction, int containerId) {

		boolean changed = false;

		if (mAuthFragmentClass == null) {
			changed = showDefaultAuthFragment(mgr,transaction,containerId);
			return changed;
		}

		Fragment fragment = mgr.findFragmentById(containerId);
		if (fragment != null) {
			if (mAuthFragmentClass.isInstance(fragment)) {
				// nothing to do
				return changed;
			}
			transaction.remove(fragment);
			changed = true;
		}
		fragment = createAuthFragment(mAuthFragmentClass);
		if (fragment != null) {
			transaction.add(containerId, fragment);
			changed = true;
		} else {
			// The custom fragment could not be built, so fall back to the default one. The manager
			// still reports the old fragment, because the transaction is not committed yet, so the
			// default fragment is added directly.
			fragment = createAuthFragment(mDefaultAuthFragmentClass);
			if (fragment != null) {
				transaction.add(containerId, fragment);
				changed = true;
			}
		}

		return changed;
	}

	public boolean isBalanceEnabled() {
	    return mBalanceEnabled;
	}

	/**
	 * Set application config
	 * */
	protected final void setApplicationConfig(ApplicationConfig config) {
		mApplicationConfig = config;
	}

	/**
	 * Set API call factory.
	 */
	protected void setApiCallFactory(ApiCallFactory factory) {
		mApiCallFactory = factory;
	}

	protected void setApiTaskFactory(ApiTaskFactory factory) {
		mApiTaskFactory = factory;
	}

	protected void setApiResponseFactory(ApiResponseFactory factory) {
		mApiResponseFactory = factory;
	}

	/**
	 * The default class is used both when no custom class is set and as the fallback when the
	 * custom one cannot be built.
	 */
	protected void setDefaultAuthFragmentClass(Class<? extends CustomAuthFragment> clazz) {
		mDefaultAuthFragmentClass = clazz;
	}

	protected void setAuthFragmentClass(Class<? extends CustomAuthFragment> clazz) {
		mAuthFragmentClass = clazz;
	}

	/**
	 * Needs a public constructor that takes a SoftphoneManager. Any failure is logged and turns
	 * into a null result, which the show methods treat as nothing to add. A null class is one such
	 * failure, because getConstructor then throws a NullPointerException.
	 */
	protected CustomAuthFragment createAuthFragment(Class<? extends CustomAuthFragment> clazz) {
		CustomAuthFragment fragment = null;
		try {
			Constructor<? extends CustomAuthFragment> constructor = clazz
				.getConstructor(SoftphoneManager.class);
			fragment = constructor.newInstance(SoftphoneManager.get(mContext));
		} catch (Exception e) {
			RtuLog.e("Can't instantiate custom auth fragment", e);
		}
		return fragment;
	}

	protected final boolean isCdrEnabled() {
		return mCdrEnabled;
	}

	protected final void setCdrEnabled(boolean cdrEnabled) {
		mCdrEnabled = cdrEnabled;
	}

	/**
	 * Subclasses decide per number, with isCdrEnabled and the min and max lengths from resources
	 * at hand.
	 */
	public abstract boolean isCdrEnabledForNumber(String number);

	protected final int getCdrMinNumberLen() {
		return mCdrMinNumberLen;
	}

	protected final int getCdrMaxNumberLen() {
		return mCdrMaxNumberLen;
	}

	public static synchronized void setVendorConfigBuilder(VendorConfigBuilder builder) {
		BUILDER = builder;
	}

	/**
	 * Later calls ignore ctx and return the first instance. setVendorConfigBuilder has to run
	 * first, since BUILDER is dereferenced here as long as INSTANCE is null.
	 */
	public synchronized static VendorConfig getInstance(Context ctx) {
		if (INSTANCE == null) {
			INSTANCE = BUILDER.build(ctx);
		}
		return INSTANCE;
	}
}
