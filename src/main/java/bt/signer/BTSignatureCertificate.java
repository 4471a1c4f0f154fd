package bt.signer;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A signing certificate with its private key and chain, as the keystore code finds it. The key is
 * null on the CryptoTokenKit path, where the token signs through {@link MacCtkBridge.CtkIdentity}.
 */
public class BTSignatureCertificate {
	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	private final X509Certificate[] certificateChain;
	/**
	 * These are set after construction and stay null until their setter is called.
	 */
	private String providerName;
	private String keyAlias;
	private MacCtkBridge.CtkIdentity macCtkIdentity;

	/**
	 * The chain array is stored as given and getCertificateChain returns that same array.
	 */
	public BTSignatureCertificate(X509Certificate certificate, PrivateKey privateKey, X509Certificate[] chain) {
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.certificateChain = chain;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public MacCtkBridge.CtkIdentity getMacCtkIdentity() {
		return macCtkIdentity;
	}

	public void setMacCtkIdentity(MacCtkBridge.CtkIdentity macCtkIdentity) {
		this.macCtkIdentity = macCtkIdentity;
	}
}
