/*
 * Parses the service's purchase JSON, keeping productId as the SKU and the purchaseToken that
 * consumeAsync sends; if either key is missing, it throws JSONException.
 */
package com.zenvefen.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it in JSON.
 */
public class Purchase {
	final String sku;
	final String token;

	Purchase(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
	}

	public String getSku()
	{
		return sku;
	}
}
