/*
 * Adds an RFC 3161 timestamp to each signer of a CMS signature. For every signer, the signature
 * value is hashed with SHA-256 and a request with a random nonce is POSTed to the TSA. The
 * response is checked against that request, and the token is appended to the signer's unsigned
 * attributes as signatureTimeStampToken. The signed data is then rebuilt with the new signer set;
 * signed attributes and signature values are not changed.
 */
package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Adds an RFC 3161 signature timestamp to every signer of a CMS signature, asking the TSA over
 * HTTP with Basic authentication when a user name is given.
 */
public class BTValidationTimeStampCredentials {
	/**
	 * Used as both the connect timeout and the read timeout, 15 seconds each.
	 */
	private static final int TIMEOUT_MS = 15000;

	private final String tsaUrl;
	private final String username;
	private final String password;

	public BTValidationTimeStampCredentials(String tsaUrl, String username, String password) {
		this.tsaUrl = tsaUrl;
		this.username = username;
		this.password = password;
	}

	public CMSSignedData addSignedTimeStamp(CMSSignedData signedData) throws IOException, TSPException {
		List<SignerInformation> signers = new ArrayList<>();
		// There is one TSA round trip per signer. A failure for any signer ends the whole call
		// with an exception, so no partly timestamped result is returned.
		for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
			signers.add(signTimeStamp(signer));
		}
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
	}

	private SignerInformation signTimeStamp(SignerInformation signer) throws IOException, TSPException {
		// The timestamp covers the signature value rather than the document, which is what a
		// signature timestamp token binds to.
		TimeStampToken token = getTimeStampToken(signer.getSignature());
		AttributeTable unsigned = signer.getUnsignedAttributes();
		// Existing unsigned attributes, an earlier timestamp among them, are kept, and the new
		// token is added after them.
		ASN1EncodableVector vector = unsigned == null ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
		vector.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(ASN1Primitive.fromByteArray(token.getEncoded()))));
		return SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(vector));
	}

	/** Asks the TSA for a token over the SHA-256 digest of the given data. */
	TimeStampToken getTimeStampToken(byte[] data) throws IOException, TSPException {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// certReq asks the TSA to include its own certificate in the token.
		generator.setCertReq(true);
		// The TSA echoes the nonce. response.validate below compares the nonce, the digest and the
		// certificate request with the request sent, so an answer meant for another request is
		// rejected.
		BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong());
		TimeStampRequest request = generator.generate(NISTObjectIdentifiers.id_sha256, digest, nonce);

		TimeStampResponse response = new TimeStampResponse(post(request.getEncoded()));
		try {
			response.validate(request);
		} catch (TSPException e) {
			throw new IOException("TSA " + tsaUrl + " answered with an invalid response: " + e.getMessage(), e);
		}
		TimeStampToken token = response.getTimeStampToken();
		// A rejected request can pass validate without carrying a token, so this case is caught
		// here and reported with the TSA's status code and text.
		if (token == null) {
			throw new IOException("TSA " + tsaUrl + " returned no timestamp token (status " + response.getStatus()
					+ ": " + response.getStatusString() + ")");
		}
		Debug.println("Timestamp from " + tsaUrl + ": " + token.getTimeStampInfo().getGenTime());
		return token;
	}

	private byte[] post(byte[] request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(tsaUrl).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		if (username != null && !username.isEmpty()) {
			// A missing password is sent as empty, giving "user:". The credentials are encoded as
			// UTF-8 before Base64.
			String credentials = username + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		// Any status other than 200 is treated as an error, redirects included, because its body
		// would not be a timestamp response.
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("TSA " + tsaUrl + " refused the request: HTTP " + status + " "
					+ connection.getResponseMessage());
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toByteArray();
		}
	}
}
