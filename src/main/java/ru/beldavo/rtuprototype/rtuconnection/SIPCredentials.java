package ru.beldavo.rtuprototype.rtuconnection;

/**
 * SIP login and password that a terminal keeps after it was switched to latent mode.
 */
public class SIPCredentials {
    public String login;
    public String password;
}
