/*
 * Hosts the Cordova web view and checks a PIV card over NFC, reporting each step to the page as
 * DOM events. onCreate puts the adapter in reader mode so tags arrive at onTagDiscovered, and
 * onNewIntent, which onResume replays, records a hash from the intent's URL and handles any tag
 * the intent carries. For each ISO-DEP tag a worker thread selects the applet, reads and hashes
 * the public key, has the card answer a random challenge and opens that answer with the key. The
 * send methods build JavaScript with MessageFormat and pass it to the web view through
 * sendJavascript.
 */
package com.lorsalor.app;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Base64;

import com.lorsalor.piv.NfcPlugin;
import com.lorsalor.piv.PIVApplicationDescriptor;
import com.lorsalor.piv.PIVTransceiver;

import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements NfcAdapter.ReaderCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reader mode hands tags straight to this activity's onTagDiscovered, limited to NFC-A and
        // without NDEF probing; the 7000 ms delay sets how often the platform checks that the tag
        // is still present.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Bundle options = new Bundle();
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 7000);
        mNfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);

        loadUrl(launchUrl);
    }

    @Override
    public void onNewIntent( Intent intent ) {
        setIntent(intent);
        try {
            // The hash is the last path segment of the data URI, lower-cased, so data ending in
            // /ABCD gives "abcd". A null data string throws here and is only logged, so tag
            // handling below still runs.
            String[] urlArray = intent.getDataString().split("/");
            String hash = urlArray[urlArray.length - 1].toLowerCase();
            System.out.println("Our public key hash is:\n" + hash);
            NfcPlugin.setRecentTag(hash);
        } catch (Exception err) {
            System.out.println("Could not parse public key hash:\n" + err);
        }
        Tag extraTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if(extraTag != null) {
            // The extra is removed before handling so the same intent, replayed by onResume, does
            // not start a second read of the tag.
            intent.removeExtra(NfcAdapter.EXTRA_TAG);
            onTagDiscovered(extraTag);
        }
        super.onNewIntent( intent );
    }

    @Override
    protected void onResume() {
        // The launch intent does not pass through onNewIntent, so replaying it here handles its
        // URL and tag too.
        onNewIntent( getIntent() );
        super.onResume();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Tags without ISO-DEP give null; they are reported as nfcError and nothing else runs.
        final IsoDep nfc = IsoDep.get(tag);
        if(nfc == null) {
            sendError("Tag is not ISO-DEP");
            return;
        }
        System.out.println(nfc.toString());
        // Card I/O blocks, so it runs on a new thread; every path ends in the finally that closes
        // the connection.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendTagDiscovered();
                    // Creating the transceiver connects to the card and initialises its class,
                    // whose static block registers the provider that the "SC" cipher lookup below
                    // needs.
                    PIVTransceiver t = new PIVTransceiver(nfc);
                    PIVApplicationDescriptor d = t.select();
                    System.out.println(d.toString());
                    String pubKey = t.getPublicKey();
                    // The hash covers the decoded bytes from getPublicKey and is 64 lowercase hex
                    // characters; the same string goes out now and again with tagVerified.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(Base64.decode(pubKey, Base64.DEFAULT));
                    String hash = bytesToHex(md.digest());
                    System.out.println("Public key:\n"+pubKey);
                    System.out.println("Public key hash:\n"+hash);
                    sendPublicKeyHash(hash);

                    byte[] decoded = Base64.decode(pubKey, Base64.DEFAULT);

                    // The bytes must be an X.509 public key encoding; a non-RSA key makes the
                    // RSAPublicKey cast below throw, which the outer catch reports as nfcError.
                    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decoded);
                    KeyFactory keyFactory = KeyFactory.getInstance(publicKeySpec.getFormat());
                    Key key = keyFactory.generatePublic(publicKeySpec);
                    System.out.println("Algorithm: " + key.getAlgorithm());
                    System.out.println("Format: " + publicKeySpec.getFormat());
                    System.out.println("Bits (should be 2048): " + ((RSAPublicKey)key).getModulus().bitLength());

                    // Decrypting with the public key reverses the card's private-key operation and
                    // removes the padding, leaving what authenticate stored in t.challenge if the
                    // card holds the matching private key.
                    Cipher asymmetricCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "SC");
                    asymmetricCipher.init(Cipher.DECRYPT_MODE, key);

                    // authenticate sets t.challenge before returning, so the comparison below uses
                    // this exchange's challenge.
                    byte[] challengeResponse = t.authenticate();
                    System.out.println("Got encrypted response: " + bytesToHex(challengeResponse));

                    try {
                        // A decryption failure sends only nfcError; no tagVerified event follows.
                        byte[] plainText = asymmetricCipher.doFinal(challengeResponse);
                        System.out.println("Got decrypted response: " + bytesToHex(plainText));
                        try {
                            // Waits 3000 ms before reporting; an interrupt ends the wait early and
                            // the interrupt flag is restored.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // isVerified is true only when the opened answer equals the stored
                        // challenge byte for byte.
                        sendTagVerified(Arrays.equals(plainText, t.challenge), hash);
                    } catch (Exception err) {
                        System.out.println("Failed to decrypt response.");
                        System.out.println(err);
                        sendError(err.toString());
                    }

                } catch (Exception err) {
                    err.printStackTrace();
                    sendError(err.toString());
                } finally {
                    try {
                        // Runs after success and after every failure above; a close error is only
                        // printed.
                        nfc.close();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

    private void sendError( String err ) {
        final String evtName = "nfcError";
        // escaped for use inside a JavaScript string literal
        final String data = err.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        String statement = ""+
            "var e = document.createEvent(''Events'');\n" +
            "e.initEvent(''{0}'');\n" +
            "e.err = ''{1}'';\n" +
            "document.dispatchEvent(e);";
        // Doubled single quotes in the pattern become one literal quote, and {1} takes the escaped
        // text, so err a'b reaches the page as e.err = 'a\'b';
        statement = MessageFormat.format( statement, evtName, data );
        sendJavascript( statement );
    }

    /**
     * The hash goes in unescaped, which relies on it being the hex string built in
     * onTagDiscovered.
     */
    private void sendPublicKeyHash( String publicKeyHash ) {
        final String evtName = "PKHDiscovered";
        final String data = publicKeyHash;
        String statement = ""+
            "var e = document.createEvent(''Events'');\n" +
            "e.initEvent(''{0}'');\n" +
            "e.publicKeyHash = ''{1}'';\n" +
            "document.dispatchEvent(e);";
        statement = MessageFormat.format( statement, evtName, data );
        sendJavascript( statement );
    }

    /**
     * Sent before any card command, so the page learns of the tag even when the read later fails.
     */
    private void sendTagDiscovered() {
        final String evtName = "tagDiscovered";
        String statement = ""+
            "var e = document.createEvent(''Events'');\n" +
            "e.initEvent(''{0}'');\n" +
            "document.dispatchEvent(e);";
        statement = MessageFormat.format( statement, evtName );
        sendJavascript( statement );
    }

    private void sendTagVerified(Boolean isVerified, String publicKeyHash) {
        final String evtName = "tagVerified";
        // isVerified and the hash are joined into the pattern itself, so MessageFormat parses
        // them: the single quotes around isVerified act as quoting marks and vanish, giving the
        // boolean e.isVerified = true; while each doubled quote around the hash yields one quote.
        String statement = ""+
            "var e = document.createEvent(''Events'');\n" +
            "e.initEvent(''{0}'');\n" +
            "e.isVerified = '"+isVerified+"';\n" +
            "e.publicKeyHash = ''"+publicKeyHash+"'';\n" +
            "document.dispatchEvent(e);";
        statement = MessageFormat.format( statement, evtName );
        sendJavascript( statement );
    }

    /**
     * Each byte becomes two lowercase hex digits, negative bytes read as unsigned: {0x0A, (byte)
     * 0xFF} gives "0aff".
     */
    private static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Every event passes through here, so each script is also printed to standard output before
     * the web view runs it.
     */
    private void sendJavascript(String js) {
        starbar("Sending Javascript: \n" + js + "\n");
        this.appView.sendJavascript( js );
    }

    private static void starbar(String message) {
        System.out.println("\n\n" + message + "\n\n");
    }
}
