/*
 * Shows modal alert dialogs over the Unity activity with one or two buttons, and tells the Unity
 * object "_Native" which button was pressed via "OnAlertView". The public ShowDialog overloads
 * pass the work to the UI thread, where the private MakeDialog overloads build and show the
 * dialog.
 */
package com.zenvefen.alertview;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class Popups {
	public static Popups CreateInstance()
	{
		return new Popups();
	}
	
	public void ShowDialog(String _title,final String _content,final String _button1)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MakeDialog(_title, _content, _button1);
			}
		});
	}
	
	public void ShowDialog(String _title,final String _content,final String _button1,final String _button2)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MakeDialog(_title, _content, _button1, _button2);
			}
		});
	}
		
	private void MakeDialog(String _title,String _Content,final String _button1)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
		builder.setTitle(_title);
		builder.setMessage(_Content);
		// Back presses and outside taps cannot close the dialog, so Unity always receives a button
		// callback.
		builder.setCancelable(false);
		builder.setPositiveButton(_button1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is BUTTON_POSITIVE (-1) here, so -(which+1) sends "0".
				UnityPlayer.UnitySendMessage("_Native","OnAlertView",Integer.toString(-(which+1)));
			}
		});
		builder.show();
	}
	
	private void MakeDialog(String _title,String _Content,final String _button1,final String _button2)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
		builder.setTitle(_title);
		builder.setMessage(_Content);
		builder.setCancelable(false);
		builder.setPositiveButton(_button1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				UnityPlayer.UnitySendMessage("_Native","OnAlertView",Integer.toString(-(which+1)));
			}
		});
		builder.setNegativeButton(_button2, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is BUTTON_NEGATIVE (-2) here, so -(which+1) sends "1", letting Unity tell
				// the two buttons apart.
				UnityPlayer.UnitySendMessage("_Native","OnAlertView",Integer.toString(-(which+1)));
			}
		});
		builder.show();
	}
}
