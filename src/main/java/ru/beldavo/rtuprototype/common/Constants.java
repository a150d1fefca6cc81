/*
 * Collects the shared string keys, numeric codes, limits and paths that the rest of the client
 * uses when its parts exchange data: preference, bundle and intent keys, numeric event ids,
 * request and error codes, XPath expressions and element or attribute names, plus a few sizes and
 * intervals. The class has no logic and no instance state, and every member is static; all but two
 * are also final. Both sides of an exchange must use the same constant, because a value written
 * under one key is only found by a reader that uses the identical string. Numeric groups reuse the
 * same ranges, so a number only has meaning together with the channel that carries it. For
 * example, 1002 is at once ERROR_CODE_ONE_ACCOUNT_ALLOWED, CONTACT_PICKER_RESULT,
 * EVENT_UPDATE_REGISTRATION, SYNC_MARK_EDITED and PROFILE_EDIT_ACTIVITY_MODE_NEW.
 */
package ru.beldavo.rtuprototype.common;

/**
 * Only static members are declared, so no instance is needed to use any of them, although the
 * implicit public constructor still lets one be created.
 */
public class Constants {
    public static final String TAG = "RTUClient";
    /**
     * 1048576 is 1024 * 1024, or 2 to the power 20. The field is private and is only read here, to
     * build MAX_LOGS_SIZE.
     */
    private static final long MEGABYTE_IN_BYTES = 1048576;
    /**
     * This interval is counted in minutes, unlike DND_UPDATE_IN_MILLS. Converting it gives 60 * 60
     * * 1000 = 3600000 milliseconds, the same period as the do-not-disturb update.
     */
    public static final long VOICEMAIL_UPDATE_IN_MINUTES = 60;
    public static final String VOICEMAIL_SHOW_UNHEARD_KEY = "VOICEMAIL_SHOW_UNHEARD_KEY";
    public static final String DND_ENABLED_KEY = "DND_ENABLED_KEY";
    public static final String DND_NOTIFICATION_CLOSED_MANUALLY_KEY = "DND_NOTIFICATION_CLOSED_MANUALLY_KEY";
    public static final long SPLASH_SCREEN_TIMEOUT = 1500;
    // One hour in milliseconds
    public static final long DND_UPDATE_IN_MILLS = 3600000L;
    public static final String VOICE_MAIL_EXTRA = "VOICE_MAIL_EXTRA";
    public static final String IS_FOR_MISSED_CALL_NOTIFICATION_EXTRA = "IS_FOR_MISSED_CALL_NOTIFICATION_EXTRA";
    public static final String CHANGE_NOTIFICATION_TYPE_EXTRA = "CHANGE_NOTIFICATION_TYPE_EXTRA";
    public static final String IS_REGISTRATION_UPDATE_REQUIRED_EXTRA = "IS_REGISTRATION_UPDATE_REQUIRED_EXTRA";
    public static final String IS_DO_NOT_DISTURB_ENABLED_EXTRA = "IS_DO_NOT_DISTURB_ENABLED_EXTRA";
    public static final String ONGOING_STATUS_KEY = "ONGOING_STATUS_KEY";
    public static final String ACTION_VOICEMAIL_NOTIFY = "ACTION_VOICEMAIL_NOTIFY";
    public static final String ACTION_VOICEMAIL_FETCH_DATA = "ACTION_VOICEMAIL_FETCH_DATA";
    public static final String ACTION_RTU_EVENT = "com.obvovio.rtuclient.rtu_event_action";
    public static final String ACTION_SOFTPHONE_EVENT = "ru.beldavo.rtuclient.softphone_event_action";
    public static final String RTU_USER_NAME = "rtu_username";
    public static final String RTU_PASSWORD = "rtu_password";
    public static final String RTU_TERMINAL_ID = "rtu_terminal_id";
    public static final String RTU_SERVER = "rtu_server";
    public static final String RTU_DOMAIN = "rtu_domain";
    public static final String RTU_REQUEST_AUTO_SYNC = "auto_sync";
    public static final String CODECS_TYPE = "codec_type";
    /**
     * The value ends with a colon and carries nothing after it, so joining it to another string
     * extends it. With G711U_PAYLOAD_NAME, for example, the result is "codec:PCMU".
     */
    public static final String CODEC_CONSTANT = "codec:";
    public static final String PINCODE ="pincode";
    public static final String SIP_SERVER_ID = "sip_server_ID";
    public static final String SIP_SERVER_PORT = "sip_server_port";
    public static final String JABBER_CONTACTS = "jabber_contacts";
    public static final String SETTINGS_SHARED_PREFERNCES = "SettingsPrefs";
    public static final String SETTINGS_SHARED_PREFERNCES_RINGTONE_URL = "RINGTONE_URL";
    public static final String EXTRA_TERMINALS = "EXTRA_TERMINALS";
    public static final String EXTRA_SUPPORTS_ADV_TERMINALS = "extra_supports_adv_terminals";
    public static final String EXTRA_OLD_TERMINAL_NAME = "extra_old_terminal_name";
    public static final String EXTRA_CLOUD_MESSAGE = "extra_cloud_message";
    public static final String EXTRA_IM_CLOUD_MESSAGE = "extra_im_cloud_message";
    public static final String ACTION_IM_NOTIFY = "ACTION_IM_NOTIFY";
    public static final String ACTION_IM_CANCEL = "ACTION_IM_CANCEL";
    public static final String EXTRA_PROFILE_DATA = "extra_profile_data";
    public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
    public static final String EXTRA_REGISTRATION_ID = "extra_registration_id";
    public static final String EXTRA_KEY_LOGOUT = "logout";
    public static final String EXTRA_IS_FROM_SETTINGS = "EXTRA_IS_FROM_SETTINGS";
    public static final String EXTRA_WITH_VIDEO = "EXTRA_WITH_VIDEO";
    public static final String EXTRA_IS_TRACKED = "EXTRA_IS_TRACKED";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_DISPLAY_NAME = "dispName";
    public static final String EXTRA_CALL_VOICEMAIL = "EXTRA_CALL_VOICEMAIL";
    public static final String EXTRAS_EVENT_ID = "extras_event_id";
    public static final String EXTRAS_EVENT_TYPE = "extras_event_type";
    public static final String IS_LOCAL_MISSED_CALL = "IS_LOCAL_MISSED_CALL";
    /**
     * Holds the same string as EXTRA_NUMBER, so a value stored under either constant is read back
     * under the other.
     */
    public static final String KEY_NUMBER = "number";
    public static final String NO_ANSWER_TIMER = "no_answer_timer";
    public static final String USER_CALLER_ID = "user_caller_id";
    public static final String RTU_VERSION = "RTUVersion";
    public static final String RTU_IS_LOGGED = "is_logged";
    public static final String SYNCHRONIZATION_OK = "rtu.sync.ok";
    public static final String SYNCHRONIZATION_CANCEL = "rtu.sync.cancel";
    /**
     * Because MEGABYTE_IN_BYTES is a long, the product is computed in long arithmetic: 10 *
     * 1048576 = 10485760 bytes.
     */
    public static final long MAX_LOGS_SIZE = 10 * MEGABYTE_IN_BYTES;

