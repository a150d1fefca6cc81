package ru.beldavo.rtuprototype.rtuconnection;

/**
 * The request did not get an answer from the server; errorCode is -1 for every transport failure.
 */
public class RtuNetworkErrorException extends RtuApiException {

    private static final long serialVersionUID = 1L;

    public final int errorCode;

    public RtuNetworkErrorException(int errorCode) {
        super("network error " + errorCode);
        this.errorCode = errorCode;
    }
}
