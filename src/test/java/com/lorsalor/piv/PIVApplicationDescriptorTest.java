/*
 * Feeds PIVApplicationDescriptor raw SELECT answers, each a 61 template followed by status 9000,
 * and checks the parsed fields.
 */
package com.lorsalor.piv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.spongycastle.util.encoders.Hex;

public class PIVApplicationDescriptorTest {

    @Test
    public void parsesTheApplicationPropertyTemplateWhole() {
        // Length 0x28 = 40 bytes: 13 for the AID TLV, 9 for tag 79, 5 for the label and 13 for the
        // URL; without the URL, 27 = 0x1B.
        PIVApplicationDescriptor d = new PIVApplicationDescriptor(Hex.decode("6128" + "4F0BA000000308000010000100"
                + "79074F05A000000308" + "5003504956" + "5F500A687474703A2F2F612E62" + "9000"));

        assertEquals("A000000308000010000100", d.AID);
        // The authority is kept as the whole inner 4F TLV in hex, with tag and length.
        assertEquals("4F05A000000308", d.TagAllocationAuthority);
        assertEquals("PIV", d.ApplicationLabel);
        assertEquals("http://a.b", d.URL);
    }

    @Test
    public void parsesATemplateWithoutTheOptionalUrl() {
        PIVApplicationDescriptor d = new PIVApplicationDescriptor(Hex.decode("611B" + "4F0BA000000308000010000100"
                + "79074F05A000000308" + "5003504956" + "9000"));

        assertEquals("PIV", d.ApplicationLabel);
        // An absent URL is expected as an empty string, not null.
        assertEquals("", d.URL);
    }
}
