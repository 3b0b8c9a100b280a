/*
 * Robolectric tests that drive the plug-ins as the game's scripts do and check, in order, the
 * messages they send to Unity through Host.next. Each test starts from a fresh game activity and
 * BillingController. Billing tests bind BillingServiceStandIn with gold at $0.99 and gem at $1.99
 * and, for paid purchases, give it a key that signs them.
 */
package com.zenvefen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.altetix.sdk.analystic.BaseAnalyticsEvent;
import com.altetix.sdk.analystic.GameInfo;
import com.altetix.sdk.analystic.PushTokenProvider;
import com.android.vending.billing.BillingServiceStandIn;
import com.zenvefen.alarm.AlarmView;
import com.zenvefen.alertview.Popups;
import com.zenvefen.billing.BillingController;
import com.zenvefen.billing.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private Activity game;
    private BillingController shop;

    @Before
    public void startGame() {
        game = Host.startGame();
        shop = BillingController.CreateInstance();
    }

    private static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every dialog is asserted to be non-cancelable, so a button press is the only way out.
        assertFalse(shadowOf(d).isCancelable());
        return d;
    }

    @Test
    public void oneButtonDialogSendsZero() throws Exception {
        Popups.CreateInstance().ShowDialog("Title", "Content", "OK");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's index is the message argument: a single positive button sends 0.
        assertEquals("_Native.OnAlertView(0)", Host.next());
    }

    @Test
    public void secondButtonOfTwoSendsOne() throws Exception {
        Popups.CreateInstance().ShowDialog("Title", "Content", "Yes", "No");
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // With two buttons, the negative one is the second and sends 1.
        assertEquals("_Native.OnAlertView(1)", Host.next());
    }

    @Test
    public void alarmShowsNotificationThatOpensGameAndCancelRemovesIt() {
        long now = System.currentTimeMillis();
        AlarmView.CreateInstance().FireAlarm("app_icon", "Energy", "Old", 30);
        // Same title twice: the 60 s alarm replaces the 30 s one, so the next scheduled alarm is
        // the later one.
        AlarmView.CreateInstance().FireAlarm("app_icon", "Energy", "Run again!", 60);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger is now plus 60 000 ms, within 1 s to allow for time spent between reading
        // now and scheduling.
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);

        alarms.fireAlarm(alarm);
        // Runs the broadcast on the main looper so AlarmReceiver posts its notification.
        shadowOf(game.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Run again!", n.extras.getString(Notification.EXTRA_TEXT));
        // The "app_icon" name given to FireAlarm resolves to this drawable id.
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals(game.getComponentName(), shadowOf(n.contentIntent).getSavedIntent().getComponent());

        AlarmView.CreateInstance().FireAlarm("app_icon", "Gift", "Come back", 60);
        AlarmView.CreateInstance().CancelAllAlarm();
        // CancelAllAlarm removes the shown notification and the still-pending Gift alarm.
        assertEquals(0, shadowOf(nm).size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void failingAlarmIsSentAsException() throws Exception {
        AlarmView.CreateInstance().FireAlarm("app_icon", null, "Run again!", 60);
        // FireAlarm with a null title is expected to reach Unity as an OnException message.
        assertTrue(Host.next().startsWith("_Native.OnException("));
    }

    @Test
    public void shopListsPricesOrFailsWithoutService() throws Exception {
        Host.bindPlay();
        shop.Setup("key");
        shop.ConnectToGoogleShop("gold;gem;silver;");
        // Each SKU is paired with its price; silver, unknown to the service, gets ---.
        assertEquals("_Native.OnInitShop(OK;gold;$0.99;gem;$1.99;silver;---)", Host.next());

        shop.Disconnect();
        // Makes the next bind fail, so setup reports the service as unavailable.
        shadowOf(game.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        shop.Setup("key");
        shop.ConnectToGoogleShop("gold;");
        // The connection failure is sent as this fixed message in place of OK and prices.
        assertEquals("_Native.OnInitShop(刷新商店失败，连不上去)", Host.next());
    }

    /**
     * Play signs purchases with signer's key while the shop checks them against setup's public
     * key; the connect message is read and dropped.
     */
    private BillingServiceStandIn payingPlay(KeyPair signer, KeyPair setup) throws Exception {
        BillingServiceStandIn play = Host.bindPlay();
        play.payWith(signer.getPrivate());
        shop.Setup(Base64.encodeToString(setup.getPublic().getEncoded(), Base64.NO_WRAP));
        shop.ConnectToGoogleShop("gold;gem;");
        Host.next();
        return play;
    }

    @Test
    public void paidPurchasesAreBoughtConsumedAndRestored() throws Exception {
        shop.Restore();
        // Restore before any setup still answers, with a count of 0.
        assertEquals("_Native.OnBought(Count:0;)", Host.next());
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingServiceStandIn play = payingPlay(key, key);

        shop.Buy("gem", "false");
        Host.runBillingActivity(play);
        assertEquals("_Native.OnBought(Count:1;Purchase:gem;)", Host.next());
        shop.Buy("gold", "true");
        Host.runBillingActivity(play);
        assertEquals("_Native.OnBought(Count:1;Purchase:gold;)", Host.next());

        // gem was bought with "false" and gold with "true"; after a new query only gem comes back
        // on Restore, so gold was consumed.
        shop.QueryItems("gold;gem;");
        Host.next();
        shop.Restore();
        assertEquals("_Native.OnBought(Count:1;Restore:gem;)", Host.next());
        shop.Buy("gem", "false");
        // Buying the owned gem reports it bought straight away, and no purchase screen starts.
        assertEquals("_Native.OnBought(Count:1;Purchase:gem;)", Host.next());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void purchaseIsRefusedBeforeSetupUnpaidOrWithForeignSignature() throws Exception {
        shop.Buy("gem", "false");
        // Without setup there is no inventory, so the purchase fails at once with this message.
        assertEquals("_Native.OnBought(Count:1;Failed:gem:Invild ID:This ID does not exist in inventory.;)", Host.next());

        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The signing key and the checked key differ, so the returned purchase fails signature
        // verification.
        BillingServiceStandIn play = payingPlay(KeyPairGenerator.getInstance("RSA").generateKeyPair(), key);
        shop.Buy("gem", "false");
        Host.runBillingActivity(play);
        assertEquals("_Native.OnBought(Count:1;Failed:a:Purchase Failed:Signature verification failed.;)", Host.next());

        // payWith(null) leaves the purchase unpaid, which is also reported as failed.
        play.payWith(null);
        shop.Buy("gold", "false");
        Host.runBillingActivity(play);
        assertTrue(Host.next().startsWith("_Native.OnBought(Count:1;Failed:a:"));
    }

    @Test
    public void disconnectFinishesBillingActivityAndShopReconnects() throws Exception {
        BillingServiceStandIn play = Host.bindPlay();
        shop.Setup("key");
        shop.ConnectToGoogleShop("gold;");
        Host.next();
        shop.Buy("gold", "true");
        // Keeps BillingActivity so it can be checked after Disconnect; the purchase message is
        // read and ignored.
        Activity billing = Host.runBillingActivity(play);
        Host.next();
        shop.Disconnect();
        // Disconnect finishes the BillingActivity that is still running.
        assertTrue(billing.isFinishing());

        shop.Setup("key");
        shop.ConnectToGoogleShop("gem;");
        // A new Setup after Disconnect connects again and lists only the newly asked SKU.
        assertEquals("_Native.OnInitShop(OK;gem;$1.99)", Host.next());
    }

    @Test
    public void analyticsEventSendsSendTimeGameInfo() throws Exception {
        // Identity values the event reads: ANDROID_ID, push token, channel and server.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PushTokenProvider.getInstance(game).setDeviceToken("push-1");
        GameInfo.setChannel("7", "google");
        GameInfo.setServer("1", "Asia");
        // An anonymous subclass builds the base event.
        BaseAnalyticsEvent event = new BaseAnalyticsEvent(game) {};
        event.setPlayerId("player-1");
        // Changed after the event is built; the JSON shows server 2, so the values are taken when
        // toJson runs.
        GameInfo.setServer("2", "Europe");
        JSONObject json = event.toJson();
        // A whole-string comparison, so key order and the numeric platform_id 1 are checked too.
        assertEquals("{\"app_id\":\"com.zenvefen.billing\",\"player_id\":\"player-1\",\"channel_id\":\"7\",\"channel_name\":\"google\","
                + "\"device_id\":\"device-1\",\"platform_id\":1,\"server_id\":\"2\",\"server_name\":\"Europe\",\"device_token\":\"push-1\"}", json.toString());
    }
}
