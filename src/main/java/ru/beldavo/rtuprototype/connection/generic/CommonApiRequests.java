package ru.beldavo.rtuprototype.connection.generic;

public interface CommonApiRequests {
    // error layers
    public static final int ERROR_LAYER_NONE = -1;
    public static final int ERROR_LAYER_UNKNOWN = 0;
    public static final int ERROR_LAYER_PHYSICAL = 1;
    public static final int ERROR_LAYER_TRANSPORT = 2;
    public static final int ERROR_LAYER_APPLICATION = 3;
    public static final int ERROR_LAYER_API = 4;

    // error codes
    public static final String ERROR_CODE_PHYSICAL_LAYER_UNAVAILABLE = "ERROR_CODE_PHYSICAL_LAYER_UNAVAILABLE";

    // base for response extras
    public static final String RESPONSE_BASE = CommonApiRequests.class.getCanonicalName() + ".response.";

    // base for request params
    public static final String PARAM_BASE = CommonApiRequests.class.getCanonicalName() + ".param.";

    // param: max execution time (in milliseconds)
    public static final String PARAM_MAX_EXECUTION_TIME_MS = PARAM_BASE + "maxExecutionTimeMs";

    // error layer
    public static final String RESPONSE_ERROR_LAYER = RESPONSE_BASE + "ERROR_LAYER";

    // error code
    public static final String RESPONSE_ERROR_CODE = RESPONSE_BASE + "ERROR_CODE";

    // error message
    public static final String RESPONSE_ERROR_MESSAGE = RESPONSE_BASE + "ERROR_MESSAGE";
}
