/*
 * Filled by IabHelper's query and handed to its listener: verified owned purchases and product
 * details, each map keyed by SKU. A lookup of an unknown SKU returns null, and erasePurchase
 * changes only this map.
 */
package com.zenvefen.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the owned purchases and the product details, each by SKU.
 */
public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return purchases.containsKey(sku);
	}

	public void erasePurchase(String sku)
	{
		purchases.remove(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return skuDetails.get(sku);
	}
}
