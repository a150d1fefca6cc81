/*
 * Carries the raw response, an error description and a numeric code in public fields; the
 * two-argument constructor sets the code to -1.
 */
package ru.beldavo.rtuprototype.rtuconnection;

public class RtuConnectionException extends RtuApiException {

	public int errorCode;
	public String error;
	public String response;
	
	private static final long serialVersionUID = 13899617125836243L;
	
	public RtuConnectionException(String response, String error) {
		this(response, error, -1);
	}
	
	public RtuConnectionException(String response, String error, int errorCode) {
		this.error = error;
		this.errorCode = errorCode;
		this.response = response;

	}
}
