package com.zenvefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.altetix.sdk.analystic.BaseAnalyticsEvent;
import com.altetix.sdk.analystic.GameInfo;
import com.altetix.sdk.analystic.PushTokenProvider;
import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;
import com.zenvefen.alarm.AlarmView;
import com.zenvefen.alertview.Popups;
import com.zenvefen.billing.BillingActivity;
import com.zenvefen.billing.BillingController;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.List;

/**
 * The start example: plays Unity's and Android's part (and Play's, unpaid) around the plug-ins, calls
 * them as the game's scripts do, and prints every message they send to "_Native".
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private int printed;

    /** Runs what the main thread has due, then prints the messages that reached Unity since the last call. */
    private void step(String call) throws InterruptedException {
        System.out.println("> " + call);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (; printed < logs.size(); printed++)
            System.out.println("  " + logs.get(printed).msg);
    }

    /** An event as a caller of the analytics base writes one. */
    static class RunStartEvent extends BaseAnalyticsEvent {
        RunStartEvent(Context context) {
            super(context);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            return super.toJson().put("event", "run_start");
        }
    }

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        // J1, J2: dialogs; the player presses a button of each
        Popups popups = Popups.CreateInstance();
        popups.ShowDialog("Game over", "Try again?", "OK");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step("ShowDialog(title, content, \"OK\"), OK pressed");
        popups.ShowDialog("Quit", "Leave the run?", "Stay", "Leave");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        step("ShowDialog(title, content, \"Stay\", \"Leave\"), Leave pressed");

        // J3, J4: two alarms; Android delivers them when they fall due
        AlarmView alarms = AlarmView.CreateInstance();
        alarms.FireAlarm("app_icon", "Energy full", "Your energy is full, run again!", 3600);
        alarms.FireAlarm("app_icon", "Daily gift", "A gift is waiting for you.", 7200);
        long now = System.currentTimeMillis();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("> FireAlarm(...) twice, and both alarms fall due");
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager.getScheduledAlarms()) {
            alarmManager.fireAlarm(a);
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> shown = shadowOf(nm).getAllNotifications();
            Notification n = shown.get(shown.size() - 1);
            System.out.println("  alarm set for now + " + (a.getTriggerAtMs() - now + 500) / 1000 + " s shows: "
                    + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        alarms.CancelAllAlarm();
        System.out.println("  after CancelAllAlarm: " + shadowOf(nm).getAllNotifications().size() + " notifications shown");

        // J5-J8: Play's billing service (the stand-in, unpaid) with a small catalogue
        BillingServiceStandIn play = new BillingServiceStandIn(game.getApplication());
        play.addProduct("gold", "$0.99");
        play.addProduct("gem", "$1.99");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), play);
        String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        BillingController shop = BillingController.CreateInstance();
        shop.Setup(publicKey);
        shop.ConnectToGoogleShop("gold;gem;silver;");
        step("ConnectToGoogleShop(\"gold;gem;silver;\")");
        shop.Buy("gold", "true");
        ActivityController<BillingActivity> billing = Robolectric.buildActivity(BillingActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        ActivityResult result = play.purchase(shadowOf(game.getApplication()).getNextStartedActivity());
        shadowOf(billing.get()).callOnActivityResult(shadowOf(billing.get()).getLastIntentSenderRequest().requestCode,
                result.getResultCode(), result.getResultData());
        step("Buy(\"gold\", \"true\"), the player cannot pay");
        shop.Restore();
        step("Restore()");
        shop.Disconnect();
        step("Disconnect(): BillingActivity finishing = " + billing.get().isFinishing());

        // J9: one analytics event, serialized before and after the player changes server
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PushTokenProvider.getInstance(game).setDeviceToken("token-from-the-push-service");
        GameInfo.setChannel("7", "google_play");
        GameInfo.setServer("1", "Asia 1");
        RunStartEvent event = new RunStartEvent(game);
        event.setPlayerId("player-1001");
        System.out.println("  " + event.toJson());
        GameInfo.setServer("2", "Europe 1");
        System.out.println("  " + event.toJson());
    }
}
