/*
 * Talks to a PIV card applet over an ISO-DEP connection by sending raw APDUs and collecting the
 * replies. The constructor connects, select comes first, getPublicKey reads a data object through
 * getData, and authenticate sends a padded SHA-1 digest of random bytes in two frames and returns
 * the card's answer. getRest gathers replies the card splits, issuing GET RESPONSE while the
 * status asks for more. The challenge field carries state from authenticate to the caller's later
 * check.
 */
package com.lorsalor.piv;

import android.nfc.tech.IsoDep;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.util.ASN1Dump;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PIVTransceiver {

    /**
     * Every command uses this connection; it is opened in the constructor and not closed in this
     * class, so the caller closes it.
     */
    public IsoDep tag;

    /**
     * Passed by getPublicKey to getData as the last byte of the requested object's tag.
     */
    public byte DataObjectCardAuthenticationCertificate = 0x01;

    /** What the card's answer to the last challenge opens to: the DigestInfo under its padding. */
    public byte[] challenge;

    static {
        // register the provider at the highest priority
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Sets a 50000 ms transceive timeout before connecting; connect failures reach the caller as
     * IOException.
     */
    public PIVTransceiver(IsoDep nfcTag ) throws IOException {
        tag = nfcTag;
        tag.setTimeout(50000);
        tag.connect();
    }

    public PIVApplicationDescriptor select() throws IOException {
        byte[] result = transceive(new byte[] {
                (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x09,
                (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x10, (byte) 0x00,
                (byte) 0x00
        });

        // The reply is accepted only if it holds more than the two status bytes and its third byte
        // is 0x4F, the value the descriptor expects there; otherwise select throws IOException.
        String thirdByte = result.length > 2 ? String.format("%02X", result[2]) : "";
        if(result.length == 2 || !thirdByte.equals("4F")) {
            throw new IOException("Could not select applet");
        }

        // Decoded as UTF-8 only for logging.
        String resultStr = new String(result, "UTF-8");
        System.out.println("Got response (hex): " + bytesToHex(result));
        System.out.println("Got response (utf8): " + resultStr);

        // The descriptor gets the whole reply, status bytes included.
        PIVApplicationDescriptor d = new PIVApplicationDescriptor(result);
        return d;
    }

    public byte[] authenticate() throws Exception {

        byte[] message = new byte[256];

        // generate a bunch of secure random bytes
        SecureRandom random = new SecureRandom();
        // The 256 random bytes only feed the SHA-1 digest; the 20-byte digest is what enters the
        // challenge.
        random.nextBytes(message);

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(message);
        // padMessage returns 256 bytes: 00 01, 218 bytes of FF, 00, a 15-byte prefix and the
        // digest.
        byte[] randomData = padMessage(md.digest());
        // the SHA-1 DigestInfo: 15 bytes of prefix and the 20-byte digest
        challenge = Arrays.copyOfRange(randomData, randomData.length - 35, randomData.length);
        System.out.println("Generated " + randomData.length + " random bytes: " + bytesToHex(randomData));

        // the challenge is sent in two frames, split at this offset
        int knownLengthUsed = 220;

        // First frame: a 15-byte fixed header plus block bytes 0 to 219, 235 bytes in all.
        byte[] firstFrame = appendBytes(new byte[]{
                        (byte) 0x10, (byte) 0x87, (byte) 0x07, (byte) 0x9E, (byte) 0xE6,
                        (byte) 0x7C, (byte) 0x82, (byte) 0x01, (byte) 0x06, (byte) 0x82, (byte) 0x00, (byte) 0x81, (byte) 0x82, (byte) 0x01, (byte) 0x00
                },
                Arrays.copyOfRange(randomData, 0, knownLengthUsed));

        // Second frame: a 5-byte header, the remaining 36 block bytes (256 − 220) and a trailing
        // 00, 42 bytes in all.
        byte[] secondFrame = appendBytes(new byte[] {
                        (byte) 0x00, (byte) 0x87, (byte) 0x07, (byte) 0x9E, (byte) 0x24
                },
                appendBytes( Arrays.copyOfRange(randomData, knownLengthUsed, randomData.length),
                new byte[] { (byte) 0x00 }));

        System.out.println("First frame (" + firstFrame.length + " bytes): " + bytesToHex(firstFrame));
        System.out.println("Second frame (" + secondFrame.length + " bytes): " + bytesToHex(secondFrame));

        // The frames go in this order on one connection; the answer is gathered from the second
        // reply.
        byte[] firstResult = transceive(firstFrame);
        System.out.println("First result: " + bytesToHex(firstResult));

        byte[] secondResult = transceive(secondFrame);
        System.out.println("Second result: " + bytesToHex(secondResult));

        // getRest asks for as many bytes as the second reply's last byte gives.
        byte[] finalResult = getRest(secondResult);
        System.out.println("Final result: " + bytesToHex(finalResult));

        // The first 8 bytes of the gathered answer are dropped; an answer shorter than 8 bytes
        // makes copyOfRange throw.
        return Arrays.copyOfRange(finalResult, 8, finalResult.length);
    }

    /**
     * Reads a data object from the card. If a sequence whose second element is a bit string
     * is found, that sequence is returned instead of the whole response.
     * @param dataObjectIdentifier - A ID of a PIV card data object
     * @return - Base64 data object read from the tag
     * @throws Exception
     */
    public String getData( byte dataObjectIdentifier ) throws Exception {

        // The caller's identifier fills the last byte of the requested tag, so one command reads
        // whichever object it names.
        final byte[] GET_DATA = new byte[]{
                (byte) 0x00, (byte) 0xCB, (byte) 0x3F, (byte) 0xFF, (byte) 0x05,
                (byte) 0x5C, (byte) 0x03, (byte) 0x5F, (byte) 0xC1, dataObjectIdentifier,
                (byte) 0x00
        };

        byte[] result = transceive(GET_DATA);
        System.out.println("Got response (hex, " +result.length+" bytes): " + bytesToHex(result));
        // The first reply always goes to getRest, which takes its last byte as the length to ask
        // for next.
        byte[] fullResult = getRest(result);

        // Returned as is when no matching sequence is found below; Base64.DEFAULT output carries
        // line breaks, which the decoder in MainActivity accepts.
        String based = (Base64.encodeToString(fullResult, Base64.DEFAULT));

        System.out.println("Got total BER response (hex, " + fullResult.length + " bytes): " + bytesToHex(fullResult));
        System.out.println("Got total response (Base64, " + based.length() + " chars): \n" + based);

        // The first 16 bytes are skipped, and the rest is parsed as ASN.1 object by object.
        byte[] berData = Arrays.copyOfRange(fullResult, 16, fullResult.length);

        ASN1Primitive p;
        ASN1InputStream input = new ASN1InputStream(berData);
        // The scan stops at the first sequence whose element at index 1 is a bit string; that
        // sequence alone is re-encoded and returned.
        while((p = input.readObject()) != null) {

            if (p instanceof ASN1Sequence) {
                System.out.println("Found Sequence [" + ((ASN1Sequence) p).size() + "]");
                System.out.println(ASN1Dump.dumpAsString(p, true));
                if(((ASN1Sequence) p).getObjectAt(1) instanceof DERBitString) {
                    DERBitString secondObject = (DERBitString) ((ASN1Sequence) p).getObjectAt(1);
                    byte[] bytes = secondObject.getBytes();

                    System.out.println("Found bit string: " + bytesToHex(bytes));

                    based = Base64.encodeToString(p.getEncoded(), Base64.DEFAULT);

                    break;
                }
            }
        }

        return based;
    }

    /**
     * MainActivity decodes this Base64 and parses it as an X.509 public key encoding.
     */
    public String getPublicKey() throws Exception {
        return getData(DataObjectCardAuthenticationCertificate);
    }


    /**
     * Sends GET RESPONSE, using the last byte of the previous response as the expected length,
     * while the card answers 61 xx, until it answers with status 90 00.
     *
     * @param resultSoFar Data received so far, including the trailing status bytes
     * @return byte[] of the concatenated data
     * @throws IOException
     */
    public byte[] getRest(byte[] resultSoFar) throws IOException {

        // The previous reply's last byte sets the length asked for: a reply ending 61 20 asks for
        // 0x20 = 32 more bytes. The reply must hold at least the two status bytes.
        final byte exp = resultSoFar[resultSoFar.length - 1];

        // remove the trailing two status bytes
        final byte[] resultDataSoFar = Arrays.copyOfRange(resultSoFar, 0, resultSoFar.length - 2);
        final byte[] GET_RESPONSE = new byte[]{
                (byte) 0x00, (byte) 0xC0, (byte) 0x00, (byte) 0x00, exp
        };

        byte[] response = transceive(GET_RESPONSE);
        System.out.println("Got response (hex, "+response.length+" bytes): " + bytesToHex(response));

        // The status bytes are cut from the data so far and the new reply appended whole, so only
        // the latest status pair remains: D1 61 10 then D2 90 00 gives D1 D2 90 00, returned as D1
        // D2.
        byte[] combined = appendBytes(resultDataSoFar, response);
        byte[] finalResult;

        // 90 00 ends the recursion; 61 recurses on the combined data, one call per chunk; any
        // other status throws IOException and discards what was read.
        boolean done = response[response.length-2] == (byte) 0x90 && response[response.length-1] == 0x00;
        if(done) {
            System.out.println("All done");

            finalResult = Arrays.copyOfRange(combined, 0,  combined.length - 2);
        } else if(response[response.length-2] == (byte) 0x61) {
            System.out.println("More to go");
            finalResult = getRest(combined);
        } else {
            throw new IOException("Could not get response");
        }

        return finalResult;
    }

    /**
     * Sends an APDU to the tag and prints what was sent and received.
     */
    public byte[] transceive(byte[] apdu) throws IOException {
        // All traffic passes through here and is logged in hex; IOException from tag.transceive
        // goes straight to the caller.
        System.out.println("APDU Sent (" + apdu.length + " bytes): " + bytesToHex(apdu));
        byte[] response = tag.transceive(apdu);
        System.out.println("APDU Received ("+response.length+" bytes): " + bytesToHex(response));
        return response;
    }

    /**
     * Same hex form as in MainActivity: two lowercase digits per byte.
     */
    private static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Returns a new array holding one then two; neither input is changed.
     */
    private static byte[] appendBytes(byte[] one, byte[] two) {
        byte[] combined = new byte[one.length + two.length];

        System.arraycopy(one, 0 ,combined, 0 ,one.length);
        System.arraycopy(two, 0, combined, one.length, two.length);

        return combined;
    }

    /**
     * Builds the FF filler, appends FF 00 and the fixed prefix, puts 00 01 in front and the
     * message last, for 236 bytes plus the message: 256 for a SHA-1 digest, which the 220/36 split
     * and the 35-byte challenge in authenticate rely on.
     */
    private static byte[] padMessage(byte[] message) {
        byte[] paddingSoFar = new byte[] {};
        byte[] filler = new byte[217];
        Arrays.fill(filler, (byte) 0xFF);
        paddingSoFar = appendBytes(paddingSoFar, filler);
        paddingSoFar = appendBytes(paddingSoFar, new byte[] {
                (byte) 0xFF, (byte) 0x00,
                (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05,
                (byte) 0x2B, (byte) 0x0E, (byte) 0x03, (byte) 0x02, (byte) 0x1A, (byte) 0x05, (byte) 0x00,
                (byte) 0x04, (byte) 0x14
        });
        paddingSoFar = appendBytes(new byte[] { (byte) 0x00, (byte) 0x01 }, paddingSoFar);
        paddingSoFar = appendBytes(paddingSoFar, message);
        return paddingSoFar;
    }
}
