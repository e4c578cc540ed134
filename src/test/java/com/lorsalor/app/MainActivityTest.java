/*
 * Runs MainActivity under Robolectric through the Phone and PivCard stubs and checks three outward
 * effects: the reader-mode request, the hash a link leaves in NfcPlugin, and the page events a
 * presented tag produces. The nested NfcAdapter shadow catches the reader-mode arguments, and the
 * stored hash is read by calling the plugin's execute directly. Page events are read as script
 * text from System.out, which printed swaps for a buffer while a step runs.
 */
package com.lorsalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.webkit.WebView;

import com.lorsalor.stubs.Phone;
import com.lorsalor.stubs.PivCard;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.spongycastle.util.encoders.Hex;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowReaderModeNfcAdapter.class)
public class MainActivityTest {

    /** Keeps what the app asks of reader mode, which Robolectric's own shadow drops in part. */
    @Implements(NfcAdapter.class)
    public static class ShadowReaderModeNfcAdapter extends ShadowNfcAdapter {
        /**
         * Static because the test never holds the shadow instance; each enableReaderMode call
         * overwrites them, so they hold the latest launch's request.
         */
        static NfcAdapter.ReaderCallback callback;
        static int flags;
        static Bundle extras;

        @Implementation
        @Override
        protected void enableReaderMode(Activity activity, NfcAdapter.ReaderCallback readerCallback, int readerFlags, Bundle options) {
            callback = readerCallback;
            flags = readerFlags;
            extras = options;
            // Passing the call on keeps the parent's reader-mode state, through which
            // Phone.present's dispatchTagDiscovered reaches the activity's callback.
            super.enableReaderMode(activity, readerCallback, readerFlags, options);
        }
    }

    @Test
    public void startWithoutLinkTurnsReaderModeOnAndLoadsThePage() {
        MainActivity activity = Phone.launch("");

        assertSame(activity, ShadowReaderModeNfcAdapter.callback);
        // Exactly NFC-A polling with the NDEF check skipped; any further flag bit changes the
        // combined int, and the test fails.
        assertEquals(NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, ShadowReaderModeNfcAdapter.flags);
        // getInt gives 0 when the app leaves the key out, so a missing delay fails here rather
        // than passing unnoticed.
        assertEquals(7000, ShadowReaderModeNfcAdapter.extras.getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY));
        WebView page = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void linkHandsItsLowerCasedHashToNfcPlugin() throws Exception {
        // The last path segment arrives in upper case and must be stored lowercased:
        // 9F86D081884C7D65 becomes 9f86d081884c7d65.
        ActivityController<MainActivity> app = Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lorsalor://key/9F86D081884C7D65")));
        assertEquals("9f86d081884c7d65", recentTag(app.get()));

        // A second link, delivered as a new intent while the activity is paused, must replace the
        // first hash.
        app.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lorsalor://key/ABCD"))).resume();
        assertEquals("abcd", recentTag(app.get()));
    }

    @Test
    public void tagThatStartsTheAppIsReadOnceAndOneWithoutIsoDepGivesNfcError() throws Exception {
        // Offers only NFC-A and no IsoDep, so the app has no ISO 7816 channel to run the PIV check
        // over.
        Tag mifare = Tag.createMockTag(new byte[] {4, 8, 15, 16}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 1);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, mifare);

        String page = printed(() -> Phone.launch(intent).pause().resume());

        // split yields one more piece than there are occurrences when text follows the last one,
        // so 2 means exactly one nfcError despite the pause and resume.
        assertEquals(2, page.split("e.initEvent\\('nfcError'\\);").length);
    }

    @Test
    public void cardCheckEndsVerifiedWithTheHashOfTheCardsKey() throws Exception {
        PivCard card = new PivCard(PivCard.Kind.GOOD);
        // The expected hash is SHA-256 over the public key's X.509 encoding, written as 64
        // lowercase hex characters.
        String hash = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(card.keys.getPublic().getEncoded()));

        String page = check(card);

        assertTrue(page.contains("e.initEvent('tagDiscovered');"));
        // Events are matched as consecutive script lines, so the order of the fields after
        // initEvent is part of what is checked.
        assertTrue(page.contains("e.initEvent('PKHDiscovered');\ne.publicKeyHash = '" + hash + "';"));
        assertTrue(page.contains("e.initEvent('tagVerified');\ne.isVerified = true;\ne.publicKeyHash = '" + hash + "';"));
    }

    @Test
    public void cardsThatFailTheCheckGiveNfcError() throws Exception {
        String otherKey = check(new PivCard(PivCard.Kind.OTHER_KEY));
        assertTrue(otherKey.contains("e.initEvent('nfcError');"));
        assertFalse(otherKey.contains("tagVerified"));

        String noPiv = check(new PivCard(PivCard.Kind.NO_PIV));
        // NO_PIV answers SELECT with 6A82, and the page is expected to receive the exception's
        // text in e.err.
        assertTrue(noPiv.contains("e.initEvent('nfcError');\ne.err = 'java.io.IOException: Could not select applet';"));

        assertTrue(check(new PivCard(PivCard.Kind.NO_CERTIFICATE)).contains("e.initEvent('nfcError');"));
    }

    private static String recentTag(MainActivity activity) throws Exception {
        CordovaWebView webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        final String[] answer = new String[1];
        // CallbackContext.success hands its result to sendPluginResult, so overriding that method
        // captures the answer before execute returns.
        webView.getPluginManager().getPlugin("NfcPlugin").execute("getRecentTag", new JSONArray(),
                new CallbackContext("NfcPlugin1", webView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        answer[0] = result.getStrMessage();
                    }
                });
        return answer[0];
    }

    /** Holds the card to the started app's reader and returns what the app printed meanwhile. */
    private static String check(PivCard card) throws Exception {
        MainActivity activity = Phone.launch("");
        return printed(() -> Phone.present(activity, card));
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Returns what the app printed while the step ran. */
    private static String printed(Step step) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is replaced for the whole process, so prints from the threads that present
        // waits on are captured too.
        System.setOut(new PrintStream(printed, true));
        try {
            step.run();
        } finally {
            // Restored in finally so that a failing step doesn't leave later tests printing into
            // the buffer.
            System.setOut(out);
        }
        return printed.toString();
    }
}
