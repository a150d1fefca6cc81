/*
 * Contract for an Intent-based API call: its mode, optional task, result and error, remaining
 * retries, and how it applies a vendor account.
 */
package ru.beldavo.rtuprototype.auth;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;

public interface ApiCall {

	public boolean isAgnosticMode();

	public Task getTask();

	public Intent getResult();

	public boolean isError();

	public boolean canRetry();

	public int getRetryCountdown();

	public void applyVendorAccount(VendorAccount vendorAccount);
}
