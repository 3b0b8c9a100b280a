/*
 * When an alarm broadcast arrives, builds an intent that opens the activity named by the extras,
 * resolving the class name first as package-relative and then as absolute. It then posts an
 * auto-cancelling notification whose tap fires that intent.
 */
package com.zenvefen.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Shows the notification of an alarm that AlarmView scheduled, from the extras it put on the
 * intent. Tapping the notification opens the game's activity and closes the notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String pkgName = intent.getStringExtra("pkgname");
		String initClass = intent.getStringExtra("initclass");
		String title = intent.getStringExtra("title");

		// initclass comes from getLocalClassName(): relative to the package when the activity
		// lies inside it, else the full class name.
		Intent open = new Intent(Intent.ACTION_MAIN);
		// Example: pkgname "com.game" with initclass "Main" tries "com.game.Main"; an initclass
		// that is already absolute fails this lookup and is used as given.
		ComponentName local = new ComponentName(pkgName, pkgName + "." + initClass);
		try
		{
			context.getPackageManager().getActivityInfo(local, 0);
			open.setComponent(local);
		}catch(PackageManager.NameNotFoundException e)
		{
			open.setClassName(pkgName, initClass);
		}
		// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses the
		// activity if it is already on top rather than stacking another.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// s_icon holds a drawable resource name, looked up in the target package; an unknown name
		// yields id 0.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getResources().getIdentifier(intent.getStringExtra("s_icon"), "drawable", pkgName))
				.setTicker(intent.getStringExtra("ticker"))
				.setContentTitle(title)
				.setContentText(intent.getStringExtra("message"))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
				.build();
		// Alarms with the same title share one notification, as they share one PendingIntent.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(title.hashCode(), notification);
	}
}
