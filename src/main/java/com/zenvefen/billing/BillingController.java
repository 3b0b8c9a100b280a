/*
 * Singleton bridge between Unity and in-app billing through IabHelper, with results sent to the
 * Unity object "_Native". Calls must follow an order. Setup creates the helper from the base64
 * key, and ConnectToGoogleShop starts it on the UI thread. QueryItems then stores the inventory
 * and reports prices via "OnInitShop"; only after that can Buy and Restore read the inventory.
 * Purchases and consumes run inside a BillingActivity started by CreateSubActivity, which feeds
 * the listeners and OnConsumeReallyFinished here. Outcomes reach Unity as "OnBought" messages
 * starting with "Count:N;". Disconnect finishes that activity and disposes the helper.
 */
package com.zenvefen.billing;

import android.content.Intent;
import android.util.Log;

import com.zenvefen.billing.util.IabHelper;
import com.zenvefen.billing.util.IabResult;
import com.zenvefen.billing.util.Inventory;
import com.zenvefen.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class BillingController {
	public static BillingController instance = null;
	public static BillingController CreateInstance()
	{
		if(instance == null)
			instance = new BillingController();
		return instance;
	}
	
	public IabHelper helper = null;
	private List<String> storedProducts;
	private Inventory storedInventory;
	
	public void SendBackMessage(String _callBackMethod,String _message)
	{
		UnityPlayer.UnitySendMessage("_Native", _callBackMethod, _message);
	}
	
	/**
	 * Used for non-consumables. Success reports "Purchase:<sku>"; failure puts the tag "a" where a
	 * SKU would go.
	 */
	public IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener()
    {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				SendBackMessage("OnBought","Count:1;Failed:a:Purchase Failed:"+result.getMessage()+";");
				return;
			} else 
			{
				SendBackMessage("OnBought","Count:1;Purchase:"+info.getSku()+";");
			}
		}
    };
    
    /**
     * Looks the SKU up in the inventory stored by the last successful QueryItems.
     */
    public Purchase GetPurchase(String _sku)
    {
    	return storedInventory.getPurchase(_sku);
    }
    
    /**
     * After a successful consume the SKU is erased from the stored inventory, so a later Buy of
     * the same consumable starts a new purchase rather than another consume.
     */
    public void OnConsumeReallyFinished(Purchase purchase, IabResult result)
    {    			
		if (result.isSuccess())
			// provision the in-app purchase to the user
		{
			SendBackMessage("OnBought", "Count:1;Purchase:" + purchase.getSku()
					+ ";");
			storedInventory.erasePurchase(purchase.getSku());
		} else {
			SendBackMessage("OnBought", "Count:1;Failed:b:Consume Failed:"
					+ result.getMessage() + ";");
		}
    }
    
    /**
     * Used for consumables. A successful purchase is not reported yet: the running BillingActivity
     * consumes it, and OnConsumeReallyFinished sends the result.
     */
    public IabHelper.OnIabPurchaseFinishedListener onIabPurchaseAndConsumeFinished = new IabHelper.OnIabPurchaseFinishedListener()
    {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {			
			if (result.isFailure()) {
				SendBackMessage("OnBought","Count:1;Failed:a:Purchase Failed:"+result.getMessage()+";");
				return;
			} else 
			{
				BillingActivity.instance.Consume(info);
			}
			
				
		}
    };  
    
    /**
     * values alternate key and value, so ("buy", "sku", "gem", "consumable", "true") gives the
     * extras sku=gem and consumable=true. While a BillingActivity is running, the request is only
     * logged and Unity gets no reply.
     */
    private void CreateSubActivity(String _method,String...values)
    {
    	if(BillingActivity.instance == null)
    	{
	    	Intent myIntent = new Intent(UnityPlayer.currentActivity, BillingActivity.class);
	    	myIntent.putExtra("method",_method);
	    	for(int i=0;i<values.length;i+=2)
	    		myIntent.putExtra(values[i], values[i+1]);
	    	UnityPlayer.currentActivity.startActivity(myIntent);
    	}else
    	{
    		Log.d("I","已经在执行另一项动作");
    	}
    }
    
    /**
     * Only the first call creates a helper; later keys are ignored until Disconnect clears it.
     */
    public void Setup(String _base64)
    {
    	if(helper == null)
    		helper = new IabHelper(UnityPlayer.currentActivity, _base64);   		
    }
    
    public void ConnectToGoogleShop(final String _allProductIds)
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
    		public void run()
    		{
    			try
    			{
		    		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    			public void onIabSetupFinished(IabResult result) {
				    		if (!result.isSuccess()) {
				                SendBackMessage("OnInitShop","刷新商店失败，连不上去");
				            }
				    		else
				    			QueryItems(_allProductIds);
		                }
		            });
    			}catch(IllegalStateException ise)
    			{
    				// If startSetup throws IllegalStateException, the inventory query is tried
    				// directly with the existing helper.
    				QueryItems(_allProductIds);
    			}
    		}});
    }
    
    
    public void Disconnect()
    {
    	if(BillingActivity.instance != null)
    	{
    		BillingActivity.instance.finish();
    		BillingActivity.instance = null;
    	}
    	
    	if(helper != null)
    	{
    		helper.dispose();
    		helper = null;
    	}
    }
    
    /**
     * Does nothing without a helper. The ids are split on ";" and kept in order for the reply and
     * for Restore.
     */
    public void QueryItems(String _allProductIds)
    {
    	if(helper != null)
    	{
    		storedProducts = null;
    		String[] ids = _allProductIds.split(";"); 
    		storedProducts = new ArrayList<String>();
    		if(ids != null && ids.length > 0)
    		{
    			for(String id:ids)
    			{
    				storedProducts.add(id);
    			}
    		}
    		try
    		{
    			helper.queryInventoryAsync(true,storedProducts, new IabHelper.QueryInventoryFinishedListener() {
    				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
    					if(!result.isFailure()) {
    						storedInventory = inv;
    						// The reply lists each requested id with its price, or "---" when the
    						// store returned no details: ids "a;b" give "OK;a;<price>;b;---".
    						StringBuilder sb = new StringBuilder("OK;");
    						for(String id:storedProducts)
    						{
    							sb.append(id).append(';');
    							if(inv.getSkuDetails(id) != null)
    								sb.append (inv.getSkuDetails(id).getPrice());
    							else
    								sb.append("---");
    							sb.append(';');
    						}
    						// Drops the final ";". With no ids (input ";") the reply is just "OK".
    						sb.setLength(sb.length() - 1);
    						SendBackMessage("OnInitShop",sb.toString());
                        }
                        else SendBackMessage("OnInitShop",result.getMessage());
    				}});
    		}catch(IllegalStateException ise)
			{
				SendBackMessage("OnInitShop","failed");
			}
    	}
    }
    
    /**
     * An already-owned consumable goes straight to a consume so the pending item is delivered; an
     * owned non-consumable is reported as bought without any store flow.
     */
    public void Buy(String _productID,String _isConsumable)
    {
        if(helper == null)
            SendBackMessage("OnBought","Count:1;Failed:" + _productID + ":Invild ID:This ID does not exist in inventory.;");
        else
        {
            if(_isConsumable.equals("true"))
            {
                if(storedInventory.hasPurchase(_productID))
                {
                    CreateSubActivity("consume","sku",_productID);
                }
                else
                    CreateSubActivity("buy", "sku", _productID, "consumable", "true");
            }
            else{
                if(storedInventory.hasPurchase(_productID))
                {
                    SendBackMessage("OnBought", "Count:1;Purchase:" + _productID + ";");
                }else
                    CreateSubActivity("buy","sku",_productID,"consumable","false");
            }
        }

    }

    /**
     * With purchases a and b owned, the message is "Count:2;Restore:a;Restore:b;"; without a
     * helper or inventory it is "Count:0;".
     */
    public void Restore() {
        if ((helper != null) && (storedInventory != null)) {
            StringBuilder sb = new StringBuilder(";");
            int count = 0;
            for(String id: storedProducts)
            {
                if(storedInventory.hasPurchase(id))
                {
                    sb.append("Restore:").append(id).append(";");
                    count++;
                }
            }
            SendBackMessage("OnBought","Count:" + count + sb);
        }else
        {
            SendBackMessage("OnBought", "Count:0;");
        }
    }
}
