/*
 * Runnable example, written as a Robolectric test, that calls each plug-in the way the game's
 * scripts do and prints what reaches Unity. It covers dialog button presses, two alarms firing and
 * being cancelled, a shop connect, an unpaid purchase, a restore and a disconnect, and ends with
 * an analytics event's JSON. It asserts nothing; Host supplies the game activity, the billing
 * service and the message reading.
 */
package com.zenvefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.altetix.sdk.analystic.BaseAnalyticsEvent;
import com.altetix.sdk.analystic.GameInfo;
import com.altetix.sdk.analystic.PushTokenProvider;
import com.android.vending.billing.BillingServiceStandIn;
import com.zenvefen.alarm.AlarmView;
import com.zenvefen.alertview.Popups;
import com.zenvefen.billing.BillingActivity;
import com.zenvefen.billing.BillingController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.security.KeyPairGenerator;

/** The start example: calls the plug-ins as the game's scripts do and prints what they send to "_Native". */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        Activity game = Host.startGame();

        Popups popups = Popups.CreateInstance();
        popups.ShowDialog("Game over", "Try again?", "OK");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        out.println("1 button, OK pressed: " + Host.next());
        popups.ShowDialog("Quit", "Leave the run?", "Stay", "Leave");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        out.println("2 buttons, Leave pressed: " + Host.next());

        AlarmView alarms = AlarmView.CreateInstance();
        alarms.FireAlarm("app_icon", "Energy full", "Run again!", 3600);
        alarms.FireAlarm("app_icon", "Daily gift", "Come and get it.", 7200);
        // Taken after scheduling, so each trigger lies slightly less than its delay ahead of now.
        long now = System.currentTimeMillis();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        out.println("FireAlarm(...) twice; the alarms fall due:");
        // Fires each scheduled alarm and idles the main looper so its notification is posted
        // before it is read.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager.getScheduledAlarms()) {
            alarmManager.fireAlarm(a);
            shadowOf(Looper.getMainLooper()).idle();
            // The last notification is the newest; the two titles differ, so the second alarm adds
            // one rather than replacing the first.
            Notification n = shadowOf(nm).getAllNotifications().get(shadowOf(nm).size() - 1);
            // Adding 500 before dividing rounds to the nearest second: a trigger 3 599 990 ms
            // after now gives (3 599 990 + 500) / 1000 = 3600.
            out.println("  alarm set for now + " + (a.getTriggerAtMs() - now + 500) / 1000 + " s shows: "
                    + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        alarms.CancelAllAlarm();
        out.println("CancelAllAlarm(): " + shadowOf(nm).size() + " notifications shown");

        BillingServiceStandIn play = Host.bindPlay();
        BillingController shop = BillingController.CreateInstance();
        // Setup gets a fresh key, and unlike PluginsTest's paid case no payWith key is set, so the
        // purchase below prints as unpaid.
        shop.Setup(Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        shop.ConnectToGoogleShop("gold;gem;silver;");
        out.println("Connect: " + Host.next());
        shop.Buy("gold", "true");
        // Runs the purchase screen and keeps the activity to show that Disconnect finishes it.
        BillingActivity billing = Host.runBillingActivity(play);
        out.println("Buy, unpaid: " + Host.next());
        // Restore prints the purchases the shop reports after the unpaid attempt.
        shop.Restore();
        out.println("Restore(): " + Host.next());
        shop.Disconnect();
        out.println("Disconnect(): BillingActivity finishing = " + billing.isFinishing());

        // Values the analytics event reads when serialized: device id, push token, channel and
        // server.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        PushTokenProvider.getInstance(game).setDeviceToken("push-token");
        GameInfo.setChannel("7", "google_play");
        GameInfo.setServer("1", "Asia 1");
        BaseAnalyticsEvent event = new BaseAnalyticsEvent(game) {};
        event.setPlayerId("player-1001");
        out.println("analytics event: " + event.toJson());
    }
}
