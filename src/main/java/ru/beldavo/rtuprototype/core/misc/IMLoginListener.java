/*
 * Declares a single callback that receives a login and password.
 */
package ru.beldavo.rtuprototype.core.misc;

public interface IMLoginListener {
    void onIMLogin(String login, String password);
}
