/*
 * Stand-in for a device: a PIV smart card by NIST SP 800-73-4, answering ISO 7816-4 APDUs.
 * It makes its own RSA 2048 key pair and a self-signed Card Authentication certificate.
 * GOOD certifies the key it answers with, OTHER_KEY certifies another key, NO_CERTIFICATE holds no
 * Card Authentication certificate, NO_PIV has no PIV application.
 */
package com.lorsalor.stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.TBSCertificate;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.V3TBSCertificateGenerator;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;

public class PivCard {

    public enum Kind { GOOD, OTHER_KEY, NO_CERTIFICATE, NO_PIV }

    static final byte[] PIV_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00};

    private final Kind kind;
    /** The card authentication key, which answers GENERAL AUTHENTICATE. */
    public final KeyPair keys;
    private final byte[] certificateContainer;
    private byte[] pending = new byte[0];
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();

    public PivCard(Kind kind) throws Exception {
        this.kind = kind;
        // New keys for each instance, where a real card keeps its card authentication key across
        // sessions; tests hash keys.getPublic() of the same instance.
        keys = newKeyPair();
        KeyPair certified = kind == Kind.OTHER_KEY ? newKeyPair() : keys;
        certificateContainer = kind == Kind.NO_CERTIFICATE ? null : tlv(0x53, Arrays.concatenate(tlv(0x70, certificate(certified)),
                tlv(0x71, new byte[] {0}), tlv(0xFE, new byte[0])));
    }

    public byte[] transceive(byte[] apdu) throws Exception {
        int ins = apdu[1] & 0xFF;
        int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        // Only short APDUs are parsed, with Lc as the single byte at offset 4, so extended-length
        // commands are not read as on cards that support them.
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0xA4 && p1p2 == 0x0400) {
            boolean piv = kind != Kind.NO_PIV && data.length >= PIV_AID.length
                    && Arrays.areEqual(Arrays.copyOf(data, PIV_AID.length), PIV_AID);
            return piv ? respond(applicationPropertyTemplate()) : status(0x6A82);
        }
        if (ins == 0xCB && p1p2 == 0x3FFF) {
            // Only the Card Authentication certificate is served, and any other GET DATA gives
            // 6A82, while a real PIV card also holds mandatory objects such as the CHUID.
            boolean cardAuthentication = Arrays.areEqual(data, new byte[] {0x5C, 0x03, 0x5F, (byte) 0xC1, 0x01});
            return cardAuthentication && certificateContainer != null ? respond(certificateContainer) : status(0x6A82);
        }
        if (ins == 0xC0) {
            return pending.length == 0 ? status(0x6985) : respond(pending, apdu[4] == 0 ? 256 : apdu[4] & 0xFF);
        }
        if (ins == 0x87 && p1p2 == 0x079E) {
            chain.write(data);
            if ((apdu[0] & 0x10) != 0) {
                return status(0x9000);
            }
            byte[] template = chain.toByteArray();
            chain.reset();
            byte[] challenge = value(value(template, 0x7C), 0x81);
            RSAPrivateKey key = (RSAPrivateKey) keys.getPrivate();
            BigInteger result = new BigInteger(1, challenge).modPow(key.getPrivateExponent(), key.getModulus());
            return respond(tlv(0x7C, tlv(0x82, BigIntegers.asUnsignedByteArray(256, result))));
        }
        return status(0x6D00);
    }

    private static byte[] applicationPropertyTemplate() {
        byte[] aid = Arrays.concatenate(PIV_AID, new byte[] {0x01, 0x00});
        return tlv(0x61, Arrays.concatenate(tlv(0x4F, aid), tlv(0x79, tlv(0x4F, Arrays.copyOf(PIV_AID, 5))),
                tlv(0x50, "PIV card stand-in".getBytes()), tlv(0x5F50, "http://piv.card.invalid/".getBytes())));
    }

    private static byte[] certificate(KeyPair certified) throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        X500Name name = new X500Name("CN=Card Authentication, O=PIV card stand-in");
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(System.nanoTime()));
        generator.setSignature(algorithm);
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date()));
        generator.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(certified.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(certified.getPrivate());
        signature.update(tbs.getEncoded());
        return new DERSequence(new ASN1Encodable[] {tbs, algorithm, new DERBitString(signature.sign())}).getEncoded();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Answers in pieces of 256 bytes: 61 xx while more waits for GET RESPONSE, 90 00 with the last. */
    private byte[] respond(byte[] answer) {
        return respond(answer, 256);
    }

    private byte[] respond(byte[] answer, int le) {
        int n = Math.min(le, answer.length);
        pending = Arrays.copyOfRange(answer, n, answer.length);
        return Arrays.concatenate(Arrays.copyOf(answer, n), pending.length == 0 ? status(0x9000)
                : new byte[] {0x61, (byte) Math.min(pending.length, 256)});
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    /** The value of the first BER-TLV with the given one-byte tag at the top level of data, or null. */
    private static byte[] value(byte[] data, int tag) {
        for (int i = 0; i + 1 < data.length; ) {
            int length = data[i + 1] & 0xFF, start = i + 2;
            if (length > 0x80) {
                start += length - 0x80;
                length = new BigInteger(1, Arrays.copyOfRange(data, i + 2, start)).intValue();
            }
            if ((data[i] & 0xFF) == tag) {
                return Arrays.copyOfRange(data, start, start + length);
            }
            i = start + length;
        }
        return null;
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] head = tag > 0xFF ? new byte[] {(byte) (tag >> 8), (byte) tag} : new byte[] {(byte) tag};
        int n = value.length;
        byte[] length = n < 0x80 ? new byte[] {(byte) n}
                : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n} : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
        return Arrays.concatenate(head, length, value);
    }
}
