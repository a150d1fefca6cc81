/*
 * Keeps one user's login, password and server node, and the choice of terminal for this device on
 * that account. It persists them through the vendor account store, AuthNode slot 0 and the
 * "sip_profiles" preferences, all under keys ending in 0. Server work is delegated to authNode
 * with the stored credentials, while mAccountInfo caches the account, its terminal list and system
 * info once loadTerminalsListAndAccountInfo has run. Selecting a terminal sets mTerminal and
 * mSelectedTerminalId, and saveCredentials then writes that terminal's SIP login to preferences,
 * which checkSavedSelectedTerminal later compares against. The profile is also Parcelable, so it
 * can be handed to other components such as the logout service.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.linphone.core.PayloadType;

import ru.beldavo.rtuprototype.RtuGcmLogoutService;
import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.RtuRegistrationManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.gcm.CloudMessagingService;
import ru.beldavo.rtuprototype.core.service.RtuTerminalData;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuClientConnection;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuVoicemailMessageInfo;
import ru.beldavo.rtuprototype.rtuconnection.SIPCredentials;

public class RtuProfile implements Parcelable {

    /**
     * Credentials sent with every authNode request this profile makes; password changes in memory
     * only after the server accepts changePassword.
     */
    public String userName;
    public String password;
    public AuthNode authNode;
    /**
     * Server-side account data, null until loadTerminalsListAndAccountInfo, changePassword,
     * setAccountInfo or unparcelling supplies it. Several methods dereference it without a check,
     * so the load has to come first.
     */
    private RtuAccountInfo mAccountInfo;
    /**
     * An empty string means no terminal is chosen. setSelectedTerminalId and clearSelectedTerminal
     * keep it non-null, and checkSavedSelectedTerminal relies on that when it calls isEmpty.
     */
    private String mSelectedTerminalId = "";
    /**
     * Active terminal whose SIP user and password getAuthName and getAuthPassword return; null
     * while none is active.
     */
    private RtuTerminalInfo mTerminal = null;

	/**
	 * Used by saveCredentials, createUserTerminal, editUserTerminal, checkDeviceToken and
	 * getSipServerPort. newAccount, loadAccount and setContext set it, but the constructor and
	 * CREATOR do not, so a profile built either of those ways needs setContext before those calls.
	 */
	public Context context;
    
    public RtuProfile(String name, String pass, AuthNode node) {
        userName = name;
        password = pass;
        authNode = node;
    }

    /**
     * False while no terminal is active; otherwise the terminal's own video flag decides.
     */
    public boolean hasVideoSupportInTerminal() {
        if (null != mTerminal) {
            return  mTerminal.isVideoEnabled();
        }
        return false;
    }

    /**
     * Returns true as soon as one video codec name listed for the active terminal equals the MIME
     * string of any SDK payload. With no active terminal, or video disabled on it, the SDK list is
     * only logged and the result is false.
     */
    public boolean matchVideoCodecs(List<PayloadType> videoCodecsInSdk) {
        // TODO: remove output
        for(PayloadType payload : videoCodecsInSdk) {
            RtuLog.d("dbg", "linphoneVideoCode: " + payload.getMime());
        }

        if (hasVideoSupportInTerminal()) {
            for(RtuTerminalInfo.Codec rtuCode: mTerminal.getVideoCodecs()) {
                for (PayloadType linphoneCodec : videoCodecsInSdk) {
                    if (rtuCode.name.equals(linphoneCodec.getMime()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the vendor account, stores the node in slot 0 and clears the saved terminal id so a
     * terminal is picked afresh. It also asks the account manager to run an automatic sync. The
     * returned profile has no account info loaded yet.
     */
    public static RtuProfile newAccount(Context context, String login, String pass, AuthNode authNode) {
        RtuProfile profile = new RtuProfile(login, pass, authNode);
        VendorAccount acc = VendorConfig.getInstance(context).getAccount();
        acc.setRtuLogin(login);
        acc.setRtuPassword(pass);
        acc.create(context);
        authNode.save(context, 0);
        SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("rtu_terminal_id0", "");
        editor.commit();

        SoftphoneManager.get(context).getAccountManager().setNeedToRequestAutoSync(true);

        profile.context = context;
        return profile;
    }

    /**
     * Rebuilds the profile from the vendor account, AuthNode slot 0 and the saved terminal id.
     * Returns null when the vendor account cannot be loaded.
     */
    public static RtuProfile loadAccount(Context context) {
        VendorAccount acc = VendorConfig.getInstance(context).getAccount();
        if (acc.load(context)) {
            AuthNode node = AuthNode.load(context, 0);
            // Without a stored node no profile can be built, so the vendor account is removed as
            // well before null is returned.
            if (node == null) {
                acc.remove(context);
                return null;
            } else {
                // The vendor account's domain is taken from the stored node.
                acc.setRtuDomain(node.getDomain());
                RtuProfile profile = new RtuProfile(acc.getRtuLogin(), acc.getRtuPassword(), node);
                SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
                String terminalId = pref.getString("rtu_terminal_id0", "");
                // Only the id is restored; mTerminal and mAccountInfo stay null until the terminal
                // list is loaded and checkSavedSelectedTerminal confirms the choice.
                profile.setSelectedTerminalId(terminalId);

                profile.context = context;
                return profile;
            }
        } else {
            return null;
        }
    }

    @Deprecated
    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * The server call runs first, so if it throws, neither the cached account info nor the
     * password in memory changes. The new password is not persisted here; save must be called for
     * that.
     */
    public void changePassword(String newPass, Context context) throws RtuConnectionException, RtuParserErrorException, RtuNetworkErrorException {
        RtuAccountInfo newInfo = authNode.changePassword(userName, password, newPass, context);
        mAccountInfo = newInfo;
        password = newPass;
    }
    
    /**
     * Writes the credentials, the node in slot 0 and the current terminal id, so a later
     * loadAccount restores this same selection.
     */
    public void save(Context context) {
        VendorAccount acc = VendorConfig.getInstance(context).getAccount();
        acc.setRtuLogin(userName);
        acc.setRtuPassword(password);
        acc.save(context);
        acc.setRtuDomain(authNode.getDomain());
        authNode.save(context, 0);

        SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("rtu_terminal_id0", mSelectedTerminalId);
        editor.commit();
    }

    /**
     * Callback for recreate, told whether the vendor account reported the account as recreated.
     */
    public interface RecreateOperationListener {
        public void onOperationCompleted(boolean recreated);
    }

    /**
     * Hands the credentials to the vendor account. When it reports back, the stored terminal id
     * and node are updated before the outcome reaches the caller's listener, which may be null.
     */
    public void recreate(final Context context, final RecreateOperationListener listener) {
        RtuLog.d("dbg", "replace account: " + this.toString());

        final SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        // The preferences editor is captured by this callback, so its writes are committed only
        // once the vendor account answers.
        RecreateOperationListener wrapperListener = new RecreateOperationListener() {
            @Override
            public void onOperationCompleted(boolean recreated) {
                // A recreated account starts with no chosen terminal and automatic sync turned on.
                if (recreated) {
                    editor.putString("rtu_terminal_id0", "");
                    editor.putBoolean("auto_sync0", true);
                    editor.commit();

                    authNode.save(context, 0);

                } else {
                    // This check must run before authNode.save below, because it reads the node
                    // previously stored in slot 0. After saving, it would compare against the new
                    // node instead. A changed node discards the selected terminal id; an unchanged
                    // one keeps the current id.
                    if(authNodeChanged(context))
                        editor.putString("rtu_terminal_id0", "");
                    else
                        editor.putString("rtu_terminal_id0", mSelectedTerminalId);

                    editor.commit();
                    authNode.save(context, 0);

                }
                if (listener != null)
                    listener.onOperationCompleted(recreated);
            }
        };

        VendorConfig.getInstance(context).getAccount().updateRtuCredentials(context, userName, password, wrapperListener);

    }

    /**
     * True when the node in memory differs, by AuthNode.equals, from the one stored in slot 0.
     * This includes the case where nothing is stored, since equals with null is false.
     */
    private boolean authNodeChanged(Context context) {
        AuthNode oldNode = AuthNode.load(context, 0);
        return !authNode.equals(oldNode);
    }

    /**
     * Replaces the cached terminal list with the server's full set and records how many more
     * terminals may be created; mAccountInfo must already be loaded.
     */
    public void loadAdvancedTerminals() throws RtuConnectionException,
			RtuParserErrorException, RtuCommandErrorException,
			RtuNetworkErrorException {

        RTUTerminals terminuals = authNode.getUserTerminals(userName, password);
        mAccountInfo.loadTerminals(terminuals.terminals);
		mAccountInfo.availableTerminals = terminuals.availableCount;
	}

    /**
     * Registers a terminal described as desc@devId. When GCM is available on the account, the
     * locally stored registration token is sent, and the flag is true only if that token is
     * non-empty. Otherwise the flag is true and no token is sent. The returned terminal is added
     * to the cached list.
     */
    public RtuTerminalInfo createUserTerminal(String desc, String devId) throws RtuConnectionException,
                                        RtuParserErrorException, RtuCommandErrorException,
                                        RtuNetworkErrorException {
        RtuTerminalInfo terminal = null;
        if (mAccountInfo.isGcmAvailable()) {
            String deviceToken = CloudMessagingService.loadRegistrationId(context);
            terminal = authNode.createUserTerminal(userName, password, desc + "@" + devId, !TextUtils.isEmpty(deviceToken), deviceToken);
        } else {
            terminal = authNode.createUserTerminal(userName, password, desc + "@" + devId, true, null);
        }

        if (terminal != null)
            RtuLog.d("add terminal to the list");
        mAccountInfo.addTerminalToList(terminal);
        return terminal;
    }

    public boolean editUserTerminal(String terminalId, String desc, String deviceId) throws RtuConnectionException,
                                    RtuParserErrorException, RtuCommandErrorException,
                                    RtuNetworkErrorException {
        boolean result = false;
        if (mAccountInfo.isGcmAvailable()) {
            String deviceToken = CloudMessagingService.loadRegistrationId(context);
            result = authNode.editUserTerminal(userName, password, terminalId, desc + "@" + deviceId, !TextUtils.isEmpty(deviceToken), deviceToken);
        } else {
            result = authNode.editUserTerminal(userName, password, terminalId, desc + "@" + deviceId, true, null);
        }
        if(result)
            mAccountInfo.setTerminalDesc(terminalId, desc);
        return result;
    }

    /**
     * Re-sends the active terminal's own description and device id with the flag false and an
     * empty token. Returns true when there is nothing to do (no active terminal, or GCM
     * unavailable), and false instead of throwing when the request fails.
     */
    public boolean unregisterGcmOnRtu() {
        boolean result = true;
        try {
            if (mTerminal != null && mAccountInfo.isGcmAvailable()) {
                result = authNode.editUserTerminal(userName, password, mTerminal.id, mTerminal.desc + "@" + mTerminal.deviceId, false, "");
            }
        } catch(Exception e) {
            RtuLog.d(e.toString() + " while performing unregisterGcmOnRtu()");
            result = false;
        }
        return result;
    }

    /**
     * The server reply decides the outcome. If it carries a non-empty login and password, the
     * cached terminal is switched to SIP mode and those credentials are returned. Otherwise the
     * terminal is removed from the cache and null is returned. The cache is skipped when account
     * info is not loaded.
     */
    public SIPCredentials deleteUserTerminal(String terminalId) throws RtuConnectionException,
                                                                    RtuParserErrorException,
                                                                    RtuCommandErrorException,
                                                                    RtuNetworkErrorException {
        SIPCredentials newCred = authNode.deleteUserTerminal(userName, password, terminalId);

        if (newCred.login != null && !newCred.login.isEmpty()
                && newCred.password != null && !newCred.password.isEmpty()) {
            RtuLog.d("switch to SIP mode");
            if (mAccountInfo != null)
                mAccountInfo.switchTerminalToSIPMode(terminalId, newCred);
        } else {
            RtuLog.d("really remove terminal");
            if (mAccountInfo != null)
                mAccountInfo.removeTerminalFromList(terminalId);
            newCred = null;
        }
        return newCred;
    }

    public ArrayList<RtuServerMissedCallInfo> getServerMissedCalls() throws RtuConnectionException,
                                                            RtuParserErrorException, RtuCommandErrorException,
                                                            RtuNetworkErrorException {
        ArrayList<RtuServerMissedCallInfo> missedCalls = authNode.getServerMissedCalls(userName, password);
        return missedCalls;
    }

    public void deleteServerMissedCalls(ArrayList<String> callGuids) throws RtuConnectionException,
                                                                            RtuParserErrorException,
                                                                            RtuCommandErrorException,
                                                                            RtuNetworkErrorException {
        authNode.deleteServerMissedCalls(userName, password, callGuids);
    }

    /**
     * True only when account info is loaded, it lists at least one terminal, and a terminal is
     * active.
     */
    public boolean hasRegistration() {
        return (mAccountInfo != null) && mAccountInfo.hasTerminals()
                && (mTerminal != null);
    }

    /**
     * Always reconnects to the server.
     */
    public void loadTerminalsListAndAccountInfo(Context context) throws RtuConnectionException,
            RtuParserErrorException, RtuNetworkErrorException {
        loadTerminalsListAndAccountInfo(context, true);
    }

    /**
     * Reconnects when nothing is cached or isForceUpdate is set, but carries any previously cached
     * system info over to the new account info. The separate system-info request is therefore made
     * only when no earlier copy exists; for example, a second forced call reuses the first call's
     * system info.
     */
    public void loadTerminalsListAndAccountInfo(Context context, boolean isForceUpdate) throws RtuConnectionException,
                                                    RtuParserErrorException, RtuNetworkErrorException {
		RtuSystemInfo systemInfo = null;
		if (mAccountInfo != null)
			systemInfo = mAccountInfo.systemInfo;

		if ((mAccountInfo == null) || isForceUpdate)
            mAccountInfo = authNode.connect(userName, password);

        if (systemInfo == null)
        {
            // Fetched straight from the node's working server with this profile's credentials and
            // domain.
            systemInfo = RtuClientConnection.getSystemInfo(authNode.getWorkingServer(), userName, password, authNode.getDomain());
        }

        mAccountInfo.loadSystemInfo(systemInfo);
    }

    public void setSelectedTerminalId(String terminalID) {
        RtuLog.d("dbg", "selectTerminal with id: " + terminalID);
        mSelectedTerminalId = (terminalID == null) ? "" : terminalID;
    }

    /**
     * Writes the selected terminal's SIP user, password and id to preferences. Nothing is written
     * when account info is missing or the id is not in the cached list. checkSavedSelectedTerminal
     * later compares a terminal against these stored values.
     */
    public void saveCredentials() {
        RtuLog.d("dbg", "saveCredentials: accountInfo is " + ((mAccountInfo == null) ? "null":"not null"));
        if (mAccountInfo != null)
        {
            RtuTerminalInfo term = mAccountInfo.getTerminals().get(mSelectedTerminalId);
            if (term != null) {
                // TODO: delete this code or store to bundle
                SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("current_auth_name0", term.user);
                editor.putString("current_auth_pass0", term.password);
                editor.putString("rtu_terminal_id0", mSelectedTerminalId);
                RtuLog.d("dbg", "save credentials: authName: " +  term.user);
                editor.commit();
            }
        }
    }

    /**
     * Returns the terminal ids, not their descriptions, in the map's iteration order, or null when
     * the account carries no terminal list.
     */
    public String[] getTerminalsAsTextArray() {

        if (mAccountInfo == null)
            throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");

        // Null when GetUser had no terminals element; getTerminals() throws only in that case.
        try {
            mAccountInfo.getTerminals();
        } catch (RuntimeException e) {
            return null;
        }

        String[] terminals = new String[mAccountInfo.getTerminals().size()];
        
        int i = 0;
        for(Map.Entry<String, RtuTerminalInfo> term : mAccountInfo.getTerminals().entrySet())    
        {
            RtuTerminalInfo trm = term.getValue();
            terminals[i++] = trm.id;
        }
        
        return terminals;
    }

    public boolean hasTerminals() {
        return (mAccountInfo != null) && mAccountInfo.hasTerminals();
    }

    /**
     * Accepts the saved terminal id only if the cached terminal with that id is an Android
     * RTUClient whose SIP user and password equal the values written by saveCredentials. On a
     * match, the device token is checked first, then the terminal becomes active and its
     * credentials are saved again. An empty id returns false without any server call.
     */
    public boolean checkSavedSelectedTerminal() throws RtuConnectionException, RtuCommandErrorException,
                                                        RtuNetworkErrorException, RtuParserErrorException {
        RtuLog.d("checkSavedSelectedTerminal()");
        boolean result = false;
        if (!mSelectedTerminalId.isEmpty()) {
            RtuLog.d("checkSavedSelectedTerminal: selectedTerminal = " + mSelectedTerminalId);
            // This test follows the empty-id test, so an empty selection returns false even while
            // no account info is loaded.
            if (mAccountInfo == null)
                throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");

            boolean terminalFound = false;

            RtuTerminalInfo term = mAccountInfo.getTerminals().get(mSelectedTerminalId);
            if (term != null) {
                RtuLog.d("checkSavedSelectedTerminal: found terminal: " + term.toString());
                if (term.kind.equals("RTUClient") && term.clientType.equals("Android")) {
                    // TODO: delete this code or store to bundle
                    SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
                    String currentAuthName = pref.getString("current_auth_name0", "");
                    String currentAuthPassword = pref.getString("current_auth_pass0", "");

                    RtuLog.d("checkSavedSelectedTerminal: current authName: " + currentAuthName);

                    if (term.user != null && term.password != null &&
                            term.user.equals(currentAuthName) &&
                            term.password.equals(currentAuthPassword)) {
                        terminalFound = true;
                    }
                }
            }

            if (terminalFound) {
                checkDeviceToken(term);
                mTerminal = term;
                saveCredentials();
                result = true;
            }
        }
        return result;
    }

    /**
     * When GCM is available and the local registration token differs from the one the server holds
     * for this terminal, the terminal is edited with its existing description and device id, which
     * sends the local token.
     */
    private void checkDeviceToken(RtuTerminalInfo term) throws RtuConnectionException,
            RtuCommandErrorException,
            RtuNetworkErrorException, RtuParserErrorException {

        if (mAccountInfo.isGcmAvailable()) {
            String deviceToken = CloudMessagingService.loadRegistrationId(context);
            RtuLog.d("checkDeviceToken:");
            RtuLog.d("localToken: " + deviceToken);
            RtuLog.d("terminalToken: " + term.deviceToken);
            if (!deviceToken.contentEquals(term.deviceToken)) {
                updateDeviceToken(term);
            }
        }
    }

    /**
     * Sends the terminal's unchanged description and device id; editUserTerminal attaches the
     * current local token.
     */
    public void updateDeviceToken(RtuTerminalInfo term) throws RtuConnectionException,
            RtuCommandErrorException,
            RtuNetworkErrorException, RtuParserErrorException {
        editUserTerminal(term.id, term.desc, term.deviceId);
    }

    /**
     * Picks the first cached terminal whose non-empty device id equals deviceId and returns false
     * if none matches. The selected id is set before saveCredentials because that method looks the
     * terminal up by mSelectedTerminalId.
     */
    public boolean checkTerminalByDeviceId(String deviceId) throws RtuConnectionException,
                                        RtuCommandErrorException, RtuNetworkErrorException, RtuParserErrorException {
        RtuLog.d("dbg", "checkTerminalByDeviceId(): " + deviceId);
        if (mAccountInfo == null)
            throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");

        boolean result = false;
        Collection<RtuTerminalInfo> terminals = mAccountInfo.getTerminals().values();
        for (RtuTerminalInfo terminal : terminals) {
            if (!TextUtils.isEmpty(terminal.deviceId) &&
                     terminal.deviceId.equals(deviceId)) {
                mTerminal = terminal;
                mSelectedTerminalId = mTerminal.id;
                checkDeviceToken(mTerminal);
                saveCredentials();
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Applies only when no terminal id is selected, the account has exactly one terminal and no
     * free slots. That terminal is deleted and a new one is created for this device. For example,
     * one terminal with availableTerminals 0 leads to reuse, while availableTerminals 1 returns
     * false here.
     */
    public boolean tryToReuseSingleTerminal(String deviceId, RtuRegistrationManager.RtuEventsListener mListener) throws RtuConnectionException,
                                            RtuCommandErrorException, RtuNetworkErrorException, RtuParserErrorException {
        RtuLog.d("dbg", "tryToReuseSingleTerminal(): " + deviceId);
        if (mAccountInfo == null)
            throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");
        RtuLog.d("dbg", "tryToReuseSingleTerminal(): mSelectedTerminalId = " +
                (TextUtils.isEmpty(mSelectedTerminalId) ? "(EMPTY)" : mSelectedTerminalId));
        boolean result = false;
        if (!TextUtils.isEmpty(mSelectedTerminalId)) {
            result = false;
        } else if( (mAccountInfo.getTerminals().size() == 1) &&
                (mAccountInfo.availableTerminals == 0) &&
                (mAccountInfo.firstTerminal() != null)) {

            // The old description is read before the delete changes the cached list. The listener
            // is told only when that description was non-empty.
            String oldName = mAccountInfo.firstTerminal().desc;
            RtuLog.d("dbg", "tryToReuseSingleTerminal() oldName: " + oldName);
            mTerminal = reuseTerminal(mAccountInfo.firstTerminal(), deviceId);
            if (mTerminal == null)
                result = false;
            else {
                if (!TextUtils.isEmpty(oldName))
                    mListener.singleTerminalReused(this, oldName);
                mSelectedTerminalId = mTerminal.id;
                saveCredentials();
                result = true;
            }
        }
        return result;
    }

    /**
     * Creates a terminal with a generated name only when at least one free slot remains, then
     * makes it active and saves its credentials.
     */
    public boolean tryToCreateTerminalAutomatically(String deviceId) throws RtuConnectionException,
            RtuCommandErrorException, RtuNetworkErrorException, RtuParserErrorException {
        RtuLog.d("dbg", "tryToCreateTerminalAutomatically(): " + deviceId);
        if (mAccountInfo == null)
            throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");

        boolean result = false;

        if (mAccountInfo.availableTerminals > 0) {
            mTerminal = createUserTerminalAutomatically(deviceId);
            if (mTerminal != null) {
                mSelectedTerminalId = mTerminal.id;
                saveCredentials();
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds "Android <manufacturer> <model>". If a cached terminal already has that description,
     * it tries the suffixes " - 2", " - 3" and so on until none matches. A suffixed name is
     * returned as is. An unsuffixed name longer than 32 characters loses the "Android " prefix
     * and, if still too long, the manufacturer. Without account info, the base name is used
     * unchecked.
     */
    public String generateTerminalName() {
        String name = "Android " + Build.MANUFACTURER + " " + Build.MODEL;
        String index = "";
        if (getAccountInfo() != null) {

            if (!getAccountInfo().getTerminals().isEmpty()) {
                int iterator = 2;
                // Example: with terminals described "Android Acme X1" and "Android Acme X1 - 2",
                // the first pass sets index to "2", the second to "3", and the third finds
                // "Android Acme X1 - 3" unique.
                while (true) {
                    boolean isNameUnique = true;
                    String tmpName = name;
                    if(!index.isEmpty()){
                        tmpName = tmpName + " - " + index;
                    }

                    for (RtuTerminalInfo inf : getAccountInfo().getTerminals().values()) {
                        if (inf.desc.equals(tmpName)) {
                            isNameUnique = false;
                            break;
                        }
                    }
                    if (isNameUnique) {
                        break;
                    } else {
                        index = String.valueOf(iterator++);
                    }
                }
            }
        } else {
            RtuLog.e("Cannot check terminal name - terminals info is not available");
        }
        if(!index.isEmpty()){
            name = name + " - " + index;
        }else {
            // Example: a 40-character base name drops the 8-character "Android " prefix and
            // becomes 32 characters, which is not over the limit, so the manufacturer stays.
            if (name.length() > 32)
                name = name.replace("Android ", "");
            if (name.length() > 32)
                name = name.replace(Build.MANUFACTURER + " ", "");
        }

        return name;
    }

    public RtuTerminalInfo createUserTerminalAutomatically(String deviceId) throws RtuConnectionException,
            RtuCommandErrorException, RtuNetworkErrorException, RtuParserErrorException {

        String name = generateTerminalName();
        return createUserTerminal(name, deviceId);
    }

    /**
     * Deletes the given terminal completely, then creates a new one for deviceId with a generated
     * name. The new terminal is not made active here; tryToReuseSingleTerminal does that.
     */
    public RtuTerminalInfo reuseTerminal(RtuTerminalInfo rtuTerminalInfo, String deviceId) throws RtuConnectionException,
							RtuCommandErrorException, RtuNetworkErrorException,
							RtuParserErrorException {
        fullDeleteTerminal(rtuTerminalInfo);
        return createUserTerminalAutomatically(deviceId);
    }

    /**
     * A LatentRTUClient gets one delete request and an RTUClient two; any other kind is left
     * alone. deleteUserTerminal throws on failure, so the second request goes out only after the
     * first returns. A first reply that carries SIP credentials only switches the terminal to SIP
     * mode in the cache.
     */
    public void fullDeleteTerminal(RtuTerminalData rtuTerminalInfo) throws RtuConnectionException,
            RtuCommandErrorException, RtuNetworkErrorException,
            RtuParserErrorException {

        if (rtuTerminalInfo.getKind().equals("LatentRTUClient")) {
            // First step
            deleteUserTerminal(rtuTerminalInfo.getId());
        } else if (rtuTerminalInfo.getKind().equals("RTUClient")) {
            // First step
            deleteUserTerminal(rtuTerminalInfo.getId());
            // Second step (if first succeeded)
            deleteUserTerminal(rtuTerminalInfo.getId());
        }
    }

    /**
     * Same rule as the RtuTerminalData overload, reading kind and id from the public fields.
     */
    public void fullDeleteTerminal(RtuTerminalInfo rtuTerminalInfo) throws RtuConnectionException,
            RtuCommandErrorException, RtuNetworkErrorException,
            RtuParserErrorException {

        if (rtuTerminalInfo.kind.equals("LatentRTUClient")) {
            // First step
            deleteUserTerminal(rtuTerminalInfo.id);
        } else if (rtuTerminalInfo.kind.equals("RTUClient")) {
            // First step
            deleteUserTerminal(rtuTerminalInfo.id);
            // Second step (if first succeeded)
            deleteUserTerminal(rtuTerminalInfo.id);
        }
    }

    /**
     * Same rule for callers that hold only the id and the kind string.
     */
    public void fullDeleteTerminal(String terminalId, String terminalKind) throws RtuConnectionException,
            RtuCommandErrorException, RtuNetworkErrorException,
            RtuParserErrorException {

        if (terminalKind.equals("LatentRTUClient")) {
            // First step
            deleteUserTerminal(terminalId);
        } else if (terminalKind.equals("RTUClient")) {
            // First step
            deleteUserTerminal(terminalId);
            // Second step (if first succeeded)
            deleteUserTerminal(terminalId);
        }
    }

    /**
     * Makes the terminal active without any server check. saveCredentials then writes nothing if
     * this terminal is not in the cached list.
     */
    public void loadAccountInfoFromTerminal(RtuTerminalInfo terminalInfo) {
        mTerminal = terminalInfo;
        mSelectedTerminalId = terminalInfo.id;
        saveCredentials();
    }

    /**
     * Throws RuntimeException when the id is not in the cached list.
     */
    public void loadAccountInfoFromTerminal(String terminalId) {
        RtuTerminalInfo term = mAccountInfo.getTerminals().get(terminalId);
        if (term != null) {
            loadAccountInfoFromTerminal(term);
        } else {
            throw new RuntimeException("terminal with id " + terminalId + " not found");
        }
    }

    public String getSipId() {
        return mAccountInfo.id;
    }

    public String getAuthName() {
        // Returns the active terminal's SIP user. With no active terminal, it returns an empty
        // string when the account has terminals, otherwise the account's own name. Account info
        // must be loaded in the latter cases.
        return (mTerminal != null) ? mTerminal.user : (mAccountInfo.hasTerminals() ? "" : mAccountInfo.name);
    }

    public String getAuthPassword() {
        // Same three cases as getAuthName, applied to passwords.
        return (mTerminal != null) ? mTerminal.password : (mAccountInfo.hasTerminals() ? "" : mAccountInfo.password);
    }

    /**
     * Returns an empty string instead of null when account info or its voicemail number is
     * missing.
     */
    public String getVoicemailNumber() {
        RtuAccountInfo accountInfo = getAccountInfo();

        String number = "";
        if(accountInfo != null){
            number = accountInfo.getVoicemailNumber();
            if(number == null){
                number = "";
            }
        }
        return number;
    }

    /**
     * Transport and server come from mAccountInfo.getCurrentSipListener(), so account info must be
     * loaded.
     */
    public String getSipTransport() {
        return mAccountInfo.getCurrentSipListener().transport;
    }

    public String getSipServer() {
        return mAccountInfo.getCurrentSipListener().server;
    }

    /**
     * A boolean resource can force a fixed port read from resources. Otherwise the current
     * listener's port is used, falling back to 5060, the standard SIP port, when it is empty.
     * Requires context.
     */
    public String getSipServerPort() {
        boolean hardCodedPort = context.getResources().getBoolean(R.bool.use_hardcoded_port);
        String port = (hardCodedPort? context.getResources().getString(R.string.hardcoded_port) : (mAccountInfo.getCurrentSipListener().port.isEmpty() ? "5060" : mAccountInfo.getCurrentSipListener().port));
        return port;
    }

    public boolean nextListener() {
        return mAccountInfo.nextListener();
    }

    public RtuAccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    /**
     * A null argument is ignored, so the previous account info is kept.
     */
    public void setAccountInfo(RtuAccountInfo info) {
        if (info != null) {
            mAccountInfo = info;
        }
    }

	public String getSelectedTerminal() {
        return mSelectedTerminalId;
    }

    /**
     * Always queries the server and neither reads nor updates the system info cached in
     * mAccountInfo.
     */
    public RtuSystemInfo getSystemInfo() throws RtuNetworkErrorException {
        return authNode.getSystemInfo(userName, password);
    }

    /**
     * This and the group and contact methods below pass straight through to authNode with this
     * profile's credentials and return its results unchanged.
     */
    public List<RtuGroupInfo> loadGroupList() throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        List<RtuGroupInfo> groups = authNode.getGroupList(userName, password);
        return groups;
    }

    public List<RtuContactInfo> loadContactList(List<RtuGroupInfo> groups) throws RtuNetworkErrorException, RtuParserErrorException {
        return authNode.getContactList(userName, password, groups);
    }

    public String createNewGroup(String title) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return authNode.createGroupContact(userName, password, title);
    }

    public boolean deleteGroup(String guid) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException{
        return authNode.deleteGroupContact(userName, password, guid);
    }

    public boolean editGroup(String guid, String newTitle) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return authNode.editGroupContact(userName, password, guid, newTitle);
    }

    public String getVCard(String contactGUID) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
        return authNode.getVCard(userName, password, contactGUID);
    }

    public String uploadContact(String name, String number, String contactGuid, String groupGuid, String email, String jid, String vcard) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
        return authNode.createContact(userName, password, contactGuid, groupGuid, name, number, email, jid, vcard);
    }

    public boolean addContactToGroup(String contactGuid, String groupGuid) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
        return authNode.addContactToGroup(userName, password, contactGuid, groupGuid);
    }

    public boolean deleteContact(String groupGuid, String contactGuid) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
        return authNode.deleteContact(userName, password, groupGuid, contactGuid);
    }

    public boolean editContact(String guid, String name, String number, String email, String jid, String vcard) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
        return authNode.editContact(userName, password, guid, name, number, email, jid, vcard);
    }

	/**
	 * Null when the selected id is empty or not in the cached list; requires account info.
	 */
	public RtuTerminalInfo findSelectedTerminal() {
		return mAccountInfo.getTerminals().get(mSelectedTerminalId);
	}

	/**
	 * Returns the terminal's description when the server version supports advanced terminals,
	 * otherwise its raw id. Returns an empty string when there are no terminals or the selection
	 * is not in the list.
	 */
	public String getTerminalText() {
		if(!hasTerminals())
			return "";

		RtuTerminalInfo selectedTermInfo = findSelectedTerminal();

		if(selectedTermInfo == null)
			return "";

		if(getAccountInfo().systemInfo.rtuVersion.isSupportAdvancedTerminals()) {
			return selectedTermInfo.desc;
		} else {
			return selectedTermInfo.id;
		}
	}

    public void logout(Context context) {
        logout(context, null);
    }

    /**
     * Clears the call log and saves the profile. If an error message is given, it is stored next.
     * The logout service is started last, and receives this profile parcelled, with its password
     * and cached account data, under the extra "rtu_profile".
     */
    public void logout(Context context, String errorMessage) {
        SoftphoneManager.get(context).getCallManager().clearCallLog();
        save(context);
        if (errorMessage != null)
            Utils.saveError(context, errorMessage);
        Intent intentLogoutBroadcast = new Intent(context, RtuGcmLogoutService.class);
        intentLogoutBroadcast.putExtra("rtu_profile", this);
        context.startService(intentLogoutBroadcast);
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is masked in the output.
        return "{" + userName + ", ***, "+ authNode.toString() + "}";
    }

    public RtuCallForwardingInfo getDoNotDisturbSettings() throws
            RtuConnectionException,
            RtuParserErrorException,
            RtuCommandErrorException,
            RtuNetworkErrorException,
            org.apache.http.conn.HttpHostConnectException {

        return authNode.getDoNotDisturbSettings(userName, password);
    }

    /**
     * Takes the server version from the cached system info, so account info and its system info
     * must be loaded. The overload below takes the version from the caller instead.
     */
    public ArrayList<RtuCallForwardingInfo> getCallForwardingSettings() throws
                                                RtuConnectionException,
                                                RtuParserErrorException,
                                                RtuCommandErrorException,
                                                RtuNetworkErrorException,
                                                org.apache.http.conn.HttpHostConnectException {
        return authNode.getCallForwardingSettings(userName,
                                                    password,
                                                    getAccountInfo().getSystemInfo().rtuVersion);
    }

    public ArrayList<RtuCallForwardingInfo> getCallForwardingSettings(RtuVersionInfo rtuVersionInfo)
                                                throws RtuConnectionException,
                                                RtuParserErrorException,
                                                RtuCommandErrorException,
                                                RtuNetworkErrorException,
                                                org.apache.http.conn.HttpHostConnectException {
        return authNode.getCallForwardingSettings(userName,
                password,
                rtuVersionInfo);
    }

    public boolean editDoNotDisturbSettings(boolean enabled, String doNotDisturbGuid) throws RtuConnectionException,
                                RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException {
        return authNode.editDoNotDisturbSettings(userName, password, enabled, doNotDisturbGuid);
    }

    public boolean createCallForwardingSettings(final ArrayList<RtuCallForwardingInfo> callForwardingSettings) throws RtuConnectionException,
            RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException {
        // Same version rule as getCallForwardingSettings: the cached system info must be loaded.
        return authNode.createCallForwardingSettings(userName, password, callForwardingSettings, getAccountInfo().getSystemInfo().rtuVersion);
    }

    public boolean createCallForwardingSettings(final ArrayList<RtuCallForwardingInfo> callForwardingSettings, RtuVersionInfo rtuVersionInfo)
                                                throws RtuConnectionException,
                                                    RtuParserErrorException,
                                                    RtuCommandErrorException,
                                                    RtuNetworkErrorException {
        return authNode.createCallForwardingSettings(userName, password, callForwardingSettings, rtuVersionInfo);
    }

    public boolean deleteCallForwardingSettings(ArrayList<RtuCallForwardingInfo> callForwardingSettings) throws RtuConnectionException,
            RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException {
        return authNode.deleteCallForwardingSettings(userName, password, callForwardingSettings);
    }

    public boolean editCallForwardingSettings(ArrayList<RtuCallForwardingInfo> callForwardingSettings) throws RtuConnectionException,
            RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException {
        return authNode.editCallForwardingSettings(userName, password, callForwardingSettings);
    }

    public void clearSelectedTerminal() {
        // Only the id is cleared; mTerminal keeps its current value.
        mSelectedTerminalId = "";
    }

    public ArrayList<RtuVoicemailMessageInfo> getVoicemailMessages() throws RtuNetworkErrorException, RtuCommandErrorException, RtuConnectionException, RtuParserErrorException {
        return authNode.getVoicemailMessages(userName, password);
    }

    public String getIMLoginForNumber(String number) throws RtuNetworkErrorException, RtuCommandErrorException, RtuConnectionException, RtuParserErrorException {
        return authNode.getIMLoginForNumber(userName, password, number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match createFromParcel exactly. The context is not written.
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeParcelable(authNode,0);
        dest.writeParcelable(mAccountInfo, 0);
        dest.writeString(mSelectedTerminalId);
        dest.writeParcelable(mTerminal, 0);
    }

    public static final Parcelable.Creator<RtuProfile> CREATOR = new Parcelable.Creator<RtuProfile>() {
        // Reads the fields in the order writeToParcel wrote them, using this class's loader for
        // the nested parcelables. The rebuilt profile has no context until setContext is called.
        public RtuProfile createFromParcel(Parcel in) {
            String uname = in.readString();
            String upass = in.readString();
            AuthNode node = in.readParcelable(getClass().getClassLoader());
            RtuProfile p = new RtuProfile(uname, upass, node);
            p.mAccountInfo = in.readParcelable(getClass().getClassLoader());
            p.mSelectedTerminalId = in.readString();
            p.mTerminal = in.readParcelable(getClass().getClassLoader());
            return p;
        }

        public RtuProfile[] newArray(int size) {
            return new RtuProfile[size];
        }
    };
}
