package com.lorsalor.piv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PIVApplicationDescriptorTest {

    @Test
    public void parsesTheApplicationPropertyTemplateWhole() {
        String template = "6128" + "4F0BA000000308000010000100" + "79074F05A000000308"
                + "5003504956" + "5F500A687474703A2F2F612E62" + "9000";
        byte[] answer = new byte[template.length() / 2];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = (byte) Integer.parseInt(template.substring(2 * i, 2 * i + 2), 16);
        }

        PIVApplicationDescriptor d = new PIVApplicationDescriptor(answer);

        assertEquals("A000000308000010000100", d.AID);
        assertEquals("4F05A000000308", d.TagAllocationAuthority);
        assertEquals("PIV", d.ApplicationLabel);
        assertEquals("http://a.b", d.URL);
    }
}
