/*
 * Replaces the process-wide HTTPS defaults so that one hard-coded host is trusted only through an
 * embedded certificate, while every other host keeps the platform's previous socket factory and
 * hostname verifier. initialize wraps the current default factory in a
 * MultiHostDelegateSocketFactory, adds an override whose trust store holds just that certificate,
 * and wraps the current default verifier with one that accepts the same host without consulting
 * the wrapped one. Socket calls that carry a host name are routed by getFactoryForHost to the
 * first matching override; calls given only an InetAddress go straight to the default. Both
 * replacements are set on HttpsURLConnection, so they apply to connections created after
 * initialize, and later calls return early.
 */
package com.welronix.system;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SauronSSL {

    /**
     * Certificate bytes parsed as X.509 by addOverrideFromCertificate; changing any byte either
     * makes parsing fail, leaving no override, or changes which server certificate is accepted.
     */
    static final byte SAURON_WELRONIX_COM_CER[] = new byte[]{
            (byte) 0x30, (byte) 0x82, (byte) 0x03, (byte) 0x01, (byte) 0x30,
            (byte) 0x82, (byte) 0x02, (byte) 0x6a, (byte) 0x02, (byte) 0x09,
            (byte) 0x00, (byte) 0xb7, (byte) 0xe4, (byte) 0xa9, (byte) 0x34,
            (byte) 0x60, (byte) 0x2a, (byte) 0x2e, (byte) 0x7b, (byte) 0x30,
            (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86,
            (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
            (byte) 0x01, (byte) 0x05, (byte) 0x05, (byte) 0x00, (byte) 0x30,
            (byte) 0x81, (byte) 0xc3, (byte) 0x31, (byte) 0x0b, (byte) 0x30,
            (byte) 0x09, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04,
            (byte) 0x06, (byte) 0x13, (byte) 0x02, (byte) 0x55, (byte) 0x53,
            (byte) 0x31, (byte) 0x12, (byte) 0x30, (byte) 0x10, (byte) 0x06,
            (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x08, (byte) 0x13,
            (byte) 0x09, (byte) 0x4d, (byte) 0x69, (byte) 0x6e, (byte) 0x6e,
            (byte) 0x65, (byte) 0x73, (byte) 0x6f, (byte) 0x74, (byte) 0x61,
            (byte) 0x31, (byte) 0x15, (byte) 0x30, (byte) 0x13, (byte) 0x06,
            (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x07, (byte) 0x13,
            (byte) 0x0c, (byte) 0x45, (byte) 0x64, (byte) 0x65, (byte) 0x6e,
            (byte) 0x20, (byte) 0x50, (byte) 0x72, (byte) 0x61, (byte) 0x69,
            (byte) 0x72, (byte) 0x69, (byte) 0x65, (byte) 0x31, (byte) 0x1a,
            (byte) 0x30, (byte) 0x18, (byte) 0x06, (byte) 0x03, (byte) 0x55,
            (byte) 0x04, (byte) 0x0a, (byte) 0x13, (byte) 0x11, (byte) 0x43,
            (byte) 0x6f, (byte) 0x6e, (byte) 0x63, (byte) 0x72, (byte) 0x65,
            (byte) 0x74, (byte) 0x65, (byte) 0x20, (byte) 0x53, (byte) 0x6f,
            (byte) 0x66, (byte) 0x74, (byte) 0x77, (byte) 0x61, (byte) 0x72,
            (byte) 0x65, (byte) 0x31, (byte) 0x1a, (byte) 0x30, (byte) 0x18,
            (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x0b,
            (byte) 0x13, (byte) 0x11, (byte) 0x43, (byte) 0x6f, (byte) 0x6e,
            (byte) 0x63, (byte) 0x72, (byte) 0x65, (byte) 0x74, (byte) 0x65,
            (byte) 0x20, (byte) 0x53, (byte) 0x6f, (byte) 0x66, (byte) 0x74,
            (byte) 0x77, (byte) 0x61, (byte) 0x72, (byte) 0x65, (byte) 0x31,
            (byte) 0x24, (byte) 0x30, (byte) 0x22, (byte) 0x06, (byte) 0x03,
            (byte) 0x55, (byte) 0x04, (byte) 0x03, (byte) 0x13, (byte) 0x1b,
            (byte) 0x73, (byte) 0x61, (byte) 0x75, (byte) 0x72, (byte) 0x6f,
            (byte) 0x6e, (byte) 0x2e, (byte) 0x63, (byte) 0x6f, (byte) 0x6e,
            (byte) 0x63, (byte) 0x72, (byte) 0x65, (byte) 0x74, (byte) 0x65,
            (byte) 0x73, (byte) 0x6f, (byte) 0x66, (byte) 0x74, (byte) 0x77,
            (byte) 0x61, (byte) 0x72, (byte) 0x65, (byte) 0x2e, (byte) 0x63,
            (byte) 0x6f, (byte) 0x6d, (byte) 0x31, (byte) 0x2b, (byte) 0x30,
            (byte) 0x29, (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86,
            (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
            (byte) 0x09, (byte) 0x01, (byte) 0x16, (byte) 0x1c, (byte) 0x73,
            (byte) 0x75, (byte) 0x70, (byte) 0x70, (byte) 0x6f, (byte) 0x72,
            (byte) 0x74, (byte) 0x40, (byte) 0x63, (byte) 0x6f, (byte) 0x6e,
            (byte) 0x63, (byte) 0x72, (byte) 0x65, (byte) 0x74, (byte) 0x65,
            (byte) 0x73, (byte) 0x6f, (byte) 0x66, (byte) 0x74, (byte) 0x77,
            (byte) 0x61, (byte) 0x72, (byte) 0x65, (byte) 0x2e, (byte) 0x63,
            (byte) 0x6f, (byte) 0x6d, (byte) 0x30, (byte) 0x20, (byte) 0x17,
            (byte) 0x0d, (byte) 0x31, (byte) 0x34, (byte) 0x30, (byte) 0x39,
            (byte) 0x31, (byte) 0x36, (byte) 0x32, (byte) 0x30, (byte) 0x33,
            (byte) 0x33, (byte) 0x33, (byte) 0x34, (byte) 0x5a, (byte) 0x18,
            (byte) 0x0f, (byte) 0x32, (byte) 0x31, (byte) 0x31, (byte) 0x34,
            (byte) 0x30, (byte) 0x38, (byte) 0x32, (byte) 0x33, (byte) 0x32,
            (byte) 0x30, (byte) 0x33, (byte) 0x33, (byte) 0x33, (byte) 0x34,
            (byte) 0x5a, (byte) 0x30, (byte) 0x81, (byte) 0xc3, (byte) 0x31,
            (byte) 0x0b, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x03,
            (byte) 0x55, (byte) 0x04, (byte) 0x06, (byte) 0x13, (byte) 0x02,
            (byte) 0x55, (byte) 0x53, (byte) 0x31, (byte) 0x12, (byte) 0x30,
            (byte) 0x10, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04,
            (byte) 0x08, (byte) 0x13, (byte) 0x09, (byte) 0x4d, (byte) 0x69,
            (byte) 0x6e, (byte) 0x6e, (byte) 0x65, (byte) 0x73, (byte) 0x6f,
            (byte) 0x74, (byte) 0x61, (byte) 0x31, (byte) 0x15, (byte) 0x30,
            (byte) 0x13, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04,
            (byte) 0x07, (byte) 0x13, (byte) 0x0c, (byte) 0x45, (byte) 0x64,
            (byte) 0x65, (byte) 0x6e, (byte) 0x20, (byte) 0x50, (byte) 0x72,
            (byte) 0x61, (byte) 0x69, (byte) 0x72, (byte) 0x69, (byte) 0x65,
            (byte) 0x31, (byte) 0x1a, (byte) 0x30, (byte) 0x18, (byte) 0x06,
            (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x0a, (byte) 0x13,
            (byte) 0x11, (byte) 0x43, (byte) 0x6f, (byte) 0x6e, (byte) 0x63,
            (byte) 0x72, (byte) 0x65, (byte) 0x74, (byte) 0x65, (byte) 0x20,
            (byte) 0x53, (byte) 0x6f, (byte) 0x66, (byte) 0x74, (byte) 0x77,
            (byte) 0x61, (byte) 0x72, (byte) 0x65, (byte) 0x31, (byte) 0x1a,
            (byte) 0x30, (byte) 0x18, (byte) 0x06, (byte) 0x03, (byte) 0x55,
            (byte) 0x04, (byte) 0x0b, (byte) 0x13, (byte) 0x11, (byte) 0x43,
            (byte) 0x6f, (byte) 0x6e, (byte) 0x63, (byte) 0x72, (byte) 0x65,
            (byte) 0x74, (byte) 0x65, (byte) 0x20, (byte) 0x53, (byte) 0x6f,
            (byte) 0x66, (byte) 0x74, (byte) 0x77, (byte) 0x61, (byte) 0x72,
            (byte) 0x65, (byte) 0x31, (byte) 0x24, (byte) 0x30, (byte) 0x22,
            (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x03,
            (byte) 0x13, (byte) 0x1b, (byte) 0x73, (byte) 0x61, (byte) 0x75,
            (byte) 0x72, (byte) 0x6f, (byte) 0x6e, (byte) 0x2e, (byte) 0x63,
            (byte) 0x6f, (byte) 0x6e, (byte) 0x63, (byte) 0x72, (byte) 0x65,
            (byte) 0x74, (byte) 0x65, (byte) 0x73, (byte) 0x6f, (byte) 0x66,
            (byte) 0x74, (byte) 0x77, (byte) 0x61, (byte) 0x72, (byte) 0x65,
            (byte) 0x2e, (byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x31,
            (byte) 0x2b, (byte) 0x30, (byte) 0x29, (byte) 0x06, (byte) 0x09,
            (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7,
            (byte) 0x0d, (byte) 0x01, (byte) 0x09, (byte) 0x01, (byte) 0x16,
            (byte) 0x1c, (byte) 0x73, (byte) 0x75, (byte) 0x70, (byte) 0x70,
            (byte) 0x6f, (byte) 0x72, (byte) 0x74, (byte) 0x40, (byte) 0x63,
            (byte) 0x6f, (byte) 0x6e, (byte) 0x63, (byte) 0x72, (byte) 0x65,
            (byte) 0x74, (byte) 0x65, (byte) 0x73, (byte) 0x6f, (byte) 0x66,
            (byte) 0x74, (byte) 0x77, (byte) 0x61, (byte) 0x72, (byte) 0x65,
            (byte) 0x2e, (byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x30,
            (byte) 0x81, (byte) 0x9f, (byte) 0x30, (byte) 0x0d, (byte) 0x06,
            (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86,
            (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x01, (byte) 0x01,
            (byte) 0x05, (byte) 0x00, (byte) 0x03, (byte) 0x81, (byte) 0x8d,
            (byte) 0x00, (byte) 0x30, (byte) 0x81, (byte) 0x89, (byte) 0x02,
            (byte) 0x81, (byte) 0x81, (byte) 0x00, (byte) 0xf2, (byte) 0x45,
            (byte) 0x29, (byte) 0x4a, (byte) 0x83, (byte) 0x85, (byte) 0x1b,
            (byte) 0x52, (byte) 0x79, (byte) 0x13, (byte) 0x57, (byte) 0x0d,
            (byte) 0xe8, (byte) 0x34, (byte) 0x36, (byte) 0x24, (byte) 0x37,
            (byte) 0xff, (byte) 0x9b, (byte) 0xd9, (byte) 0x86, (byte) 0x39,
            (byte) 0x4a, (byte) 0xea, (byte) 0x6c, (byte) 0x0e, (byte) 0x73,
            (byte) 0xc2, (byte) 0xfd, (byte) 0xc5, (byte) 0x8f, (byte) 0x8d,
            (byte) 0x30, (byte) 0x88, (byte) 0x83, (byte) 0x67, (byte) 0x85,
            (byte) 0x4d, (byte) 0x08, (byte) 0xc7, (byte) 0xdf, (byte) 0x90,
            (byte) 0x0b, (byte) 0x43, (byte) 0x58, (byte) 0xaa, (byte) 0x68,
            (byte) 0xd6, (byte) 0xc2, (byte) 0x9b, (byte) 0x67, (byte) 0x60,
            (byte) 0x13, (byte) 0x8e, (byte) 0x13, (byte) 0x6f, (byte) 0x8c,
            (byte) 0x46, (byte) 0x0a, (byte) 0xe5, (byte) 0x95, (byte) 0xa6,
            (byte) 0xaf, (byte) 0xe5, (byte) 0xe6, (byte) 0x6f, (byte) 0x87,
            (byte) 0xc9, (byte) 0x72, (byte) 0x21, (byte) 0x44, (byte) 0x01,
            (byte) 0x4e, (byte) 0x69, (byte) 0x97, (byte) 0xa7, (byte) 0x2a,
            (byte) 0xf3, (byte) 0x9a, (byte) 0xca, (byte) 0xd7, (byte) 0x73,
            (byte) 0xd3, (byte) 0x7f, (byte) 0x05, (byte) 0xb6, (byte) 0xa0,
            (byte) 0x04, (byte) 0xee, (byte) 0x3a, (byte) 0xae, (byte) 0xbf,
            (byte) 0xb5, (byte) 0xc9, (byte) 0x43, (byte) 0xf1, (byte) 0xc1,
            (byte) 0xc9, (byte) 0x78, (byte) 0xf1, (byte) 0xdc, (byte) 0x6e,
            (byte) 0x2e, (byte) 0x3b, (byte) 0x9f, (byte) 0x2b, (byte) 0x06,
            (byte) 0x57, (byte) 0x1a, (byte) 0x76, (byte) 0x96, (byte) 0xc4,
            (byte) 0x22, (byte) 0x2b, (byte) 0xe4, (byte) 0x2e, (byte) 0x4c,
            (byte) 0xc3, (byte) 0xf0, (byte) 0x65, (byte) 0x55, (byte) 0x95,
            (byte) 0xb0, (byte) 0x06, (byte) 0x09, (byte) 0x2d, (byte) 0x12,
            (byte) 0xb5, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x00,
            (byte) 0x01, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09,
            (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7,
            (byte) 0x0d, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0x05,
            (byte) 0x00, (byte) 0x03, (byte) 0x81, (byte) 0x81, (byte) 0x00,
            (byte) 0x6a, (byte) 0x73, (byte) 0x6f, (byte) 0x3c, (byte) 0xe6,
            (byte) 0x4e, (byte) 0xbf, (byte) 0x60, (byte) 0xce, (byte) 0x0a,
            (byte) 0xcf, (byte) 0x07, (byte) 0x2b, (byte) 0x71, (byte) 0x7f,
            (byte) 0xe4, (byte) 0x2b, (byte) 0x16, (byte) 0x0b, (byte) 0xd7,
            (byte) 0x32, (byte) 0xbd, (byte) 0x2f, (byte) 0xe1, (byte) 0x0c,
            (byte) 0x0b, (byte) 0x34, (byte) 0x76, (byte) 0x96, (byte) 0xd1,
            (byte) 0x6d, (byte) 0xf7, (byte) 0xa9, (byte) 0x18, (byte) 0x39,
            (byte) 0xd5, (byte) 0xa8, (byte) 0x26, (byte) 0xda, (byte) 0xa5,
            (byte) 0x31, (byte) 0x82, (byte) 0x8b, (byte) 0x4b, (byte) 0x47,
            (byte) 0xde, (byte) 0xdd, (byte) 0x8c, (byte) 0x7d, (byte) 0xe7,
            (byte) 0x5f, (byte) 0x29, (byte) 0x65, (byte) 0x37, (byte) 0xce,
            (byte) 0x80, (byte) 0x64, (byte) 0xfd, (byte) 0x8d, (byte) 0xb4,
            (byte) 0xdb, (byte) 0xf5, (byte) 0xbf, (byte) 0x05, (byte) 0x5d,
            (byte) 0x72, (byte) 0x52, (byte) 0x93, (byte) 0xba, (byte) 0xc0,
            (byte) 0x0e, (byte) 0xc9, (byte) 0xaf, (byte) 0x24, (byte) 0x2d,
            (byte) 0x61, (byte) 0x1a, (byte) 0xa6, (byte) 0x16, (byte) 0x29,
            (byte) 0x0b, (byte) 0xdb, (byte) 0xc0, (byte) 0x27, (byte) 0xee,
            (byte) 0xd6, (byte) 0xc4, (byte) 0x3d, (byte) 0x22, (byte) 0x30,
            (byte) 0xed, (byte) 0x14, (byte) 0x86, (byte) 0x86, (byte) 0x3c,
            (byte) 0x36, (byte) 0xc9, (byte) 0xeb, (byte) 0x3f, (byte) 0x25,
            (byte) 0x85, (byte) 0x8d, (byte) 0x0a, (byte) 0x33, (byte) 0x1e,
            (byte) 0x93, (byte) 0x23, (byte) 0x03, (byte) 0x10, (byte) 0xda,
            (byte) 0x8b, (byte) 0x7c, (byte) 0x41, (byte) 0x2a, (byte) 0x3d,
            (byte) 0xdf, (byte) 0x97, (byte) 0x40, (byte) 0x29, (byte) 0x65,
            (byte) 0x98, (byte) 0xea, (byte) 0x56, (byte) 0x49, (byte) 0x74,
            (byte) 0x8d, (byte) 0xf9, (byte) 0x8f,};

    /**
     * Pairs one host rule with the socket factory to use for it.
     */
    private static class OverrideDelegate {
        SSLSocketFactory socketFactory;
        String host;
        boolean subdomainsAllowed;

        @SuppressLint("DefaultLocale")
        public boolean useForHost(String host) {
            if (subdomainsAllowed) {
                // The rule host is stored lowercased, so lowercasing the incoming name makes the
                // suffix test case-insensitive; rule "b.example" matches "A.B.EXAMPLE".
                return host.toLowerCase().endsWith(this.host);
            } else {
                // Exact, case-insensitive match; with the flag off "a.b.example" does not match
                // rule "b.example".
                return this.host.equalsIgnoreCase(host);
            }
        }

        public SSLSocketFactory getSocketFactory() {
            return socketFactory;
        }

        public OverrideDelegate(SSLSocketFactory socketFactory, String host, boolean subdomainsAllowed) {
            this.socketFactory = socketFactory;
            // Lowercased once here with the default locale, which is why the lint warning is
            // suppressed on useForHost.
            this.host = host.toLowerCase();
            this.subdomainsAllowed = subdomainsAllowed;
        }
    }

    /**
     * SSLSocketFactory that picks a per-host delegate for each new socket and falls back to the
     * factory it was built with.
     */
    private static class MultiHostDelegateSocketFactory extends SSLSocketFactory {
        SSLSocketFactory defaultDelegate;
        /**
         * Checked in insertion order and the first match wins, so a broader subdomain rule added
         * earlier hides a narrower one added later.
         */
        List<OverrideDelegate> overrideDelegates;

        public MultiHostDelegateSocketFactory(SSLSocketFactory defaultDelegate) {
            super();
            this.defaultDelegate = defaultDelegate;
            this.overrideDelegates = new ArrayList<>();
        }

        public void addOverride(OverrideDelegate delegate) {
            this.overrideDelegates.add(delegate);
        }

        /**
         * Builds a TLS factory that trusts only the given certificate and registers it for the
         * host; any failure is logged and no override is added, so that host keeps the default
         * factory.
         */
        public void addOverrideFromCertificate(byte[] certificateBytes, String host, boolean subdomains) {
            CertificateFactory cf = null;
            try {
                cf = CertificateFactory.getInstance("X.509");
                InputStream cfin = new ByteArrayInputStream(certificateBytes);
                Certificate ca = cf.generateCertificate(cfin);

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null input creates an empty store, which must be done before an
                // entry can be set.
                keyStore.load(null, null);
                // The alias is arbitrary but is the store's only entry, so it is the sole trust
                // anchor.
                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The resulting trust managers accept only server chains that verify against that
                // single entry.
                tmf.init(keyStore);

                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; null randomness uses
                // the provider's default source.
                context.init(null, tmf.getTrustManagers(), null);


                this.addOverride(new OverrideDelegate(context.getSocketFactory(), host, subdomains));
            } catch (Exception e) {
                Log.e("CSWWWConnection", "Error initializing SSL Socket Factory for CS Connections (host=" + host + ")", e);
            }
        }

        /**
         * Linear scan over the overrides; for an empty list or no match the wrapped default is
         * returned.
         */
        private SSLSocketFactory getFactoryForHost(String host) {
            for (int i = 0, count = overrideDelegates.size(); i < count; i++) {
                if (overrideDelegates.get(i).useForHost(host)) {
                    return overrideDelegates.get(i).getSocketFactory();
                }
            }
            return this.defaultDelegate;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already-connected socket, such as a proxy tunnel; the host name
            // still selects the delegate.
            return getFactoryForHost(host).createSocket(s, host, port, autoClose);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suite queries always come from the default delegate, even for hosts served by
            // an override.
            return this.defaultDelegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.defaultDelegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return getFactoryForHost(host).createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // An InetAddress carries no name to match rules against, so these calls always use the
            // default delegate.
            return this.defaultDelegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return getFactoryForHost(host).createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            // Same as the address-only variant above: no host name, so no override applies.
            return this.defaultDelegate.createSocket(address, port, localAddress, localPort);
        }


    }

    /**
     * HostnameVerifier that accepts listed hosts directly and passes every other name to the
     * verifier it wraps.
     */
    private static class MultiHostDelegateHostnameVerifier implements HostnameVerifier {
        /**
         * Exact names, matched after lowercasing.
         */
        Set<String> preverifiedHosts = new HashSet<>();
        /**
         * Suffixes; any host ending in one of these is accepted.
         */
        Set<String> preverifiedSuperdomainHosts = new HashSet<>();
        HostnameVerifier wrapped;

        public MultiHostDelegateHostnameVerifier(HostnameVerifier wrapped) {
            this.wrapped = wrapped;
        }

        /**
         * Entries are lowercased on insert so verify can compare against a lowercased name.
         */
        public void addHost(String host, boolean subdomainsAllowed) {
            if (subdomainsAllowed) {
                preverifiedSuperdomainHosts.add(host.toLowerCase());
            } else {
                preverifiedHosts.add(host.toLowerCase());
            }
        }

        @Override
        public boolean verify(String host, SSLSession session) {
            // Lowercasing here matches the stored entries; the wrapped verifier also receives this
            // lowercased name.
            host = host.toLowerCase();
            if (this.preverifiedHosts.contains(host)) {
                return true;
            }
            // Suffix test, as in OverrideDelegate, so "a.b.example" passes for the entry
            // "b.example".
            for (String suffix : preverifiedSuperdomainHosts) {
                if (host.endsWith(suffix)) {
                    return true;
                }
            }
            // Only names that match neither set reach the wrapped verifier.
            return this.wrapped.verify(host, session);
        }

    }

    /**
     * Guarded by the class lock through the synchronized initialize.
     */
    private static boolean initialized = false;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Set before the work, so an attempt that throws part-way is not repeated by a later call.
        initialized = true;

        MultiHostDelegateSocketFactory newFactory = new MultiHostDelegateSocketFactory(
                HttpsURLConnection.getDefaultSSLSocketFactory());
        // Exact host only; if the certificate fails to load, no override exists and this host is
        // served by the default factory.
        newFactory.addOverrideFromCertificate(SAURON_WELRONIX_COM_CER, "secure-api.example", false);

        MultiHostDelegateHostnameVerifier newVerifier = new MultiHostDelegateHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        // Registered with the same host and subdomain flag as the socket factory rule above, so
        // both layers cover the same names.
        newVerifier.addHost("secure-api.example", false);

        // HttpsURLConnection instances take these defaults when they are created, so connections
        // opened before this point keep the old factory and verifier.
        HttpsURLConnection.setDefaultSSLSocketFactory(newFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(newVerifier);
    }
}