    /**
     * The number 1002 also appears in the request, event, sync and edit-mode groups below. It only
     * means this error when it is compared against an error code.
     */
    public static final int ERROR_CODE_ONE_ACCOUNT_ALLOWED = 1002;

    public static final String FOLLOWME_ENABLED = "followme_enabled";

    public static final String FWD_UNCONDITIONAL = "fwd_unconditional";
    public static final String FWD_BUSY = "fwd_busy";
    public static final String FWD_NOANSWER = "fwd_noanswer";
    public static final String FWD_UNREACHABLE = "fwd_unreachable";

    public static final String BLOCK_ANONYMOUS_CALLS = "block_anonymous_calls";
    public static final String ENABLE_ATTENDANT = "enable_attendant";
    public static final String ENABLE_IVR_SCRIPT = "enable_ivr_script";
    public static final String MISSED_CALLS_NOTIFICATION_NUMBERS = "MISSED_CALLS_NOTIFICATION_NUMBERS";
    public static final String MISSED_CALLS_NOTIFICATION_TIME = "MISSED_CALLS_NOTIFICATION_TIME";

    public static final String JID = "jid";

    public static final int MAX_CALLS = 100;

    public static final int COMMAND_ITEM = 0;

    public static final int CONTACT_PICKER_RESULT = 1002;
    public static final int CREATE_ACCOUNT_REQUEST_CODE = 1001;
    public static final int CREATE_PROFILE_FOR_SETTINGS_RESULT = 10004;
    public static final int PROFILE_EDIT_CODE = 10005;
    public static final int RESULT_CODE_EXIT_ALL = 1999;

