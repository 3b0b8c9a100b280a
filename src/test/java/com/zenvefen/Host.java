/*
 * Host for the plug-ins in tests: startGame resets the billing singletons and installs a
 * Robolectric activity as UnityPlayer.currentActivity. next reads the plug-ins' messages from the
 * log tag "Unity", and bindPlay routes Play's billing bind intent to BillingServiceStandIn.
 * runBillingActivity starts the BillingActivity the game asked for. The read counter is shared:
 * startGame sets it to 0 and each call to next consumes one message, so messages must be taken in
 * the order they were sent.
 */
package com.zenvefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;
import com.zenvefen.billing.BillingActivity;
import com.zenvefen.billing.BillingController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's, Android's and Play's part around the plug-ins, for the example and the tests. */
class Host {
    private static int read;

    /** The game's activity; the billing singletons start afresh. */
    static Activity startGame() {
        // Static instances would otherwise carry over between tests run in one process.
        BillingController.instance = null;
        BillingActivity.instance = null;
        read = 0;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** Runs the main thread until the plug-ins send Unity their next message, and returns it. */
    static String next() throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s: idle runs tasks posted to the main looper, such as
        // IabHelper's results, and the sleep lets background threads finish.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("Unity").size() <= read; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If no message arrived in time, get throws and the test fails.
        return ShadowLog.getLogsForTag("Unity").get(read++).msg;
    }

    /** Binds the billing stand-in as Play's billing service, with two products. */
    static BillingServiceStandIn bindPlay() {
        BillingServiceStandIn play = new BillingServiceStandIn(UnityPlayer.currentActivity.getApplication());
        play.addProduct("gold", "$0.99");
        play.addProduct("gem", "$1.99");
        // Must equal IabHelper's bind intent, package included, or the binder isn't delivered.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(UnityPlayer.currentActivity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), play);
        return play;
    }

    /** Starts the BillingActivity that the controller asked for, and plays Play's purchase screen if it opens. */
    static BillingActivity runBillingActivity(BillingServiceStandIn play) throws Exception {
        Activity game = UnityPlayer.currentActivity;
        ActivityController<BillingActivity> c = Robolectric.buildActivity(BillingActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Non-null only if BillingActivity started Play's purchase screen through an IntentSender.
        ShadowActivity.IntentSenderRequest request = shadowOf(c.get()).getLastIntentSenderRequest();
        if (request != null) {
            ActivityResult r = play.purchase(shadowOf(game.getApplication()).getNextStartedActivity());
            // Fed back under the recorded request code, so the purchase result reaches the
            // activity as Play's screen would return it.
            shadowOf(c.get()).callOnActivityResult(request.requestCode, r.getResultCode(), r.getResultData());
        }
        return c.get();
    }
}
