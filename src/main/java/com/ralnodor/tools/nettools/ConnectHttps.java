/*
 * Swaps the connection's TLS trust for one certificate read from sslFilePath. The store, trust
 * managers and SSL context are built anew on every open, so on every retry attempt. With an empty
 * path the platform's default trust applies.
 */
package com.ralnodor.tools.nettools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Mode "https": as "http", trusting only the X.509 certificate in sslFilePath when one is given.
 */
class ConnectHttps extends ConnectHttp {

    @Override
    HttpURLConnection open(String url) throws IOException, GeneralSecurityException {
        // The cast requires an https URL.
        HttpsURLConnection connection = (HttpsURLConnection) super.open(url);
        if (!request.sslFilePath.isEmpty()) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, so the single entry below is the only
            // trust anchor and system CAs are not included.
            keyStore.load(null, null);
            try (InputStream in = new FileInputStream(request.sslFilePath)) {
                keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return connection;
    }
}
