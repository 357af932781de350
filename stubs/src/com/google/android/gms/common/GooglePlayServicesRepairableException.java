// Stand-in for Google Play services' exceptions, a device service that does not exist here: only
// what AdvertisingIdCollector catches.
package com.google.android.gms.common;

/**
 * Google Play services are on the device but need the user's action (install, update, enable).
 */
public class GooglePlayServicesRepairableException extends Exception {
}