    public static final String AUTOSTART = "autostart";
    //Bundle identifiers
    public static final String SERVER_BUNDLE_ID = "server";
    public static final String ACCOUNT_BUNDLE_ID = "account";
    public static final String AUTH_NODE_PARCELABLE_KEY = "auth_node";

    public static final String FILENAME = "file";

    public static final String VALUE_TERMINAL_CLIENT_TYPE_ANDROID = "Android";

    public static final String VALUE_TERMINAL_TYPE_REGISTERABLE = "Registerable";
    public static final String VALUE_TERMINAL_KIND_RTU_CLIENT = "RTUClient";
    public static final String VALUE_TERMINAL_KIND_RTU_CLIENT_LATENT = "LatentRTUClient";
    public static final String VALUE_VERSION_INFO_COMPONENT_PRODUCT = "Product";
    /**
     * The ports are kept as strings, so they join into an address without any conversion. For
     * example, host + ":" + RTU_DEFAULT_API_PORT ends in ":8447", and the older constant gives
     * ":8444".
     */
    public static final String RTU_DEFAULT_API_PORT_OLD = "8444";
    public static final String RTU_DEFAULT_API_PORT = "8447";

    /**
     * The manufacturer string is all lowercase, so a case-sensitive comparison only matches a
     * reported value that is also lowercase.
     */
    public static final String SAMSUNG_MANUFACTURER = "samsung";
    public static final String SAMSUNG_S4_SNAP_DEVICE = "GT-I9505";

    public static final int ENABLED_ITEM = 1;
    public static final int TYPE_ITEM = 2;

    /**
     * The default event is 0, while the named events below begin at 1002. A zero therefore never
     * clashes with any named event id in this class.
     */
    public static final int EVENT_SOFTPHONE_DEFAULT = 0;
    public static final int EVENT_UPDATE_REGISTRATION = 1002;
    public static final int EVENT_CALL = 1003;
    public static final int EVENT_NEW_CALL_STATE = 1004;
    public static final int EVENT_UPDATE_STATUS = 1005;

    public static final int EVENT_SELECT_TERMINAL = 1006;
    public static final int EVENT_NEED_TO_CHANGE_PASSWORD = 1007;
    public static final int EVENT_NEED_TO_RECONNECT = 1008;
    public static final int EVENT_REGISTRATION_ERROR = 1009;
    public static final int EVENT_REGISTRATION_OK = 1010;
    public static final int EVENT_SELECT_ADVANCED_TERMINAL = 1011;
    public static final int EVENT_EDIT_NUMBER_BEFORE_CALL = 1012;
    public static final int EVENT_GSM_CALL_STATE_RINGING = 1013;

    public static final int EVENT_WAKEUP_CONNECTION_OPENED = 1014;
    public static final int EVENT_WAKEUP_CONNECTION_BROKEN = 1015;
    public static final int EVENT_WAKEUP_CONNECTION_AUTH_ACK = 1016;
    public static final int EVENT_WAKEUP_CONNECTION_AUTH_REJECT = 1017;
    public static final int EVENT_WAKEUP_CONNECTION_WAKEUP = 1018;

