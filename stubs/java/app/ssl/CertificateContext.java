// Stand-in for MemorizingTrustManager's trust manager (de.duenndns.ssl.MemorizingTrustManager),
// under the name app/ssl calls it by. A certificate chain is trusted when the default trust store
// trusts it or its server certificate is in the keystore of accepted ones; otherwise the user is
// asked through CertificateDecisionTask and MemorizingActivity, and "always" adds the certificate
// to that keystore (a file in the app's private storage).
package app.ssl;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateContext implements X509TrustManager {
    public static final Logger logger = Logger.getLogger(CertificateContext.class.getName());
    public static final int DECISION_ABORT = 0, DECISION_ONCE = 1, DECISION_ALWAYS = 2;
    private static final char[] KEYSTORE_PASSWORD = "MTM".toCharArray();
    private static final SparseArray<int[]> decisions = new SparseArray<>();
    private static int lastDecisionId;

    public final Context context;
    public final NotificationManager notificationManager;
    private final X509TrustManager defaultTrustManager;
    private final File keyStoreFile;
    private final KeyStore accepted;

    public CertificateContext(Context context) throws Exception {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers())
            if (manager instanceof X509TrustManager)
                found = (X509TrustManager) manager;
        defaultTrustManager = found;
        keyStoreFile = new File(context.getDir("KeyStore", Context.MODE_PRIVATE), "KeyStore.bks");
        accepted = KeyStore.getInstance(KeyStore.getDefaultType());
        if (keyStoreFile.exists()) {
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                accepted.load(in, KEYSTORE_PASSWORD);
            }
        } else {
            accepted.load(null, KEYSTORE_PASSWORD);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client chains go only to the platform's default trust manager in this stub;
        // MemorizingTrustManager runs them through the same memorizing check as server chains,
        // including its keystore and the user prompt.
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException e) {
            logger.log(Level.FINE, "not trusted by the default trust store", e);
        }
        try {
            // Only the server certificate itself is matched against the accepted keystore here;
            // MemorizingTrustManager also validates the chain with a trust manager built on that
            // keystore, so a chain issued by an accepted certificate passes there.
            if (accepted.getCertificateAlias(chain[0]) != null)
                return;
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        int choice = interact(chain[0].toString());
        if (choice == DECISION_ALWAYS) {
            try {
                accepted.setCertificateEntry(chain[0].getSubjectDN().toString(), chain[0]);
                try (OutputStream out = new FileOutputStream(keyStoreFile)) {
                    accepted.store(out, KEYSTORE_PASSWORD);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "storing the accepted certificate", e);
            }
        } else if (choice != DECISION_ONCE) {
            throw new CertificateException("Certificate not accepted");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    /** Asks the user and waits for the answer; call it off the main thread. */
    private int interact(String certMessage) {
        int[] decision = {-1};
        int decisionId;
        synchronized (decisions) {
            decisionId = ++lastDecisionId;
            decisions.put(decisionId, decision);
        }
        new Handler(Looper.getMainLooper()).post(new CertificateDecisionTask(this, decisionId, certMessage, android.R.string.dialog_alert_title));
        synchronized (decision) {
            while (decision[0] < 0) {
                try {
                    decision.wait();
                } catch (InterruptedException e) {
                    decision[0] = DECISION_ABORT;
                }
            }
        }
        return decision[0];
    }

    /** MemorizingActivity's answer to one decision. */
    public static void interactResult(int decisionId, int choice) {
        int[] decision;
        synchronized (decisions) {
            decision = decisions.get(decisionId);
            decisions.remove(decisionId);
        }
        if (decision != null) {
            synchronized (decision) {
                decision[0] = choice;
                decision.notifyAll();
            }
        }
    }
}
