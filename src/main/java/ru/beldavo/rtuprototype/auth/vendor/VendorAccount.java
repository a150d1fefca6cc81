package ru.beldavo.rtuprototype.auth.vendor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.beldavo.rtuprototype.CustomService;
import ru.beldavo.rtuprototype.common.Attribute;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.ConnectionStatus;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.RtuProfile;

/**
 * Holds the login, password and other attributes of the account of this app's type in
 * AccountManager. Secured attributes are kept in a separate list, so toString prints their names
 * but never their values.
 */
public abstract class VendorAccount {

	/** Empty implementation of VendorAccount */
	public static final VendorAccount STUB_ACCOUNT = new VendorAccount() {};
	
	public static final class LoginAttribute
		extends Attribute.StringAttribute
	{
		public static final String ATTR_NAME = "login";

		public LoginAttribute() {
			this("");
		}

		public LoginAttribute(String value) {
			super(ATTR_NAME, value);
		}
	}

	public static final class PasswordAttribute
		extends Attribute.StringAttribute
	{
		public static final String ATTR_NAME = "password";

		public PasswordAttribute() {
			this("");
		}

		public PasswordAttribute(String value) {
			super(ATTR_NAME, value);
		}
	}

	/**
	 * The rtu_login and rtu_password names are only looked up as fallbacks in create(Context,
	 * Attribute...). The RTU setters below store under the plain login and password names.
	 */
	public static final class RtuLoginAttribute
		extends Attribute.StringAttribute
	{
		public static final String ATTR_NAME = "rtu_login";

		public RtuLoginAttribute() {
			this("");
		}

		public RtuLoginAttribute(String value) {
			super(ATTR_NAME, value);
		}
	}

	public static final class RtuPasswordAttribute
		extends Attribute.StringAttribute
	{
		public static final String ATTR_NAME = "rtu_password";

		public RtuPasswordAttribute() {
			this("");
		}

		public RtuPasswordAttribute(String value) {
			super(ATTR_NAME, value);
		}
	}

	public static final class RtuDomainAttribute
		extends Attribute.StringAttribute
	{
		public static final String ATTR_NAME = "rtu_domain";

		public RtuDomainAttribute() {
			this("");
		}

		public RtuDomainAttribute(String value) {
			super(ATTR_NAME, value);
		}
	}

	/**
	 * Attributes are found by name. replaceAttribute keeps one per name, but addAttribute does not
	 * check for duplicates.
	 */
	private boolean mIsLoaded = false;
	private List<Attribute<?>> mAttributes = new LinkedList<Attribute<?>>();
	private List<Attribute<?>> mSecuredAttributes = new LinkedList<Attribute<?>>();

	public boolean isLoaded() {
		return mIsLoaded;
	}

	protected void setLoaded(boolean loaded) {
		mIsLoaded = loaded;
	}
	
	/**
	 * Reset vendor account to empty. Use it as a preparation before
	 * call {@link #create(Context)}, {@link #load(Context)}, {@link #save(Context)} 
	 * to reset attributes and avoid mixing different instances of VendorAccount with
	 * different source of data but same account name.
	 * Also resets loaded flag. 
	 */
	public void reset() {
		clearAllAttributes();
		mIsLoaded = false;
	}
	
	/**
	 * Method creates new account in account manager repository with collected
	 * login and password attributes
	 * 
	 * @param ctx Context to use.
	 * @return true if account was successfully created or updated, false if login or password is missing
	 */
	public boolean create(Context ctx) {
		// Copies the references before the overload calls reset(), which clears both lists. Plain
		// attributes come first, so a plain login wins over one in the secured list.
		List<Attribute<?>> attrs = new LinkedList<Attribute<?>>();
		attrs.addAll(mAttributes);
		attrs.addAll(mSecuredAttributes);

		return create(ctx, attrs.toArray(new Attribute<?>[attrs.size()]));
	}

