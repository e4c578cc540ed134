/*
 * Stand-in for the phone: runs the app under Robolectric. The phone has NFC; it launches
 * MainActivity by an intent, with a link when one is given, and holds a PIV card stand-in
 * to its NFC reader when one is named. The start:
 *   mvn -q test-compile exec:java -Dexec.args="[good|other_key|no_certificate|no_piv|none] [LINK]"
 */
package com.lorsalor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.lorsalor.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("phone.card", args.length > 0 ? args[0] : "none");
        System.setProperty("phone.link", args.length > 1 ? args[1] : "");
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String card = System.getProperty("phone.card", "none");
        MainActivity activity = launch(System.getProperty("phone.link", ""));
        if (!card.equals("none")) {
            present(activity, new PivCard(PivCard.Kind.valueOf(card.toUpperCase())));
        }
    }

    /** Launches MainActivity on a phone with NFC, by a link's intent or, without one, as the launcher does. */
    public static MainActivity launch(String link) {
        return launch(link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    }

    /** Launches MainActivity by the given intent on a phone with NFC. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Holds the card to the reader: the NFC service hands the tag to the reader callback on a
     * thread of its own, and the check runs on threads that the app starts from it; waits for them all.
     */
    public static void present(MainActivity activity, PivCard card) throws InterruptedException {
        ShadowCardIsoDep.card = card;
        // The tag has a fixed id and always offers NfcA and IsoDep, where a real phone takes both
        // from the card held to it.
        Tag tag = Tag.createMockTag(new byte[] {4, 8, 15, 16}, new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle(), new Bundle()}, 1);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        ThreadGroup nfcService = new ThreadGroup("nfc");
        new Thread(nfcService, () -> adapter.dispatchTagDiscovered(tag)).start();
        Thread[] threads = new Thread[16];
        // Unlike a real phone, presenting blocks until the dispatch thread and every thread
        // started in its group have ended, and it rechecks until the group is empty.
        for (int n; (n = nfcService.enumerate(threads)) > 0; ) {
            for (int i = 0; i < n; i++) {
                threads[i].join();
            }
        }
    }
}
