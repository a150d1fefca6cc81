package ru.beldavo.rtuprototype.rtuconnection;

/**
 * The server's answer could not be read; carries the raw answer and, when known, what was wrong.
 */
public class RtuParserErrorException extends RtuApiException {

    private static final long serialVersionUID = 1L;

    public final String response;
    public final String reason;

    public RtuParserErrorException(String response) {
        this(response, null);
    }

    public RtuParserErrorException(String response, String reason) {
        super(reason == null ? "unexpected response" : reason);
        this.response = response;
        this.reason = reason;
    }
}