    /**
     * Unlike its neighbours, this field is not final. It is not a compile-time constant, so it
     * cannot serve as a switch case label, and any code may assign it at run time.
     */
    public static int EVENT_CHECK_TCP_CONNECTION = 1019;


    public static final int EVENT_RESTART_TCP_CONNECTION = 1020;

    public static final int EVENT_CONNECTING_STARTED = 1021;
    public static final int EVENT_CONNECTING_FINISHED = 1022;
    public static final int EVENT_GSM_CALL_STATE_IDLE = 1023;
    public static final int EVENT_FINISH_ALL = 1024;
    public static final int EVENT_RESTART_LOGGING = 1025;
    public static final int EVENT_CONNECTIVITY_CHANGED = 1026;

    public static final int UPDATE_EVENT_CALL = 1027;
    public static final int EVENT_NETWORK_CHANGED = 1028;
    public static final int EVENT_VOICE_MAIL_CHANGED = 1029;

    //Jabber events
    public static final int EVENT_XMPP_MODULE_CONNECT = 1030;
    public static final int EVENT_XMPP_MODULE_DISCONNECT= 1031;
    public static final int EVENT_XMPP_MODULE_SET_STATUS = 1032;
    public static final int EVENT_XMPP_MODULE_GET_ROSTER = 1033;
    public static final int EVENT_XMPP_MODULE_GET_STATUS = 1034;
    public static final int EVENT_XMPP_MODULE_SEND_MESSAGE= 1035;
    public static final int EVENT_XMPP_MODULE_SEND_FILE = 1036;
    public static final int EVENT_XMPP_MODULE_ADD_CONTACT= 1037;
    public static final int EVENT_XMPP_MODULE_REMOVE_CONTACT = 1038;

    /**
     * Result and notification ids for the XMPP module begin at 1050, after a gap following the
     * request ids 1030 to 1038. DISCONNECT_RESULT (1052) is declared out of numeric order, so read
     * the values rather than the positions.
     */
    public static final int EVENT_XMPP_MODULE_CONNECT_RESULT = 1050;
    public static final int EVENT_XMPP_MODULE_SEND_MESSAGE_RESULT = 1051;
    public static final int EVENT_XMPP_MODULE_SET_STATUS_RESULT = 1053;
    public static final int EVENT_XMPP_MODULE_MESSAGE_RECEVED = 1054;
    public static final int EVENT_XMPP_MODULE_DISCONNECT_RESULT = 1052;
    public static final int EVENT_XMPP_MODULE_GET_ROSTER_RESULT = 1055;
    public static final int EVENT_XMPP_MODULE_STATUS_CHANGED = 1056;
    public static final int EVENT_XMPP_MODULE_CONTACT_ADDED = 1057;
    public static final int EVENT_XMPP_MODULE_CONTACT_REMOVED = 1058;
    public static final int EVENT_XMPP_MODULE_SEND_FILE_RESULT = 1059;
    public static final int EVENT_XMPP_MODULE_TRANSFER_STATUS = 1060;

    public static final String TRANSFER_STARTED = "started";
    public static final String TRANSFER_PROGRESS = "progress";
    public static final String TRANSFER_FINISHED = "finished";
    public static final String TRANSFER_ERROR = "error";

    /**
     * Cloud message events sit at 2000 and 2001, apart from the 10xx range that the other events
     * use.
     */
    public static final int EVENT_CLOUD_MESSAGE = 2000;
    public static final int EVENT_NEW_GMC_REGISTRATION = 2001;

    /**
     * FORCE_UPDATE_STATUS (1071) is declared before UPDATE_DND_STATUS (1070). The registration
     * events after it run on from 1073 to 1082.
     */
    public static final int EVENT_FORCE_UPDATE_STATUS = 1071;
    public static final int EVENT_UPDATE_DND_STATUS = 1070;
    public static final int EVENT_SINGLE_TERMINAL_REUSED = 1072;