	/**
	 * Method creates new account in account manager repository with given
	 * credentials (login and password attributes)
	 * 
	 * @param ctx Context to use.
	 * @return true if account was successfully created or updated, false if login or password is missing
	 */
	public boolean create(Context ctx, Attribute<?>... attrs) {
        reset();

        // The plain login and password names take precedence. The rtu_ names are used only when
        // the plain one is absent.
        Attribute<?> loginAttr = findAttribute(attrs, LoginAttribute.ATTR_NAME);
        if (loginAttr==null)
            loginAttr = findAttribute(attrs, RtuLoginAttribute.ATTR_NAME);
		Attribute<?> passAttr = findAttribute(attrs, PasswordAttribute.ATTR_NAME);
		if (passAttr==null)
			passAttr = findAttribute(attrs, RtuPasswordAttribute.ATTR_NAME);

		boolean result = true;

        // An empty password is accepted; only the login must be non-empty. On failure this
        // instance stays reset and not loaded.
        if (loginAttr==null || passAttr==null || loginAttr.getStringValue().isEmpty()) {
        	result = false;
        } else {
			// Keep only the account with this login; all other accounts of this type are removed
			AccountManager am = AccountManager.get(ctx);
			Account account = eliminateAccountsExcept(ctx, loginAttr);

			// An existing account whose login matches, ignoring case, keeps its identity and only
			// gets a new password.
			if (account != null) {
				am.setPassword(account, passAttr.getStringValue());
			} else {
				account = new Account(loginAttr.getStringValue(), ctx.getString(R.string.account_type));
				am.addAccountExplicitly(account, passAttr.getStringValue(), null);
	        }

			// Contacts sync is enabled for the account in both branches.
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);

            // Afterwards the instance holds exactly the login and password used, under whatever
            // names they were found.
            clearAllAttributes();
            addAttribute(loginAttr);
            addSecuredAttribute(passAttr);

            mIsLoaded = true;
        }

