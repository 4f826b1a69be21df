/*
 * Maps stored integers to states by position (0 PURCHASED, 1 CANCELED, 2 REFUNDED); any other
 * value gives CANCELED.
 */
package net.talveren.asdk.billing;

public enum PurchaseState {
	PURCHASED,
	CANCELED,
	REFUNDED;

	public static PurchaseState valueOf(int i) {
		PurchaseState[] values = PurchaseState.values();
		if (0 <= i && i < values.length) {
			return values[i];
		} else {
			return CANCELED;
		}
	}
}
