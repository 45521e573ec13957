/*
 * Stand-in for the device's Android keystore, which Robolectric lacks: a security provider named
 * AndroidKeyStore that offers KeyStore.AndroidKeyStore, with its entries kept in memory for the
 * life of the process, and an EC KeyPairGenerator that honours KeyGenParameterSpec (alias, curve,
 * certificate subject, serial number and validity) and stores the pair under its alias with a
 * self-signed certificate made by BouncyCastle.
 */
package com.belbetia.receiver;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class KeyStoreStandIn extends Provider {
    private static final Provider BC = new BouncyCastleProvider();
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private record Entry(PrivateKey key, Certificate certificate) {}

    private KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Registers the provider once per process. */
    static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias); return entry == null ? null : entry.key;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias); return entry == null ? null : entry.certificate;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias); return entry == null ? null : new Certificate[] {entry.certificate};
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        /**
         * Always false, and engineSetCertificateEntry throws, whereas the Android keystore also
         * keeps certificate-only entries.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (entry.getValue().certificate.equals(certificate)) return entry.getKey();
            }
            return null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // A secret key fails this cast here, though the Android keystore also imports secret
            // keys; only the chain's first certificate is kept.
            ENTRIES.put(alias, new Entry((PrivateKey) key, chain[0]));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded keys are not imported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException("Certificate entries are not kept");
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The keystore is not written out");
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Give a KeyGenParameterSpec");
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
                ec.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = ec.generateKeyPair();
                X500Name subject = new X500Name(spec.getCertificateSubject().getName());
                Certificate certificate = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                    new JcaX509v3CertificateBuilder(subject, spec.getCertificateSerialNumber(),
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), subject, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(pair.getPrivate())));
                // The stored private key is an ordinary BouncyCastle key whose encoding is
                // readable, whereas Android keystore private keys give null from getEncoded.
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), certificate));
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException("Key generation failed", error);
            }
        }
    }
}
