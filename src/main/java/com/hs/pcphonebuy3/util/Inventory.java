/*
 * IabHelper fills the package-private map; a sku that isn't owned gives null from getPurchase and
 * false from hasPurchase.
 */
package com.hs.pcphonebuy3.util;

import java.util.HashMap;
import java.util.Map;

/** The items that the user owns, by sku. */
public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