    public static final int EVENT_RTU_PROFILE_UPDATED = 1073;
    public static final int EVENT_RTU_PROFILE_DATA_UPDATED = 1074;
    public static final int EVENT_RTU_REGISTRATION_PROGRESS = 1075;
    public static final int EVENT_RTU_REGISTRATION_SUCCESS = 1076;
    public static final int EVENT_RTU_REGISTRATION_SUCCESS_OFFLINE = 1077;
    public static final int EVENT_RTU_REGISTRATION_FAILURE = 1078;

    public static final int EVENT_RTU_REGISTRATION_NEED_TO_CHANGE_PASSWORD = 1079;
    public static final int EVENT_RTU_REGISTRATION_NEED_TO_SELECT_TERMINAL = 1080;

    public static final int EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED = 1081;
    public static final int EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL = 1082;


    public static final int EVENT_CALL_LOST_CONNECTION = 1080;
    public static final int EVENT_CALL_STREAMS_RUNNING = 1081;


    /**
     * These are plain English message strings, unlike the numeric error codes that follow.
     */
    public static final String NETWORK_ERROR = "Network error";
    public static final String SYSTEM_ERROR = "System error";

    /**
     * Success is 0, and the locally defined failures are the consecutive negatives -1 to -4. A
     * check such as code < 0 selects all four of them.
     */
    public static final int SUCCESS_ERROR_CODE = 0;
    public static final int NETWORK_ERROR_CODE = -1;
    public static final int CLIENT_UNAVAILABLE_ERROR_CODE = -2;
    public static final int NEED_TO_SELECT_TERMINAL_ERROR_CODE = -3;
    public static final int UNKNOWN_ERROR_CODE = -4;

    public static final String ERROR_MESSAGE = "errorMessage";


    /**
     * These codes are neither contiguous nor all positive. RTU_ERROR_CODE_NO_SIP_LISTENERS is -13,
     * which is also negative, so a sign test alone cannot tell it apart from the local codes -1 to
     * -4.
     */
    public static final int RTU_ERROR_CODE_PASSWORD_IS_USE = 500;
    public static final int RTU_ERROR_CODE_PASSWORD_TOO_EASY = 501;
    public static final int RTU_ERROR_CODE_PASSWORD_EXPIRED = 502;
    public static final int RTU_ERROR_CODE_INVALID_PASSWORD = 200;
    public static final int RTU_ERROR_CODE_NO_SIP_LISTENERS = -13;

    public static final String AUTH_NODE_TEXT = "auth_node_text";
    public static final String AUTH_NODE_NAME = "auth_node_name";
    public static final String AUTH_NODE_WORKING_SERVER = "auth_node_working_server";
    public static final String AUTH_NODE_DOMAIN = "auth_domain";

    public static final String MANUAL_INPUT_DOMAIN = "ManualInputDomain";
    public static final String MANUAL_INPUT_AUTH_POINT = "ManualInputAuthPoint";
    public static final String IS_MANUAL_INPUT_DOMAIN = "is_manual_input_domain";
    /**
     * The leading "//" matches a Root element at any depth. This path and ERROR_CODE_XPATH differ
     * only in their final attribute step, so reason and code are both taken from error elements
     * under the same Errors node.
     */
    public static final String ERROR_STRING_XPATH = "//Root/Errors/error/@reason";
    public static final String ERROR_CODE_XPATH = "//Root/Errors/error/@code";
    public static final String COMMAND_XPATH = "//Root/command";
    /**
     * This path and USER_SETTINGS_XPATH end with "/", so a caller must append a child step to make
     * a complete path. For example, USER_INFO_XPATH + "Name" gives "//Root/command/User/Name".
     */
    public static final String USER_INFO_XPATH = "//Root/command/User/";
    public static final String USER_SETTINGS_XPATH = "//Root/BaseSettings/settings/";

