package ru.beldavo.rtuprototype.connection.generic;

public interface GenericApiRequests {
    // base for requests
    String REQUEST_BASE = GenericApiRequests.class.getCanonicalName() + ".request.";
    // base for responses
    String RESPONSE_BASE = GenericApiRequests.class.getCanonicalName() + ".response.";
    // base for request or response params
    String PARAM_BASE = GenericApiRequests.class.getCanonicalName() + ".param.";
    // base for results
    String RESULT_BASE = GenericApiRequests.class.getCanonicalName() + ".result.";

    /**
     * Obtain GCM token
     */
    String REQUEST_OBTAIN_CGM_TOKEN = REQUEST_BASE + "ObtainGcmToken";

    // response
    String RESPONSE_OBTAIN_GCM_TOKEN = RESPONSE_BASE + "ObtainGcmToken";

    // param : sender id
    String PARAM_OBTAIN_GCM_TOKEN_SENDER_ID = PARAM_BASE + "senderId";

    // result : token
    String RESULT_OBTAIN_GCM_TOKEN_TOKEN = RESULT_BASE + "token";

    // balance request
    String REQUEST_BALANCE = REQUEST_BASE + "Balance";

    // balance response
    String RESPONSE_BALANCE = RESPONSE_BASE + "Balance";

    // param: lang
    String PARAM_BALANCE_LANG = PARAM_BASE + "lang";
    // param: url to call
    String PARAM_BALANCE_URL = PARAM_BASE + "url";

    // result : balance
    String RESULT_BALANCE_BALANCE = RESULT_BASE + "balance";

    // CDR request
    String REQUEST_CDR = REQUEST_BASE + "CDR";

    // CDR response
    String RESPONSE_CDR = GenericApiRequests.RESPONSE_BASE + "CDR";

    // param: number to obtain cdr for
    String PARAM_CDR_NUMBER = PARAM_BASE + "number";
    // param: lang
    String PARAM_CDR_LANG = PARAM_BASE + "lang";
    // param: url to call
    String PARAM_CDR_URL = PARAM_BASE + "url";

    // result: call cost
    String RESULT_CDR_CALL_COST = RESULT_BASE + "call_cost";
    // result: area
    String RESULT_CDR_AREA = RESULT_BASE + "area";
}
