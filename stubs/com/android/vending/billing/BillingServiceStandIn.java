package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service (a host), working on its own data: a catalogue (SKU,
 * price) that the host fills, and the purchases it owns. It answers unpaid: it owns nothing and every
 * purchase ends user-cancelled, unless a test's own call to payWith gives it a key to sign purchases.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    // sku -> purchase data, its signature, its token
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private PrivateKey signingKey;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    /** Makes later purchases succeed, signed with this key. Only a test calls this. */
    public void payWith(PrivateKey key) {
        signingKey = key;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at API version 3 or higher answers OK, and anything else gives
        // BILLING_UNAVAILABLE, whereas Google Play can also answer OK for "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                if (prices.containsKey(sku))
                    details.add(new JSONObject().put("productId", sku).put("price", prices.get(sku)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle b = response(OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku))
            return response(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku))
            return response(ITEM_ALREADY_OWNED);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        // The type and continuation token are ignored, and no INAPP_PURCHASE_ITEM_LIST or
        // INAPP_CONTINUATION_TOKEN is returned, though Google Play's response includes them.
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (e.getValue()[2].equals(purchaseToken)) {
                owned.remove(e.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** Plays the purchase screen that a buy intent opened, and returns what it sends back. */
    public ActivityResult purchase(Intent screen) throws Exception {
        if (signingKey == null)
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        String sku = screen.getStringExtra("sku"), token = UUID.randomUUID().toString();
        // This data lacks the orderId, packageName and developerPayload that Google Play puts in
        // purchase data; getBuyIntent drops the payload it is given.
        String data = new JSONObject().put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(sku, new String[] {data, signature, token});
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
