package ru.beldavo.rtuprototype.auth.vendor;

/**
 * Factory of the older auth.ApiCall requests. VendorConfig only holds one; nothing creates calls
 * through it, so it declares no members.
 */
public interface ApiCallFactory {
}