    /**
     * XML attribute names are case-sensitive, so these capitalised names only match attributes
     * spelled exactly the same way.
     */
    public static final String ATTRIBUTE_NAME = "Name";
    public static final String ATTRIBUTE_TEXT = "Text";
    public static final String ATTRIBUTE_HIDDEN = "Hidden";

    public static final String DO_NOT_DISTURB = "do_not_disturb";
    public static final String DO_NOT_DISTURB_ALARM_FILTER = "DO_NOT_DISTURB_ALARM_FILTER";
    public static final String DO_NOT_DISTURB_OPTION_KEY = "DO_NOT_DISTURB_OPTION_KEY";

    public static final String PROFILE_INDEX = "profile_index";
    public static final String LANGUAGE = "language";
    public static final String IS_FIRST_START = "is_first_start";
    public static final String IS_DEFAULT = "is_default";
    public static final String IS_HIDDEN = "is_hidden";
    public static final String SIP_ID_KEY = "sip_id";
    public static final String ID = "id";

    /**
     * The value includes both a leading and a trailing slash, so a root path, this string and a
     * following segment can be joined without adding separators.
     */
    public static final String ANDROID_DATA_DIR = "/Android/data/";
    /**
     * Both log names begin with an underscore and end with ".txt", so they are suffixes. A base
     * name such as "x" becomes "x_trace_log.txt" or "x_linphone_log.txt".
     */
    public static final String RTUCLIENT_TRACE_LOG_FILE_NAME = "_trace_log.txt";
    public static final String RTUCLIENT_LINPHONE_LOG_FILE_NAME = "_linphone_log.txt";

    /**
     * This is the platform contacts provider's data URI with a trailing slash, so appending a row
     * id yields the URI of a single data row.
     */
    public static final String CONTACTS_DB_STORAGE = "content://com.android.contacts/data/";

    public static final String STORAGE_FORMAT_VERION_CODE = "storage_format_version";
    /**
     * The version names map to ordinal values: 1.0 is stored as 0 and 2.0 as 1. A larger stored
     * number therefore means a newer format.
     */
    public static final int STORAGE_FORMAT_VERSION_1_0 = 0;
    public static final int STORAGE_FORMAT_VERSION_2_0 = 1;
    public static final String PROXY_ADDRESS = "proxy_address";
    public static final String PROXY_PORT = "proxy_port";
    public static final String USE_WIFI_ONLY = "use_wifi_only";
    public static final String ENABLE_DIAGNOSTIC = "ENABLE_DIAGNOSTIC";
    public static final String ALWAYS_SHOW_STATE_KEY = "ALWAYS_SHOW_STATE_KEY";
    public static final String TAG_CALL_LOG = "CALL_LOG";
    public static final String TAG_CALL_STATE = "CALL_STATE";
    public static final String TAG_DISPLAY_CALL_STATE = "DISPLAY_CALL_STATE";
    public static final String TAG_DISPLAY_OUTGOING = "DISPLAY_OUTGOING";
    public static final String TAG_DISPLAY_INPROCESS = "DISPLAY_INPROCESS";
    public static final String TAG_DISPLAY_FINISHED = "DISPLAY_FINISHED";
    public static final String TAG_DISPLAY_INCOMING = "DISPLAY_INCOMING";

    public static final String TAG_TERMINAL_ID = "terminal_id";
    public static final String TAG_TERMINAL_PASSWORD = "password";
    public static final String TAG_TERMINAL_LOGIN = "login";

    public static final String TAG_CALL_LOG_USE_MISSED = "CALL_LOG_USE_MISSED";
    public static final String TAG_DISPLAY_INPROCESS_DIALPAD = "DISPLAY_INPROCESS_DIALPAD";

    public static final String TAG_TERMINAL_DESC ="terminal_description";
    public static final String TAG_TERMINAL_KIND ="terminal_kind";
    public static final String TAG_TERMINAL_CLIENT_TYPE ="rtu_client_type";

