/*
 * Parses a product's JSON, keeping productId as the SKU key and the price as the service formatted
 * it; if either key is missing, it throws JSONException.
 */
package com.zenvefen.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service reports them.
 */
public class SkuDetails {
	final String sku;
	private final String price;

	SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.getString("price");
	}

	/** The formatted price with its currency, e.g. "$0.99". */
	public String getPrice()
	{
		return price;
	}
}
