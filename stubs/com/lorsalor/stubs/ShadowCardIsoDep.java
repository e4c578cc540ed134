/*
 * Stand-in for the phone's NFC link: a Robolectric shadow of IsoDep that hands each APDU
 * that the app transceives to the card held to the phone.
 */
package com.lorsalor.stubs;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

    /** The card held to the phone. */
    public static PivCard card;

    @Override
    @Implementation
    protected byte[] transceive(byte[] apdu) throws IOException {
        try {
            // Unlike the real IsoDep, no connect() is required, and card errors become
            // IOException.
            return card.transceive(apdu);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