		return result;
	}

	/**
	 * Method fills vendor account by attributes from existing saved in account manager repository
	 *
	 * @param ctx Context.
	 * @return true if account was successfully loaded, false otherwise
	 */
	public boolean load(Context ctx) {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));

		// Prefers the account matching the current login, ignoring case, and falls back to the
		// first account of the type. Nothing changes when no account exists.
		boolean result = false;
		if (accounts.length != 0) {
			RtuLog.i("Load account, total: " + accounts.length);
			Account account = null;
			
			if (getLogin() != null) {
				for (Account a : accounts) {
					if (getLogin().equalsIgnoreCase(a.name)) {
						account = a;
						break;
					}
				}
			}

			if (account == null) {
				account = accounts[0];
			}

			RtuLog.i("Load account with name: " + account.toString());

			// reset() must come after getLogin() has been used for matching, because it clears
			// that login.
			reset();

			addAttribute(new LoginAttribute(account.name));
			addSecuredAttribute(new PasswordAttribute(am.getPassword(account)));

			setLoaded(true);
			result = true;
		}
		
		return result;
	}

	/**
	 * Overwrite account data in account manager repository with attributes from this instance.
	 * 
	 * 
	 * @param ctx Context.
	 * @return true if any known attribute was been actually saved
	 */
	public boolean save(Context ctx) {
		boolean result = false;
		// Only the plain login attribute counts. An rtu_login attribute on its own saves nothing.
		Attribute<?> loginAttr = findAttribute(LoginAttribute.ATTR_NAME);

		if (loginAttr != null && !loginAttr.getStringValue().trim().isEmpty()) {
			// Every other account of the type is removed before the password is checked.
			Account account = eliminateAccountsExcept(ctx, loginAttr);

			if (account == null) {
				// No matching account, so create() resets this instance and rebuilds it from these
				// two attributes. A missing password makes it return false.
				result = create(ctx, findAttribute(LoginAttribute.ATTR_NAME),
						findSecuredAttribute(PasswordAttribute.ATTR_NAME));
			} else {
				PasswordAttribute passAttr =
						(PasswordAttribute) findSecuredAttribute(PasswordAttribute.ATTR_NAME);

				if (passAttr != null) {
					AccountManager am = AccountManager.get(ctx);
					am.setPassword(account, passAttr.getStringValue());

					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Remove current account if exists
	 * @param ctx
	 */
	public void remove(Context ctx) {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));

		if (accounts.length != 0) {
			// Removes only the first account of the type. The removal is not awaited.
			Account account = accounts[0];
			am.removeAccount(account, null, null);
		}
	}


	/**
	 * Same login: only the password changes and the listener gets false. Different login: the
	 * account is removed, recreated in the removal callback, and the listener gets true. At least
	 * one account must exist. The listener may be null.
	 */
	public void updateRtuCredentials(final Context ctx, final String login, final String password,
									 final RtuProfile.RecreateOperationListener listener) {
		AccountManager am = AccountManager.get(ctx);
		final Account account = am.getAccountsByType(ctx.getString(R.string.account_type))[0];
		if (login.equals(getRtuLogin())) {
			am.setPassword(account, password);
			setRtuPassword(password);
			if (listener != null) listener.onOperationCompleted(false);
		} else {
			am.removeAccount(account, new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					setRtuLogin(login);
					setRtuPassword(password);
					create(ctx);
					if (listener != null) listener.onOperationCompleted(true);
				}
			}, null);
		}
	}

	/**
	 * Acts on the first account of the type. Turning auto sync on also requests a contacts sync
	 * right away.
	 */
	public void setAutoSync(Context context, boolean value) {
		RtuLog.d("setAutoSync for " + getAttributeStringValue(LoginAttribute.ATTR_NAME, "<null>") + ":" + value);
		AccountManager am = AccountManager.get(context);
		Account account = am.getAccountsByType(context.getString(R.string.account_type))[0];

		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, value);
		if (value)
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
	}

	public void requestSync(Context context) {
		AccountManager am = AccountManager.get(context);
		Account account = am.getAccountsByType(context.getString(R.string.account_type))[0];

		// A sync is requested only when auto sync is on for the account.
		boolean syncAuto = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
		if (syncAuto)
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
	}

	public boolean isAutoSyncEnabled(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));

		// Logs and returns false when there is no account.
		if (accounts != null && accounts.length != 0) {
			Account account = accounts[0];

			return ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
		}

		else
		{
			RtuLog.e("VendorAccount.isAutoSyncEnabled(): Retrieved empty account list");
		}

		return false;
	}

	/**
	 * Complete logout from Softphone.

	 * @param context The context.
	 */
	public final void logout(Context context) {
        logout(context, null);
    }

	/**
	 * Complete logout from Softphone.
	 *
	 * @param context The context.
	 * @param message
	 */
	public final void logout(Context context, String message) {
		// Order matters: profile and RTU logout run first, then the account screen starts in a
		// fresh task. The service and caches are cleared after that, and this instance is reset
		// last.
		RtuProfile profile = SoftphoneManager.get(context).getProfile();
		if (profile != null)
			profile.logout(context, message);

		SoftphoneManager.get(context).getRtuManager().logout(message);

		Intent intent = VendorConfig.getInstance(context).
				getApplicationConfig().getAccountActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setAction(Intent.ACTION_MAIN);

		SoftphoneManager.get(context).getConnectionStatus().escalateStatus(ConnectionStatus.Status.None);

		SoftphoneManager.get(context).cancelRefreshVoicemailTask();

		RtuLog.i("RAISE_EVENT", "RtuProfile -> EVENT_FINISH_ALL");
		SoftphoneManager.get(context).getEventManager().raiseNewEvent(Constants.EVENT_FINISH_ALL);
		RtuLog.d("startActivity(): VendorAccount: " + intent);
		context.startActivity(intent);

		context.stopService(new Intent(context, CustomService.class));

		AndroidContactOperations.clearDisplayNameCache();
        AndroidContactOperations.clearImageUriCache();

		reset();
	}

	public void setLogin(String login) {
		replaceAttribute(new LoginAttribute(login));
	}

	public void setPassword(String password) {
		replaceSecuredAttribute(new PasswordAttribute(password));
	}

	public String getLogin() {
		return getAttributeStringValue(LoginAttribute.ATTR_NAME);
	}

	public String getPassword() {
		return getSecuredAttributeStringValue(PasswordAttribute.ATTR_NAME);
	}

	/**
	 * Reads the same login attribute as getLogin(); rtu_login is not consulted.
	 */
	public String getRtuLogin() {
		return getAttributeStringValue(LoginAttribute.ATTR_NAME);
	}

	/**
	 * Reads the same password attribute as getPassword().
	 */
	public String getRtuPassword() {
		return getSecuredAttributeStringValue(PasswordAttribute.ATTR_NAME);
	}

	public String getRtuDomain() {
		return getSecuredAttributeStringValue(RtuDomainAttribute.ATTR_NAME);
	}

	public void setRtuLogin(String login) {
		replaceAttribute(new LoginAttribute(login));
	}

	public void setRtuPassword(String password) {
		replaceSecuredAttribute(new PasswordAttribute(password));
	}

	public void setRtuDomain(String domain) {
		replaceSecuredAttribute(new RtuDomainAttribute(domain));
	}


	protected final String getAttributeStringValue(String name) {
		return getAttributeStringValue(name, null);
	}

	/**
	 * defaultStr is returned only when the attribute is missing, not when its value is empty.
	 */
	protected final String getAttributeStringValue(String name, String defaultStr) {
		Attribute<?> attr = findAttribute(name);

		return attr != null ? attr.getStringValue() : defaultStr;
	}

	protected final String getSecuredAttributeStringValue(String name) {
		return getSecuredAttributeStringValue(name, null);
	}

	protected final String getSecuredAttributeStringValue(String name, String defaultStr) {
		Attribute<?> attr = findSecuredAttribute(name);

		return attr != null ? attr.getStringValue() : defaultStr;
	}

	/**
	 * Find Attribute with 'name'
	 *
	 * @param name Attribute name
	 *
	 * @return Attribute with requested 'name' or null
	 */
	public Attribute<?> findAttribute(String name){
		return findAttribute(mAttributes, name);
	}

	protected Attribute<?> findSecuredAttribute(String name){
		return findAttribute(mSecuredAttributes, name);
	}

	/**
	 * Get unmodifiable attributes list. This list is unmodifiable, but attributes in it affected.
	 *
	 * @return unmodifiable attributes list
	 */
	public List<Attribute<?>> getAttributes() {
		return Collections.unmodifiableList(mAttributes);
	}

	/**
	 * Replace attribute 'attribute' by new 'attribute'
	 *
	 * @param attribute New Attribute
	 *
	 * @return Old attribute or null
	 */
	public Attribute<?> replaceAttribute(Attribute<?> attribute){
		return replaceAttribute(mAttributes, attribute);
	}

	/**
	 * Get unmodifiable secured attributes list. This list is unmodifiable, but attributes in it affected.
	 *
	 * @return unmodifiable secured attributes list
	 */
	protected List<Attribute<?>> getSecuredAttributes() {
		return Collections.unmodifiableList(mSecuredAttributes);
	}

	/**
	 * Appends without checking names. A lookup then finds the earlier attribute of the same name.
	 */
	protected void addAttribute(Attribute<?> attribute){
		if (attribute != null) mAttributes.add(attribute);
	}

	protected void addSecuredAttribute(Attribute<?> attribute){
		if (attribute != null) mSecuredAttributes.add(attribute);
	}

	protected Attribute<?>  replaceSecuredAttribute(Attribute<?> attribute){
		return replaceAttribute(mSecuredAttributes, attribute);
	}

	protected void clearAllAttributes(){
		mAttributes.clear();
		mSecuredAttributes.clear();
	}

	protected final Account eliminateAccountsExcept(Context ctx, Attribute<?> attr) {
		return attr == null ? null : eliminateAccountsExcept(ctx, attr.getStringValue());
	}

	/**
	 * Removes every account of the type whose name differs, ignoring case, and returns the one
	 * that matches, or null. A null or blank name removes nothing. If several match, none is
	 * removed and the last one is returned.
	 */
	protected final Account eliminateAccountsExcept(Context ctx, String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}

		Account result = null;

		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));

		for (Account account : accounts) {
			if (!name.equalsIgnoreCase(account.name)) {
				am.removeAccount(account, null, null);
			} else {
				result = account;
			}
		}

		return result;
	}

	protected final Account findAccountByLogin(Context ctx, Attribute<?> attr) {
		return attr == null ? null : findAccountByLogin(ctx, attr.getStringValue());
	}

	/**
	 * Unlike eliminateAccountsExcept, matching here is case-sensitive and nothing is removed.
	 */
	protected final Account findAccountByLogin(Context ctx, String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}

		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));

		for (Account account : accounts) {
			if(account.name.equals(name)) return account;
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[");

		boolean separate = false;
		for (Attribute<?> attr : mAttributes) {
			if (separate)
				sb.append(", ");
			else
				separate = true;

			sb.append(attr.getName());
			sb.append("=");
			sb.append(attr.getStringValue());
		}

		for (Attribute<?> attr : mSecuredAttributes) {
			if (separate)
				sb.append(", ");
			else
				separate = true;

			sb.append("has ");
			sb.append(attr.getName());
		}

		sb.append("]");

		return sb.toString();
	}

	/**
	 * Find Attribute with 'name' in attribute list
	 *
	 * @param attrs List of Attributes
	 * @param name Attribute name
	 *
	 * @return Attribute with requested 'name' name or null
	 */
	public static Attribute<?> findAttribute(Attribute<?>[] attrs, String name){
		if (attrs != null && name != null)
			for (Attribute<?> a : attrs)
				if (a != null && name.equals(a.getName()))
					return a;

		return null;
	}

	/**
	 * Find Attribute with 'name' in attribute list
	 *
	 * @param attrs List of Attributes
	 * @param name Attribute name
	 *
	 * @return Attribute with requested 'name' name or null
	 */
	public static Attribute<?> findAttribute(List<Attribute<?>> attrs, String name){
		if (attrs != null && name != null)
			for (Attribute<?> attr : attrs)
				if (attr != null && name.equals(attr.getName()))
					return attr;

		return null;
	}

	/**
	 * Replace attribute 'attribute' by new 'attribute' in attributes list
	 *
	 * @param attrs List Attributes
	 * @param attribute New Attribute
	 *
	 * @return Old attribute or null
	 */
	public static Attribute<?> replaceAttribute(List<Attribute<?>> attrs, Attribute<?> attribute){
		// Removes the first attribute with the same name and appends the new one at the end, so
		// list order shifts. A null list or attribute changes nothing and returns null.
		Attribute<?> oldAttr = null;

		if (attrs != null && attribute != null){
			oldAttr = findAttribute(attrs, attribute.getName());
			if (oldAttr != null) attrs.remove(oldAttr);
			attrs.add(attribute);
		}

		return oldAttr;
	}
}
