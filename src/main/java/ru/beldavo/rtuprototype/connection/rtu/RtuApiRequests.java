/*
 * Holds the string constants that name Intent actions and extras for each RTU API call. Each call
 * gets a REQUEST_ action, a RESPONSE_ action, PARAM_ extras read from the request and RESULT_
 * extras written to the response. RtuTask reads the four PARAM_COMMON_ extras in its constructor.
 * RtuApiResponseFactory picks a response class by RESPONSE_ action, and GetContacts2Response reads
 * its list by a RESULT_ key. Each value is a base prefix plus a short suffix, so equal suffixes
 * under the same base give the same string.
 */
package ru.beldavo.rtuprototype.connection.rtu;

/**
 * RTU API actions.
 */
public interface RtuApiRequests {
    /**
     * Keys are the interface's canonical name plus a suffix, for example
     * "ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests.request.Register". Renaming or moving
     * this interface changes every key, so the sender and the receiver must be built from the same
     * constants.
     */
    public static final String REQUEST_BASE = RtuApiRequests.class.getCanonicalName() + ".request.";
    /**
     * Response actions have their own prefix, so RESPONSE_REGISTER never equals REQUEST_REGISTER
     * even though both end in Register.
     */
    public static final String RESPONSE_BASE = RtuApiRequests.class.getCanonicalName() + ".response.";
    public static final String PARAM_BASE = RtuApiRequests.class.getCanonicalName() + ".param.";

    /**
     * Parameters, that is was added to most of Intent objects.
     */
    public static final String PARAM_COMMON_RTU_LOGIN = PARAM_BASE + "rtuLogin";
    public static final String PARAM_COMMON_RTU_PASSWORD = PARAM_BASE + "rtuPassword";
    public static final String PARAM_COMMON_RTU_DOMAIN = PARAM_BASE + "rtuDomain";
    public static final String PARAM_COMMON_RTU_SERVER_ADDRESS = PARAM_BASE + "rtuServerAddress";

    /**
     * Result keys have their own prefix, so a result extra such as timestamp never collides with
     * the param extra that has the same suffix.
     */
    public static final String RESULT_BASE = RtuApiRequests.class.getCanonicalName() + ".result.";

    /**
     * Register set of actions.
     */
    public static final String REQUEST_REGISTER = REQUEST_BASE + "Register";
    public static final String RESPONSE_REGISTER = RESPONSE_BASE + "Register";
    /**
     * These keys are the same strings as the UpdatePassword and LoadAdvTerminals login, password,
     * server address and domain keys; for example, all three login keys equal PARAM_BASE plus
     * login. They differ from the common rtuLogin-style keys, so both sets can sit in one Intent.
     */
    public static final String PARAM_REGISTER_LOGIN = PARAM_BASE + "login";
    public static final String PARAM_REGISTER_PASSWORD = PARAM_BASE + "password";
    public static final String PARAM_REGISTER_SERVER_ADDRESS = PARAM_BASE + "serverAddress";
    public static final String PARAM_REGISTER_DOMAIN = PARAM_BASE + "domain";
    public static final String PARAM_REGISTER_UNIQUE_DEVICE_ID = PARAM_BASE + "uniqueDeviceId";
    public static final String PARAM_REGISTER_TERMINAL_ID = PARAM_BASE + "terminalId";
    public static final String PARAM_REGISTER_FORCE_UPDATE = PARAM_BASE + "forceUpdate";
    public static final String RESULT_REGISTER_TERMINAL_ACTION = RESULT_BASE + "terminalAction";
    public static final String RESULT_REGISTER_PROFILE = RESULT_BASE + "profile";
    public static final String RESULT_REGISTER_OLD_TERMINAL_NAME = RESULT_BASE + "oldTerminalName";

    /**
     * UpdatePassword action.
     */
    public static final String REQUEST_UPDATE_PASSWORD = REQUEST_BASE + "UpdatePassword";
    public static final String RESPONSE_UPDATE_PASSWORD = RESPONSE_BASE + "UpdatePassword";
    public static final String PARAM_UPDATE_PASSWORD_LOGIN = PARAM_BASE + "login";
    public static final String PARAM_UPDATE_PASSWORD_PASSWORD = PARAM_BASE + "password";
    public static final String PARAM_UPDATE_PASSWORD_SERVER_ADDRESS = PARAM_BASE + "serverAddress";
    public static final String PARAM_UPDATE_PASSWORD_DOMAIN = PARAM_BASE + "domain";
    public static final String PARAM_UPDATE_PASSWORD_NEW_PASSWORD = PARAM_BASE + "newPassword";
    public static final String RESULT_UPDATE_PASSWORD_ACCOUNT_INFO = RESULT_BASE + "accountInfo";

    /**
     * SyncContacts action.
     */
    public static final String REQUEST_SYNC_CONTACTS = REQUEST_BASE + "SyncContacts";
    public static final String RESPONSE_SYNC_CONTACTS = RESPONSE_BASE + "SyncContacts";
    public static final String PARAM_SYNC_CONTACTS_ACCOUNT = PARAM_BASE + "account";
    /**
     * This is the same string as PARAM_GET_CONTACTS2_TIMESTAMP, since both are PARAM_BASE plus
     * timestamp.
     */
    public static final String PARAM_SYNC_CONTACTS_TIMESTAMP = PARAM_BASE + "timestamp";
    public static final String PARAM_SYNC_CONTACTS_PROFILE = PARAM_BASE + "profile";

