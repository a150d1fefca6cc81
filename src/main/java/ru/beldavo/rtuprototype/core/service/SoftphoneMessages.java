/*
 * Shared constants for messages sent to and from SoftphoneService through a Messenger: request
 * codes, argument keys and result keys. The interface declares only constants.
 */
package ru.beldavo.rtuprototype.core.service;

public interface SoftphoneMessages {

    //Message.what
    int MSG_EVENT                         = 0;

    /**
     * Codes are grouped in numeric ranges rather than listed in order, so a new code has to be
     * checked against all the existing ones to keep every value distinct.
     */
    int MSG_SUBSCRIBE                     = 1;
    int MSG_UNSUBSCRIBE                   = 2;
    int MSG_LOGIN                         = 32;
    int MSG_LOGOUT                        = 33;

    int MSG_GET_PROFILE                   = 30;
    int MSG_CALL                          = 10;
    int MSG_SYNC_CONTACTS                 = 40;
    int MSG_UPDATE_REGISTRATION           = 34;
    int MSG_CHANGE_PASSWORD               = 35;
    int MSG_REQUEST_PROFILE               = 31;
    int MSG_UPDATE_ADVANCED_TERMINALS     = 36;
    int MSG_USE_TERMINAL                  = 37;
    int MSG_GET_DND                       = 50;


    /**
     * Argument keys. Each string equals its constant's name, and the middle part of the name
     * matches the request it belongs to, for example LOGIN for MSG_LOGIN.
     */
    String PARAM_SUBSCRIBE_FILTER                     = "PARAM_SUBSCRIBE_FILTER";
    String PARAM_CALL_NUMBER                          = "PARAM_CALL_NUMBER";
    String PARAM_CALL_DISPLAY_NAME                    = "PARAM_CALL_DISPLAY_NAME";
    String PARAM_CALL_IS_TRACKED                      = "PARAM_CALL_IS_TRACKED";
    String PARAM_CALL_WITH_VIDEO                      = "PARAM_CALL_WITH_VIDEO";
    String PARAM_SYNC_CONTACTS_ACCOUNT                = "PARAM_SYNC_CONTACTS_ACCOUNT";
    String PARAM_UPDATE_REGISTRATION_SIP_ONLY         = "PARAM_UPDATE_REGISTRATION_SIP_ONLY";
    String PARAM_UPDATE_REGISTRATION_FORCE            = "PARAM_UPDATE_REGISTRATION_FORCE";
    String PARAM_CHANGE_PASSWORD_DOMAIN               = "PARAM_CHANGE_PASSWORD_DOMAIN";
    String PARAM_CHANGE_PASSWORD_AUTH_NODE            = "PARAM_CHANGE_PASSWORD_AUTH_NODE";
    String PARAM_CHANGE_PASSWORD_USERNAME             = "PARAM_CHANGE_PASSWORD_USERNAME";
    String PARAM_CHANGE_PASSWORD_PASSWORD             = "PARAM_CHANGE_PASSWORD_PASSWORD";
    String PARAM_CHANGE_PASSWORD_NEW_PASSWORD         = "PARAM_CHANGE_PASSWORD_NEW_PASSWORD";
    String PARAM_LOGIN_DOMAIN                         = "PARAM_LOGIN_DOMAIN";
    String PARAM_LOGIN_AUTH_NODE                      = "PARAM_LOGIN_AUTH_NODE";
    String PARAM_LOGIN_USERNAME                       = "PARAM_LOGIN_USERNAME";
    String PARAM_LOGIN_PASSWORD                       = "PARAM_LOGIN_PASSWORD";
    String PARAM_USE_TERMINAL_TERMINAL_ID             = "PARAM_USE_TERMINAL_TERMINAL_ID";
    String PARAM_LOGOUT_CAUSE                         = "PARAM_LOGOUT_CAUSE";


    /**
     * Key for the event Intent carried alongside MSG_EVENT.
     */
    String PARAM_EVENT_INTENT                         = "PARAM_EVENT_INTENT";


    /**
     * Result keys, named after the request whose reply carries them.
     */
    String VALUE_LOGIN_ERROR_CODE                       = "VALUE_LOGIN_ERROR_CODE";
    String VALUE_GET_PROFILE                            = "VALUE_GET_PROFILE";
    /**
     * An alias, not a separate key: replies to both profile requests store the profile under the
     * same string, and changing VALUE_GET_PROFILE changes both.
     */
    String VALUE_REQUEST_PROFILE                        = VALUE_GET_PROFILE;
    String VALUE_CHANGE_PASSWORD_ERROR_CODE             = "VALUE_CHANGE_PASSWORD_ERROR_CODE";
    String VALUE_USE_TERMINAL_TERMINAL                  = "VALUE_USE_TERMINAL_TERMINAL";
    String VALUE_UPDATE_ADVANCED_TERMINALS_TERMINALS    = "VALUE_UPDATE_ADVANCED_TERMINALS_TERMINALS";
    String VALUE_GET_DND_DND_AVAILABLE                  = "VALUE_GET_DND_DND_AVAILABLE";
    String VALUE_GET_DND_DND_ENABLED                    = "VALUE_GET_DND_DND_ENABLED";
}
