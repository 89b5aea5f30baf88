/*
 * Builds TLS settings that trust the CA certificates bundled in the raw resource R.raw.ctrl. Both
 * public methods go through createTrustManagerFactory, which reads that resource again on each
 * call, so the socket factory and trust manager come from separate loads. Any failure is printed,
 * posted to the EventBus as an ErrorEvent and turned into a null return, so callers must handle
 * null.
 */
package com.veldetia.smpl.net;

import android.content.Context;
import android.content.res.Resources;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.ErrorEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides helper methods for {@linkplain SSLSocketFactory} instantiation
 */

final class SslConfigurer {

    /**
     *
     * @param context   Application context
     * @return      New SSLSocketFactory based on pre-defined trust manager
     */
    static SSLSocketFactory createSslSocketFactory(Context context) {
        // Stays null when the trust manager factory could not be built or when the SSL context
        // fails to initialise.
        SSLSocketFactory sslSocketFactory = null;
        try {
            TrustManagerFactory trustManagerFactory = createTrustManagerFactory(context);
            if (trustManagerFactory != null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; the null random source
                // leaves the platform default in place.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                sslSocketFactory = sslContext.getSocketFactory();
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ErrorEvent(Thread.currentThread().getName(), e));
        }
        return sslSocketFactory;
    }

    /**
     *
     * @param context   Application context
     * @return  Custom X.509 trust manager loaded from raw resources
     */
    static X509TrustManager createTrustManager(Context context) {
        // Stays null on failure or when the factory's output is not a single X509 trust manager.
        X509TrustManager trustManager = null;
        try {
            TrustManagerFactory trustManagerFactory = createTrustManagerFactory(context);
            if (trustManagerFactory != null) {
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Accepted only when the factory yields exactly one manager and it is an
                // X509TrustManager; any other shape returns null.
                if (trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) trustManagers[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ErrorEvent(Thread.currentThread().getName(), e));
        }
        return trustManager;
    }

    /**
     * Loads the CA certificates bundled in the application resources into a trust manager factory.
     *
     * @return  Pre-configured trust manager factory containing custom CA certs, or null on failure
     */
    private static TrustManagerFactory createTrustManagerFactory(Context context) {
        // Resources are taken from the application context, whatever context was passed.
        Resources resources = context.getApplicationContext().getResources();
        TrustManagerFactory trustManagerFactory = null;
        try {
            // Load certificates from the raw resources.
            InputStream caInput = resources.openRawResource(R.raw.ctrl);
            InputStream caStream = new BufferedInputStream(caInput);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null stream and password creates an empty key store to hold the bundled
            // certificates.
            keyStore.load(null, null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Reads every certificate in the stream. Example: two certificates get the aliases ca1
            // and ca2, since the counter is incremented before use.
            Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(caStream);
            int i = 0;
            for (Certificate cert : certificates) {
                String certificateAlias = "ca" + (++i);
                keyStore.setCertificateEntry(certificateAlias, cert);
            }

            caStream.close();

            // Initialised with the key store, so the bundled certificates become the trust
            // anchors.
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new ErrorEvent(Thread.currentThread().getName(), e));
            // Ensures a partly built factory is never returned after an exception.
            trustManagerFactory = null;
        }
        return trustManagerFactory;
    }
}
