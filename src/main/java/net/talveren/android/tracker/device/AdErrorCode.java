package net.talveren.android.tracker.device;

/**
 * Why an ad could not be loaded or shown.
 */
public enum AdErrorCode
{
	SERVER_ERROR,
	INVALID_REQUEST,
	VERSION_TOO_LOW,
	NETWORK_ERROR,
	NETWORK_UNAVAILABLE,
	UNKNOWN,
	NO_AD,
	CANCELLED
}
