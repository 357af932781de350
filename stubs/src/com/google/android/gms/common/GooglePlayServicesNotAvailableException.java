// Stand-in for Google Play services' exceptions, a device service that does not exist here: only
// what AdvertisingIdCollector catches.
package com.google.android.gms.common;

/**
 * Google Play services are not on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
