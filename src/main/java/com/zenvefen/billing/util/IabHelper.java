/*
 * Wraps one bound connection to Play's billing service: startSetup binds it and checks in-app
 * support, and only then may operations run, one at a time, with startAsync as the gate that marks
 * the helper busy. Inventory queries and consumes make their binder calls on a new thread, then
 * post results to the main looper and clear the busy mark there. A purchase stays busy until its
 * activity result reaches handleActivityResult. Every purchase passes verify before it enters an
 * Inventory or reaches a listener. dispose unbinds and resets all state, so setup can start over.
 */
package com.zenvefen.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one app. Queries and consumes
 * run off the main thread and report on it. A purchase whose signature does not verify against the
 * app's public key is never reported as owned or bought.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	// Response codes of the billing service, and the helper's own (negative) ones
	static final int USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, REMOTE_EXCEPTION = -1001, BAD_RESPONSE = -1002, VERIFICATION_FAILED = -1003;
	/**
	 * Version sent on every call; setup fails if the service doesn't support it for in-app items.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String publicKeyBase64;
	/**
	 * Posts background results to the main thread, where asyncOperation is also cleared.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * True only after isBillingSupported answered 0; startAsync refuses everything until then.
	 */
	private boolean setupDone;
	// Only one asynchronous operation at a time; a second one throws IllegalStateException
	private String asyncOperation;
	/**
	 * Remembered only once the buy screen starts, for handleActivityResult to match.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		context = ctx.getApplicationContext();
		publicKeyBase64 = base64PublicKey;
	}

	/** Binds the service and checks that it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// dispose resets setupDone, so a second setup needs a dispose first.
		if(setupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				service = IInAppBillingService.Stub.asInterface(binder);
				// Stays BILLING_UNAVAILABLE if the binder gives no interface; a thrown exception
				// gives REMOTE_EXCEPTION instead.
				int response = BILLING_UNAVAILABLE;
				try
				{
					if(service != null)
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				}catch(Exception e)
				{
					response = REMOTE_EXCEPTION;
				}
				// Any nonzero answer leaves the helper unusable, yet the service stays bound until
				// dispose.
				setupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "In-app billing is not supported."));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// An explicit package is required, as bindService rejects implicit service intents on
		// current Android.
		intent.setPackage("com.android.vending");
		if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			// No bind happened, so no callback will come: report at once, and clear connection so
			// dispose doesn't unbind.
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the service. */
	public void dispose()
	{
		if(connection != null)
			context.unbindService(connection);
		connection = null;
		service = null;
		setupDone = false;
		asyncOperation = null;
		purchaseListener = null;
	}

	/** Finds the owned purchases and, when querySkuDetails is set, the details of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// Throws on the caller's thread, before any thread starts, if the helper isn't set up or
		// is busy.
		final IInAppBillingService s = startAsync("refresh inventory");
		// Binder calls block, so they run on a new thread.
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result;
			try
			{
				result = queryInventory(s, inv, querySkuDetails, moreSkus);
			}catch(Exception e)
			{
				result = new IabResult(REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
			}
			IabResult r = result;
			mainHandler.post(() -> {
				// Cleared before the listener runs, so the listener can start the next operation
				// without hitting the busy check.
				asyncOperation = null;
				listener.onQueryInventoryFinished(r, inv);
			});
		}).start();
	}

	private IabResult queryInventory(IInAppBillingService s, Inventory inv, boolean querySkuDetails, List<String> moreSkus) throws Exception
	{
		Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if(response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		// Parallel lists: the signature at index i belongs to the purchase data at index i.
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for(int i = 0; i < data.size(); i++)
		{
			// A purchase that fails verification is left out: with three owned and the second
			// badly signed, the inventory holds two.
			if(verify(data.get(i), signatures.get(i)))
			{
				Purchase p = new Purchase(data.get(i));
				inv.purchases.put(p.sku, p);
			}
		}
		// Details are fetched only when asked for and the list is non-empty; otherwise skuDetails
		// stays empty.
		if(querySkuDetails && moreSkus != null && !moreSkus.isEmpty())
		{
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
			Bundle details = s.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
			response = details.getInt("RESPONSE_CODE");
			// On failure here, the owned purchases already in inv stay there, but the result is a
			// failure.
			if(response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			// Only SKUs in DETAILS_LIST get an entry; getSkuDetails returns null for the rest.
			for(String json : details.getStringArrayList("DETAILS_LIST"))
			{
				SkuDetails d = new SkuDetails(json);
				inv.skuDetails.put(d.sku, d);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Starts Play's purchase screen; its result comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		IInAppBillingService s = startAsync("launchPurchaseFlow");
		IabResult failure;
		try
		{
			Bundle buy = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt("RESPONSE_CODE");
			if(response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pending = buy.getParcelable("BUY_INTENT");
				// Stored before the screen starts so its result can be matched; asyncOperation
				// stays set until then.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				// The result goes to act's onActivityResult, which has to pass it to
				// handleActivityResult to finish the operation.
				act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item, response " + response + ".");
		}catch(Exception e)
		{
			failure = new IabResult(REMOTE_EXCEPTION, "Failed to start the purchase: " + e);
		}
		// Failures before the screen opens release the busy mark here and are reported at once.
		asyncOperation = null;
		purchaseListener = null;
		listener.onIabPurchaseFinished(failure, null);
	}

	/** False when the request code is not the purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results of other requests, or any result when no purchase is pending, are left to the
		// caller.
		if(requestCode != purchaseRequestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before reporting, so each purchase is reported once and the listener may start
		// another operation.
		purchaseListener = null;
		asyncOperation = null;
		if(data == null)
			data = new Intent();
		// Example: RESULT_CANCELED gives USER_CANCELED (1) whatever the extras hold; RESULT_OK
		// without a RESPONSE_CODE extra counts as 0.
		int response = resultCode == Activity.RESULT_CANCELED ? USER_CANCELED : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String json = data.getStringExtra("INAPP_PURCHASE_DATA"), signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A 0 response that lacks its data or signature is reported as BAD_RESPONSE (-1002); other
		// codes pass through unchanged.
		if(response != BILLING_RESPONSE_RESULT_OK || json == null || signature == null)
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BAD_RESPONSE : response,
					response == USER_CANCELED ? "User canceled." : "Problem purchasing item."), null);
		else if(!verify(json, signature))
			listener.onIabPurchaseFinished(new IabResult(VERIFICATION_FAILED, "Signature verification failed."), null);
		else
		{
			try
			{
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(json));
			}catch(org.json.JSONException e)
			{
				listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/** Consumes an owned purchase, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final IInAppBillingService s = startAsync("consume");
		new Thread(() -> {
			IabResult result;
			try
			{
				// The purchase token, not the SKU, identifies what is consumed.
				int response = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
				result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.sku
						: "Error consuming sku " + purchase.sku + ", response " + response + ".");
			}catch(Exception e)
			{
				result = new IabResult(REMOTE_EXCEPTION, "Error consuming sku " + purchase.sku + ": " + e);
			}
			IabResult r = result;
			mainHandler.post(() -> {
				asyncOperation = null;
				listener.onConsumeFinished(purchase, r);
			});
		}).start();
	}

	private IInAppBillingService startAsync(String operation)
	{
		if(!setupDone)
			throw new IllegalStateException("IAB helper is not set up: " + operation);
		if(asyncOperation != null)
			throw new IllegalStateException(operation + " while " + asyncOperation + " is in progress.");
		// Marks the helper busy; the code that finishes the operation clears the mark.
		asyncOperation = operation;
		return service;
	}

	/** Whether the signature is the app's key's SHA1withRSA signature of the data. */
	private boolean verify(String data, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded from base64 X.509 form on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT))));
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}catch(Exception e)
		{
			// Any failure, such as a key or signature that won't decode, counts as not verified,
			// so that purchase is dropped or refused.
			return false;
		}
	}
}
