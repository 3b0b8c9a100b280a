/*
 * Schedules local notification alarms for the Unity game and cancels them again. CreateInstance
 * records the current activity's package and class name. MakeAlarm packs these with the title,
 * message and icon into an intent for AlarmReceiver, sets a one-shot wake-up alarm and stores the
 * title as a key in the private "AlarmView" preferences. CancelAllAlarm rebuilds the PendingIntent
 * for each stored title, cancels it, empties the preferences and clears all notifications.
 * Scheduling errors go to the Unity object "_Native" through "OnException".
 */
package com.zenvefen.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class AlarmView {
	private String pkgName = "";
	private String initClassName = ""; 
	
	/**
	 * Takes both names from the activity current at creation; later alarms keep these values.
	 */
	public static AlarmView CreateInstance()
	{	
		AlarmView alarm = new AlarmView();
		alarm.initClassName = UnityPlayer.currentActivity.getLocalClassName();
		alarm.pkgName = UnityPlayer.currentActivity.getPackageName();
		return  alarm;
	}
	
	private void SendBackMessage(String _callBackMethod,String _message)
	{
		UnityPlayer.UnitySendMessage("_Native", _callBackMethod, _message);
	}
	
	
	public void FireAlarm(String _icon,String _title,String _message,int _delaySeconds)
	{
		try
		{
			MakeAlarm(_icon,_title,_message,_delaySeconds);
		}catch(Exception e)
		{
			SendBackMessage("OnException",e.getLocalizedMessage());
		}
	}
	
	public void CancelAllAlarm()
	{
		Intent alarmManagerIntent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
		// Cancels a broadcast PendingIntent with request code 0; alarms from MakeAlarm are keyed
		// by title hash and are handled in the loop below.
		PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, alarmManagerIntent, 0);
		AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		SharedPreferences titles = UnityPlayer.currentActivity.getSharedPreferences("AlarmView", Context.MODE_PRIVATE);
		// Cancel matching ignores extras, so this extra-free intent with the title's hash finds
		// the PendingIntent that MakeAlarm created for that title.
		for(String title : titles.getAll().keySet())
			am.cancel(PendingIntent.getBroadcast(UnityPlayer.currentActivity, title.hashCode(), alarmManagerIntent, 0));
		titles.edit().clear().apply();
		
		NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	private void MakeAlarm(String _icon,String _title,String _message,int _delaySeconds)
	{
		Intent alarmManagerIntent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
		alarmManagerIntent.putExtra("ticker", _title);
		alarmManagerIntent.putExtra("title", _title);
		alarmManagerIntent.putExtra("message", _message);
		alarmManagerIntent.putExtra("s_icon", _icon);
		alarmManagerIntent.putExtra("pkgname", pkgName);
		alarmManagerIntent.putExtra("initclass", initClassName);
		
		// The request code is the title's hashCode, so alarms with the same title share one
		// PendingIntent and the later call replaces the earlier time and extras.
		PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, _title.hashCode(), alarmManagerIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar nowTime = Calendar.getInstance();
		nowTime.setTimeInMillis(System.currentTimeMillis());
		// A delay of 90 gives now plus 90 seconds; a zero or negative delay gives a time that is
		// already due.
		nowTime.add(Calendar.SECOND, _delaySeconds);
		
		AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, nowTime.getTimeInMillis(), pi);
		// Only the key matters, since it is what CancelAllAlarm iterates to find this alarm.
		UnityPlayer.currentActivity.getSharedPreferences("AlarmView", Context.MODE_PRIVATE).edit().putBoolean(_title, true).apply();
	}
}
