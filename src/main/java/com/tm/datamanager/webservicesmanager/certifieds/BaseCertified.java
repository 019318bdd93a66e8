/*
 * Replaces the process-wide defaults of HttpsURLConnection: any later connection that uses them
 * accepts every host name and every server certificate chain. These settings persist after
 * allowAllSSL returns and apply to every later HttpsURLConnection that keeps the defaults.
 */
package com.tm.datamanager.webservicesmanager.certifieds;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BaseCertified {

    public void allowAllSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });

        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty issuer list is returned because checkServerTrusted never rejects a
                // chain anyway.
                return new X509Certificate[0];
            }
        }};

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the context use the platform
            // defaults for both.
            sslContext.init(null, trustManagers, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // If context setup fails, the host name verifier set above stays in place but the
            // socket factory default is left unchanged.
            e.printStackTrace();
        }
    }
}
