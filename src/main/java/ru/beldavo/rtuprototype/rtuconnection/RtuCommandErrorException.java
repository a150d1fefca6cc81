/*
 * Holds the server's reason and the parser's message text for a command the server rejected.
 */
package ru.beldavo.rtuprototype.rtuconnection;

public class RtuCommandErrorException extends RtuApiException {
    public final String reason;
    public final String response;

    public RtuCommandErrorException(String reason, String response) {
        this.reason = reason;
        this.response = response;
    }
}