    public static final String TAG_TERMINAL = "terminal";
    public static final String TAG_TERMINAL_TYPE = "terminal_type";


    public static final String TAG_IM_LOGIN = "im_login";
    public static final String TAG_TERMINAL_PARAMETERS = "parameters";
    public static final String TAG_TERMINAL_CODEC = "codec";
    public static final String TAG_TERMINAL_CODEC_AUDIO = "audio";
    public static final String TAG_TERMINAL_CODEC_VIDEO = "video";
    public static final String TAG_TERMINAL_TTL = "ttl";
    public static final String TAG_TERMINAL_ENABLE_RECEIVING_CALLS ="enabled_receiving_call";

    public static final String TAG_VCARD = "vcard";
    public static final String TAG_REASON = "reason";
    public static final String TAG_RESULT = "result";
    public static final String TAG_GUID = "guid";

    public static final String TAG_VERSION_INFO_COMPONENT = "component";
    public static final String TAG_VERSION_INFO = "VersionInfo";
    public static final String TAG_VERSION_INFO_VERSION = "version";

    public static final String TAG_RECEIVE_EVENT = "RECEIVE_EVENT";
    public static final String TAG_RAISE_EVENT = "RAISE_EVENT";

    public static final String TAG_REGISTER = "EVENT_LISTENERS";

    public static final String TAG_TERMINAL_DEVICE_TOKEN = "device_token";

    public static final String CURRENT_AUTH_NAME = "current_auth_name";
    public static final String CURRENT_AUTH_PASS = "current_auth_pass";

    public static final String GROUPS = "groups";
    public static final String GROUP = "group";
    public static final String NAME = "name";
    public static final String FAVORITES_GROUP_NAME = "Favorite";
    public static final String SERVICES = "services";
    public static final String SERVICE = "service";

    /**
     * ".*" matches every string, including the empty one, so a filter built from it excludes no
     * number.
     */
    public static final String FROM_ALL_NUMBERS_REGEXP = ".*";

    public static final String CRASH_NOTIFICATION_KEY = "crash_notification_key";

    public static final int SIP_PROFILE_TYPE_CUSTOM = 0;
    public static final int SIP_PROFILE_RTU = 1;

    public static final String VOICEMAIL_NUMBER = "VoiceMailBoxAccess";

    /**
     * The four notification states are the consecutive integers 0 to 3.
     */
    public static final int NOTIFICATION_STATE_NOT_CONNECTED = 0;
    public static final int NOTIFICATION_STATE_CONNECTED = 1;
    public static final int NOTIFICATION_STATE_CALL = 2;
    public static final int NOTIFICATION_STATE_MISSED_EVENT = 3;

    public static final String USE_ALTERNATIVE_DISPLAY_NAME_KEY = "use_alternative_display_name";

    /**
     * Like EVENT_CHECK_TCP_CONNECTION, this field is not final. Its value of 500 can be reassigned
     * at run time, and readers see whatever value is current.
     */
    public static long PING_TIMEOUT = 500;


    public static final String JABBER_IP = "jabber_ip";
    public static final String JABBER_RESOURCE = "jabber_resource";
    public static final String JABBER_PASSWORD = "jabber_password";

    public static final String JABBER_MESSAGE = "jabber_message";
    public static final String JABBER_STATUS = "jabber_status";

    public static final String SIP_PROFILE_TYPE = "sip_profile_type";
    public static final String SIP_PROFILE_NAME = "profile_name";


    public static final String SERVER_COUNT = "server_count";
    public static final String PREFIX_COUNT = "prefix_count";
    public static final String SERVER_VALUE = "server_value";
    public static final String PREFIX_VALUE = "prefix_value";

    public static final int RECONNECT_DELAY_DEFAULT_VALUE = 5000;
    public static final String REGISTRATION_TIMEOUT_KEY = "registration_timeout_key";

    public static final int NAME_ITEM = 0;

