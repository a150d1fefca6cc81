package ru.beldavo.rtuprototype.rtuconnection;

/**
 * Checked base of every RTU API failure (network, parser, command and connection errors), so that
 * one catch covers them all.
 */
public class RtuApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public RtuApiException() {
    }

    public RtuApiException(String message) {
        super(message);
    }
}
