/*
 * Builds a trust manager that asks its delegates in turn and accepts a chain as soon as one of
 * them does. The JVM's default trust store comes first, then either the Windows-ROOT store through
 * SunMSCAPI or the macOS KeychainStore. configureCustomTrustStore installs it as the default
 * SSLContext and as HttpsURLConnection's default socket factory. It therefore applies to later TLS
 * connections of the process that use those defaults.
 */
package bt.signer;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain when the JVM's default trust store or the operating system's root store
 * accepts it, and installs that as the process default for TLS connections.
 */
public final class CustomTrustManager implements X509TrustManager {
	private final List<X509TrustManager> delegates;

	private CustomTrustManager(List<X509TrustManager> delegates) {
		this.delegates = delegates;
	}

	public static void configureCustomTrustStore() throws Exception {
		List<X509TrustManager> delegates = new ArrayList<>();
		// A null key store makes the factory use the JVM's default trust store.
		delegates.add(trustManagerFor(null));
		String os = System.getProperty("os.name", "").toLowerCase();
		KeyStore systemRoots = null;
		// The operating system store is optional. If it cannot be obtained or loaded, only the JVM
		// store is used and the failure is logged.
		try {
			if (os.contains("mac")) {
				systemRoots = KeyStore.getInstance("KeychainStore");
			} else {
				systemRoots = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
			}
			systemRoots.load(null, null);
			delegates.add(trustManagerFor(systemRoots));
			Debug.println("CustomTrustManager: system root store " + systemRoots.getType() + " with "
					+ systemRoots.size() + " entries added");
		} catch (Exception e) {
			Debug.println("CustomTrustManager: system root store skipped: " + e.getMessage());
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers and a null random source mean that no client key is offered and the
		// default SecureRandom is used.
		context.init(null, new TrustManager[] { new CustomTrustManager(delegates) }, null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	private static X509TrustManager trustManagerFor(KeyStore keyStore) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	private interface Check {
		void run(X509TrustManager delegate) throws CertificateException;
	}

	/** Accepted when any delegate accepts; otherwise the last refusal is thrown. */
	private void anyAccepts(Check check) throws CertificateException {
		// The delegates list always holds the JVM trust manager, so whenever no delegate accepts,
		// last is set before it is thrown.
		CertificateException last = null;
		for (X509TrustManager delegate : delegates) {
			try {
				check.run(delegate);
				return;
			} catch (CertificateException e) {
				last = e;
			}
		}
		throw last;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		anyAccepts(delegate -> delegate.checkClientTrusted(chain, authType));
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		anyAccepts(delegate -> delegate.checkServerTrusted(chain, authType));
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> issuers = new ArrayList<>();
		for (X509TrustManager delegate : delegates) {
			// The accepted issuers of all delegates are concatenated, so a certificate found in
			// both stores appears twice.
			issuers.addAll(List.of(delegate.getAcceptedIssuers()));
		}
		return issuers.toArray(new X509Certificate[0]);
	}
}