    /**
     * Get Contacts2 action (like getContacts but return RtuContactInfo).
     */
    public static final String REQUEST_GET_CONTACTS2 = REQUEST_BASE + "GetContacts2";
    public static final String RESPONSE_GET_CONTACTS2 = RESPONSE_BASE + "GetContacts2";
    public static final String PARAM_GET_CONTACTS2_TIMESTAMP = PARAM_BASE + "timestamp";
    public static final String RESULT_GET_CONTACTS2_CONTACTS = RESULT_BASE + "contacts";
    /**
     * Uses the result prefix, so it is distinct from the timestamp param key of the same action.
     */
    public static final String RESULT_GET_CONTACTS2_TIMESTAMP = RESULT_BASE + "timestamp";

    /**
     * The request action spells DND in capitals while the response action uses Dnd, so they are
     * separate strings; only the RESPONSE_ form is a key in RtuApiResponseFactory.
     */
    public static final String REQUEST_GET_DND = REQUEST_BASE + "GetDNDSettings";
    public static final String RESPONSE_GET_DND = RESPONSE_BASE + "GetDndSettings";
    public static final String RESULT_GET_DND_IS_AVAILABLE = RESULT_BASE + "isAvailable";
    public static final String RESULT_GET_DND_IS_ENABLED = RESULT_BASE + "isEnabled";

    public static final String REQUEST_SET_DND = REQUEST_BASE + "SetDNDSettings";
    public static final String RESPONSE_SET_DND = RESPONSE_BASE + "SetDndSettings";
    /**
     * The request flag and the result flag share the suffix isEnabled but sit under different
     * prefixes, so they are different keys; RESULT_SET_DND_IS_ENABLED equals
     * RESULT_GET_DND_IS_ENABLED.
     */
    public static final String PARAM_SET_DND_IS_ENABLED = PARAM_BASE + "isEnabled";
    public static final String RESULT_SET_DND_IS_ENABLED = RESULT_BASE + "isEnabled";
    public static final String RESULT_SET_DND_IS_EDITED = RESULT_BASE + "isEdited";

    public static final String REQUEST_GET_CALLFWD = REQUEST_BASE + "GetCallForwardingSettings";
    public static final String RESPONSE_GET_CALLFWD = RESPONSE_BASE + "GetCallForwardingSettings";

    /**
     * LoadAdvertising Terminals
     */
    public static final String REQUEST_LOAD_ADV_TERMINALS = REQUEST_BASE + "LoadAdvTerminals";
    public static final String RESPONSE_LOAD_ADV_TERMINALS = RESPONSE_BASE + "LoadAdvTerminals";
    public static final String PARAM_LOAD_ADV_TERMINALS_LOGIN = PARAM_BASE + "login";
    public static final String PARAM_LOAD_ADV_TERMINALS_PASSWORD = PARAM_BASE + "password";
    public static final String PARAM_LOAD_ADV_TERMINALS_SERVER_ADDRESS = PARAM_BASE + "serverAddress";
    public static final String PARAM_LOAD_ADV_TERMINALS_DOMAIN = PARAM_BASE + "domain";
    /**
     * This is the result key for the loaded terminals; the login, password, server address and
     * domain params above repeat the Register values.
     */
    public static final String RESULT_LOAD_ADV_TERMINALS_TERMINALS = RESULT_BASE + "terminals";

    /**
     * CreateUserTerminal action.
     */
    public static final String REQUEST_CREATE_USER_TERMINAL = REQUEST_BASE + "CreateUserTerminal";
    public static final String RESPONSE_CREATE_USER_TERMINAL = RESPONSE_BASE + "CreateUserTerminal";
    /**
     * deviceId differs from the Register uniqueDeviceId key, so the two actions do not share a
     * device id extra.
     */
    public static final String PARAM_CREATE_USER_TERMINAL_DEVICE_ID = PARAM_BASE + "deviceId";
    public static final String PARAM_CREATE_USER_TERMINAL_DEVICE_DESC = PARAM_BASE + "deviceDesc";
    public static final String PARAM_CREATE_USER_TERMINAL_IS_GCM_AVAILABLE = PARAM_BASE + "isGcmAvailable";
    public static final String RESULT_CREATE_USER_TERMINAL_TERMINAL_INFO = RESULT_BASE + "terminalInfo";

    /**
     * FullDeleteTerminal action.
     */
    public static final String REQUEST_FULL_DELETE_TERMINAL = REQUEST_BASE + "FullDeleteTerminal";
    public static final String RESPONSE_FULL_DELETE_TERMINAL = RESPONSE_BASE + "FullDeleteTerminal";
    /**
     * This is the same string as PARAM_REGISTER_TERMINAL_ID, since both are PARAM_BASE plus
     * terminalId.
     */
    public static final String PARAM_FULL_DELETE_TERMINAL_TERMINAL_ID = PARAM_BASE + "terminalId";
    public static final String PARAM_FULL_DELETE_TERMINAL_TERMINAL_KIND = PARAM_BASE + "terminalKind";
}
