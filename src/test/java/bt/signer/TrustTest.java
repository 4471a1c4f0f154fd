/*
 * Starts two HTTPS servers on the loopback address and checks how a client connection treats each
 * one after CustomTrustManager.configureCustomTrustStore has run. The first server's certificate
 * is issued by the test CA, which is read from ca.p12. The second server's certificate is
 * self-signed. A request to the first must return 200, and a request to the second must fail in
 * the TLS handshake. The trust setup runs before either request, so both connections are opened
 * after it.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import bt.signer.stubs.TestPki;

/** The TSA trust store: the JVM's roots together with the system root store (Windows-ROOT). */
class TrustTest {

	/** An HTTPS server on 127.0.0.1 whose certificate is issued by issuer (self-signed when null). */
	private static HttpsServer server(X509Certificate issuer, PrivateKey issuerKey) throws Exception {
		KeyPair key = TestPki.newKeyPair();
		X509Certificate cert = TestPki.issue(new X500Name("CN=127.0.0.1"), key.getPublic(), issuer,
				issuerKey == null ? key.getPrivate() : issuerKey, Extension.create(Extension.subjectAlternativeName,
						false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1"))));
		// load(null, null) creates an empty in-memory store. Its chain holds only the leaf, so the
		// server sends no issuer certificate and the client must hold the CA itself.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("server", key.getPrivate(), TestPki.PASSWORD, new X509Certificate[] { cert });
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, TestPki.PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which get reads back through getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			// A length of -1 means an empty body, so the status code alone is the answer.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static int get(HttpsServer server) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(
				"https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
		try {
			// getResponseCode opens the connection and performs the handshake, so a refused
			// certificate surfaces here as SSLHandshakeException.
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	void acceptsAChainOfTheSystemRootStoreAndRefusesAnUnknownOne() throws Exception {
		TestFiles.windowsStore();
		KeyStore ca = TestPki.load(new File(TestFiles.pki(), TestPki.CA + ".p12"));
		HttpsServer known = server((X509Certificate) ca.getCertificate(TestPki.CA),
				(PrivateKey) ca.getKey(TestPki.CA, TestPki.PASSWORD));
		HttpsServer unknown = server(null, null);
		try {
			CustomTrustManager.configureCustomTrustStore();
			assertEquals(200, get(known));
			assertThrows(SSLHandshakeException.class, () -> get(unknown));
		} finally {
			// Both servers are stopped in finally, so their ports are freed even when an assertion
			// fails.
			known.stop(0);
			unknown.stop(0);
		}
	}
}