    /**
     * The sync marks are the consecutive values 1000 to 1002, with SYNC_MARK_NONE as the lowest.
     */
    public static final int SYNC_MARK_NONE = 1000;
    public static final int SYNC_MARK_ADDED = 1001;
    public static final int SYNC_MARK_EDITED = 1002;

    public static final String PROFILE_EDIT_ACTIVITY_MODE ="rtu_profile_edit_activity_mode";
    /**
     * The edit and new modes reuse 1001 and 1002, the same numbers as CREATE_ACCOUNT_REQUEST_CODE
     * and CONTACT_PICKER_RESULT. Only the key they travel under separates them.
     */
    public static final int PROFILE_EDIT_ACTIVITY_MODE_EDIT = 1001;
    public static final int PROFILE_EDIT_ACTIVITY_MODE_NEW = 1002;


    public static final String SIP_PROFILES_STORAGE = "sip_profiles";
    public static final String SIP_PROFILES_COUNT = "sip_profiles_count";
    public static final String USER = "user";

    public static final String NODE_AUTH_NODE = "AuthNode";
    public static final String NODE_RTU_SERVER = "RTUServer";
    public static final String NODE_RTU_DOMAIN = "RTUDomain";
    public static final String EMAIL ="email";
    public static final String ENABLED_DISA_PIN = "enabledDisaPIN";
    /**
     * "true" is what Boolean.toString(true) returns and is accepted by Boolean.parseBoolean, so
     * string and boolean forms convert cleanly in either direction.
     */
    public static final String VALUE_TRUE = "true";

    public static final String NODE_PREFIX = "Prefix";
    
    public static final String DTMF_MODE_KEY = "dtmf_mode_key";


    /**
     * These share their values with TAG_TERMINAL_LOGIN and TAG_TERMINAL_PASSWORD, so data written
     * under either name of a pair is found under the other.
     */
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String CALL_FORWARDING_SERVICE = "Forward";
    public static final String DO_NOT_DISTURB_SERVICE = "DoNotDisturb";
    public static final String ENABLE_UNRESTRICTED_ACCESS = "EnableUnrestrictedAccess";
    public static final String P_SERVED_USER = "p_served_user";

    public static final String IS_USER_NODE = "is_user_node";

    /**
     * One second expressed as 1000 units, matching the millisecond scale of DND_UPDATE_IN_MILLS:
     * 3600 * SECOND equals 3600000.
     */
    public static final int SECOND = 1000;

    /**
     * These are RTP payload encoding names as used in SDP. PCMU and PCMA are the G.711 mu-law and
     * A-law variants, and the mixed case of "iLBC" is kept exactly.
     */
    public static final String ILBC_PAYLOAD_NAME = "iLBC";
    public static final String G711U_PAYLOAD_NAME = "PCMU";
    public static final String G711A_PAYLOAD_NAME = "PCMA";
    
    public static final String ECHO_LIMITER_ENABLED_KEY = "echo_limiter_enabled_key";

    //values to determine the selection of codecs:
    public static final String CODEC_SELECTION_TYPE = "codec_selection";
    /**
     * The two codec selection modes are 1000 and 1001, the same numbers as SYNC_MARK_NONE and
     * SYNC_MARK_ADDED. They only make sense under the codec selection key.
     */
    public static final int CODEC_SELECTION_MODE_AUTO = 1000;
    public static final int CODEC_SELECTION_MODE_MANUAL = 1001;

	public static final String ENABLE_VIDEO_KEY = "enable_video_key";
    
    public static final String REGISTER_SIP_ONLY = "sipOnly";

    public static final String WAKELOCK_FLAG = "rtuclient";

    /**
     * "armeabi-v7a" is the Android ABI name in the form the platform reports for a device's
     * supported ABIs, so it can be matched against those names directly.
     */
    public static final String ARMEABI_V7A = "armeabi-v7a";

	public static final String DISPLAY_NAME_KEY = "display_name";
}
