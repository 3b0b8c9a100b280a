/*
 * Short-lived activity that carries out one buy or consume request for BillingController, because
 * IabHelper's purchase flow needs an Activity to launch from and to return results to. onStart
 * reads the "method", "sku" and "consumable" extras and calls Buy or Consume. Purchase results
 * arrive in onActivityResult and are handed to the controller's helper. The static instance lets
 * the controller see that an operation is running and lets its purchase-and-consume listener reach
 * Consume here. Completion and error paths clear it and finish the activity, and onStop clears it
 * as well.
 */
package com.zenvefen.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvefen.billing.util.IabHelper;
import com.zenvefen.billing.util.IabResult;
import com.zenvefen.billing.util.Purchase;

public class BillingActivity extends Activity {
 	/**
 	 * Non-null while this activity is running an operation; CreateSubActivity refuses to start
 	 * another while it is set.
 	 */
 	public static BillingActivity instance = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Bundle b = this.getIntent().getExtras();
		String method = b.getString("method");
		String sku = b.getString("sku");
		// The extras must be present, and a method other than "buy" or "consume" does nothing.
		// Consumables use code 1 and all others use code 2.
		if(method.equals("buy"))
		{
			if(b.getString("consumable").equals("true"))
				Buy(sku,1);
			else
				Buy(sku,2);
		}else if(method.equals("consume"))
		{
			Consume(sku);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		instance = null;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Pass on the activity result to the helper for handling
    	if(BillingController.instance == null || BillingController.instance.helper == null)
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}    	
        else if (!BillingController.instance.helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if(requestCode ==2)//结束自身
        {
        	instance = null;
        	finish();
        }
    }
	
    /**
     * _code is both the request code seen again in onActivityResult and the choice of listener: 1
     * buys then consumes, 2 only buys, and other values do nothing.
     */
    public void Buy(String _productID,int _code)
    {
		if(BillingController.instance == null || BillingController.instance.helper == null)
		{
			Log.d("I","Helper is not ready for another operation");
		}
		else
		{
	    	if (_code == 1)
	    	{
	    		try
	    		{
	    			BillingController.instance.helper.launchPurchaseFlow(this,_productID, _code,
	    					BillingController.instance.onIabPurchaseAndConsumeFinished);
	    		}catch(Exception ex)
				{
	    			// A launch failure reaches Unity in the same "Count:1;Failed:<sku>:..." form
	    			// as other purchase failures, and the activity closes so a new request can
	    			// start.
	    			BillingController.instance.SendBackMessage("OnBought","Count:1;Failed:"+_productID+":Illegal Instructions:The previous billing request was interrupted illegally. Please restart game and try again. Please don't press Home or Power button during purchase process.");
					instance = null;
					this.finish();
				}	    		
	    	}
	    	else if(_code == 2)
	    	{
	    		try
	    		{
	    			BillingController.instance.helper.launchPurchaseFlow(this,_productID, _code,
	    				BillingController.instance.onIabPurchaseFinished);
	    		}catch(Exception ex)
				{
	    			BillingController.instance.SendBackMessage("OnBought","Count:1;Failed:"+_productID+":Illegal Instructions:The previous billing request was interrupted illegally. Please restart game and try again. Please don't press Home or Power button during purchase process.");
					instance = null;
					this.finish();
				}
	    	}
			
		}
    }

    
    /**
     * Consumes an item that the controller's stored inventory already owns; the controller reports
     * the outcome to Unity before the activity closes.
     */
    public void Consume(final String _product)
    {
    	if(BillingController.instance == null || BillingController.instance.helper == null)
    	{
    		return;
    	}
    	else
    	{
    		try
    		{
        		BillingController.instance.helper.consumeAsync(BillingController.instance.GetPurchase(_product),new IabHelper.OnConsumeFinishedListener(){
    			public void onConsumeFinished(Purchase purchase, IabResult result) {
					BillingController.instance.OnConsumeReallyFinished(purchase,result);
					instance = null;
					BillingActivity.this.finish();
				}});
    		}catch(Exception ex)
    		{
    			BillingController.instance.SendBackMessage("OnBought","Count:1;Failed:"+_product+":Illegal Instructions:The previous billing request was interrupted illegally. Please restart game and try again. Please don't press Home or Power button during purchase process.");
				instance = null;
				this.finish();
    		}		
    	}
    }
    
    /**
     * Called by the purchase-and-consume listener with the purchase just made, so no inventory
     * lookup is needed.
     */
    public void Consume(final Purchase  purchase)
    {
    	if(BillingController.instance == null || BillingController.instance.helper == null)
    	{
    		return;
    	}
    	else
    	{
    		try
    		{
    			BillingController.instance.helper.consumeAsync(purchase,new IabHelper.OnConsumeFinishedListener(){
        			public void onConsumeFinished(Purchase purchase, IabResult result) {
    					BillingController.instance.OnConsumeReallyFinished(purchase,result);
    					instance = null;
    					BillingActivity.this.finish();
    				}});
    		}catch(Exception ex)
    		{
    			BillingController.instance.SendBackMessage("OnBought","Count:1;Failed:"+purchase.getSku()+":Illegal Instructions:The previous billing request was interrupted illegally. Please restart game and try again. Please don't press Home or Power button during purchase process.");
				instance = null;
				this.finish();
    		}    		
    	}
    }
    
    
}
