/*
 * Immutable outcome of a billing step: a response code and a message. Success means code exactly
 * 0, so Play's positive error codes and the helper's negative ones are all failures.
 */
package com.zenvefen.billing.util;

/**
 * The outcome of an IabHelper operation: the billing service's response code (0 is success) and a
 * message that tells what happened.
 */
public class IabResult {
	final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return message;
	}
}
