package com.lorsalor.piv;

import java.util.Arrays;

/**
 * Proxy for the PIV Card Application Property Template returned when the applet is selected.
 */

public class PIVApplicationDescriptor {

    /** Application Identifier - unique ID value for the AID */
    public String AID;

    /** Tag Allocation Authority */
    public String TagAllocationAuthority;

    /** Application Label */
    public String ApplicationLabel;

    /** URL of card web page */
    public String URL;

    /** Tag portion of AID */
    public String AIDFlag = "4F";

    /** Tag portion of TAA */
    public String TagAllocationAuthorityFlag = "79";

    /** Tag portion of Application Label */
    public String ApplicationLabelFlag = "50";

    /** Tag portion of URL */
    public String URLFlag = "5F50";

    public PIVApplicationDescriptor(byte[] arr) {
        AID = "";
        TagAllocationAuthority = "";
        ApplicationLabel = "";
        URL = "";

        byte[] aidAndRest = Arrays.copyOfRange(arr, 2, arr.length);
        assert String.format("", aidAndRest[0]) == AIDFlag;
        int aidLength = aidAndRest[1];
        byte[] aid = Arrays.copyOfRange(aidAndRest, 2, aidLength + 2);
        for(byte b : aid) {
            AID += String.format("%02X", b);
        }

        byte[] taaAndRest = Arrays.copyOfRange(aidAndRest, aidLength + 2, aidAndRest.length);
        assert String.format("", taaAndRest[0]) == TagAllocationAuthorityFlag;
        byte[] taa = Arrays.copyOfRange(taaAndRest, 2, taaAndRest[1] + 2);
        for(byte b : taa) {
            TagAllocationAuthority += String.format("%02X", b);
        }

        byte[] labelAndRest = Arrays.copyOfRange(taaAndRest, taaAndRest[1] + 2, taaAndRest.length);
        assert String.format("", labelAndRest[0]) == ApplicationLabelFlag;
        ApplicationLabel = extractBytesToString(labelAndRest);

        byte[] urlAndRest = Arrays.copyOfRange(labelAndRest, labelAndRest[1] + 2, labelAndRest.length);
        assert String.format("", (Object) Arrays.copyOfRange(urlAndRest, 0, 2)) == URLFlag;
        if(urlAndRest.length > 2 && String.format("%02X%02X", urlAndRest[0], urlAndRest[1]).equals(URLFlag)) {
            URL = extractBytesToString(Arrays.copyOfRange(urlAndRest, 1, urlAndRest.length));
        }
    }

    /**
     * Converts the value part of a tag / length / value field to a string.
     */
    private String extractBytesToString(byte[] bytes) {
        byte[] body = Arrays.copyOfRange(bytes, 2, bytes[1] + 2);
        return new String(body);
    }

    @Override
    public String toString() {
        final String NEW_LINE = System.getProperty("line.separator");
        String s = this.getClass().getName() + " Object {" + NEW_LINE;
        s += "  AID: " + AID + NEW_LINE;
        s += "  TagAllocationAuthority: " + TagAllocationAuthority + NEW_LINE;
        s += "  ApplicationLabel: " + ApplicationLabel + NEW_LINE;
        s += "  URL: " + URL + NEW_LINE;
        s += "}";
        return s;
    }
}
