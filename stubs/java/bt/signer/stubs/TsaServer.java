/*
 * STAND-IN: a local time-stamp authority and CRL server. Not part of the signer. Answers RFC 3161
 * requests (POST /tsa) with BouncyCastle's TSP classes, signed by the TSA of the TestPki folder,
 * refuses a wrong HTTP Basic login when started with one, and serves the test CA's CRL at /ca.crl.
 * Listens on 127.0.0.1 only.
 *
 *   java -cp target/btsigner.jar:target/test-classes bt.signer.stubs.TsaServer <pki-dir> <port> [user pass]
 */
package bt.signer.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TsaServer implements AutoCloseable {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final HttpServer server;
	private final TimeStampResponseGenerator responses;
	private final byte[] crl;
	private final String expectedAuthorization;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	private TsaServer(File pkiDir, int port, String user, String password) throws Exception {
		KeyStore tsaStore = TestPki.load(new File(pkiDir, TestPki.TSA + ".p12"));
		PrivateKey tsaKey = (PrivateKey) tsaStore.getKey(TestPki.TSA, TestPki.PASSWORD);
		X509Certificate tsaCert = (X509Certificate) tsaStore.getCertificate(TestPki.TSA);
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		tokens.addCertificates(new JcaCertStore(List.of(tsaStore.getCertificateChain(TestPki.TSA))));
		responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

		KeyStore caStore = TestPki.load(new File(pkiDir, TestPki.CA + ".p12"));
		X509Certificate caCert = (X509Certificate) caStore.getCertificate(TestPki.CA);
		Date now = new Date();
		X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(
				X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), new Date(now.getTime() - DAY));
		crlBuilder.setNextUpdate(new Date(now.getTime() + 7 * DAY));
		crl = crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build((PrivateKey) caStore.getKey(TestPki.CA, TestPki.PASSWORD))).getEncoded();

		expectedAuthorization = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/tsa", this::timestamp);
		server.createContext("/ca.crl", exchange -> send(exchange, 200, "application/pkix-crl", crl));
		server.start();
	}

	/** Starts the server; port 0 picks a free one. user null accepts any request. */
	public static TsaServer start(File pkiDir, int port, String user, String password) throws Exception {
		return new TsaServer(pkiDir, port, user, password);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String tsaUrl() {
		return "http://127.0.0.1:" + getPort() + "/tsa";
	}

	private void timestamp(HttpExchange exchange) throws IOException {
		if (expectedAuthorization != null
				&& !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsa\"");
			send(exchange, 401, "text/plain", "wrong login".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
			byte[] response = responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date())
					.getEncoded();
			send(exchange, 200, "application/timestamp-reply", response);
		} catch (Exception e) {
			send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		TsaServer server = start(new File(args[0]), Integer.parseInt(args[1]), args.length > 3 ? args[2] : null,
				args.length > 3 ? args[3] : null);
		System.err.println("TSA at " + server.tsaUrl() + ", CRL at http://127.0.0.1:" + server.getPort() + "/ca.crl");
	}
}
