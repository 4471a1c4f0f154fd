package bt.signer;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.pdfbox.util.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

/**
 * Finds signing certificates (with their private keys) by SHA-1 thumbprint across the
 * available keystores and converts certificates to JSON.
 */
public class BTCertificateManager {
	private static boolean skipValidation = true;

	private static void log(String message) {
		Debug.println(message);
	}

	/**
	 * Converts an X509Certificate object to a JSON object containing its subject, issuer, thumbprint, and validity period.
	 *
	 * @param cert The X509Certificate object to convert.
	 * @return A JSONObject representing the certificate.
	 * @throws Exception If an error occurs while processing the certificate.
	 */
	public static JSONObject certificateToJson(X509Certificate cert) throws Exception {
		JSONObject json = new JSONObject();

		json.put("subject", cert.getSubjectX500Principal().getName());
		json.put("issuer", cert.getIssuerX500Principal().getName());
		json.put("thumbprint", getThumbprintJson(cert));

		json.put("validityPeriod", cert.getNotBefore().toInstant().toString() + " to "
				+ cert.getNotAfter().toInstant().toString());

		return json;
	}

	/**
	 * Converts an X509Certificate object to a detailed JSON object containing
	 * fields like subject, issuer, validity, public key, etc.
	 *
	 * @param cert The X509Certificate object to convert.
	 * @return A JSONObject containing the certificate details.
	 * @throws Exception If an error occurs while processing the certificate.
	 */
	public static JSONObject certificateToJsonLong(X509Certificate cert) throws Exception {
		JSONObject json = new JSONObject();

		// Basic certificate information
		json.put("subject", cert.getSubjectX500Principal().getName());
		json.put("issuer", cert.getIssuerX500Principal().getName());
		json.put("serialNumber", cert.getSerialNumber().toString());

		// Validity
		JSONObject validity = new JSONObject();
		validity.put("notBefore", cert.getNotBefore().toInstant().toString());
		validity.put("notAfter", cert.getNotAfter().toInstant().toString());
		json.put("validity", validity);

		// Public key
		JSONObject publicKey = new JSONObject();
		publicKey.put("algorithm", cert.getPublicKey().getAlgorithm());
		publicKey.put("encoded", Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()));
		json.put("publicKey", publicKey);

		// Key usage
		json.put("keyUsage", cert.getKeyUsage());
		json.put("extendedKeyUsage", cert.getExtendedKeyUsage());

		// Thumbprint
		json.put("thumbprint", getThumbprintJson(cert));

		// Signature algorithm
		json.put("signatureAlgorithm", cert.getSigAlgName());
		json.put("signature", Base64.getEncoder().encodeToString(cert.getSignature()));

		return json;
	}

	// SHA-1 otisk certifikátu jako JSON
	private static JSONObject getThumbprintJson(X509Certificate cert) throws Exception {
		JSONObject thumbprint = new JSONObject();
		thumbprint.put("sha1", getSha1Hash(cert.getEncoded()));
		return thumbprint;
	}

	/**
	 * Checks whether a certificate is valid for signing.
	 * A valid certificate:
	 * - Contains a private key.
	 * - Is currently valid (not expired or not yet active).
	 * - Has Digital Signature as a key usage.
	 * - Has a signing-related Extended Key Usage (EKU).
	 *
	 * @param cert The X509Certificate to check.
	 * @return True if the certificate is valid for signing, false otherwise.
	 */
	private static boolean isCertificateValidForSigning(X509Certificate cert) {
		// While skipValidation is true this returns true at once, so every certificate passes and
		// the checks below are never reached.
		if (skipValidation)
			return true;

		// Fixed to true here, so the key check never rejects a certificate; actual key access is
		// only tested during retrieval.
		boolean hasPrivateKey = true;
		if (hasPrivateKey && isCurrentlyValid(cert) && hasDigitalSignatureUsage(cert)
				&& hasSigningRelatedEKU(cert)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if the certificate has Digital Signature key usage.
	 *
	 * @param cert The X509Certificate to validate.
	 * @return True if Digital Signature usage is present, false otherwise.
	 */
	private static boolean hasDigitalSignatureUsage(X509Certificate cert) {
		boolean[] keyUsage = cert.getKeyUsage();
		// Key usage bit 0 is digitalSignature; a missing extension (null) or an empty array counts
		// as not allowed.
		return keyUsage != null && keyUsage.length > 0 && keyUsage[0]; // Digital Signature is index 0
	}

	/**
	 * Checks if the certificate has a signing-related Extended Key Usage (EKU).
	 * 
	 * OIDs checked:
	 * - 1.3.6.1.5.5.7.3.3 (codeSigning)
	 * - 1.3.6.1.5.5.7.3.4 (emailProtection)
	 * - 1.3.6.1.4.1.311.10.3.12 (documentSigning)
	 *
	 * @param cert The X509Certificate to validate.
	 * @return True if the certificate has a valid signing-related EKU, false otherwise.
	 */
	private static boolean hasSigningRelatedEKU(X509Certificate cert) {
		try {
			List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
			// Only one of the three listed OIDs is needed; a certificate with no EKU extension
			// yields null and is rejected.
			return extendedKeyUsage != null
					&& (extendedKeyUsage.contains("1.3.6.1.5.5.7.3.3") || // codeSigning
							extendedKeyUsage.contains("1.3.6.1.5.5.7.3.4") || // emailProtection
							extendedKeyUsage.contains("1.3.6.1.4.1.311.10.3.12") // documentSigning
					);
		} catch (Exception e) {
			// Parsing errors when reading the extension are treated as "no signing EKU" rather
			// than propagated.
			return false; // If EKU is not available, assume it's invalid
		}
	}

	/**
	 * Checks whether the certificate is currently valid (not expired or before activation date).
	 *
	 * @param cert The X509Certificate to validate.
	 * @return True if the certificate is valid, false otherwise.
	 */
	private static boolean isCurrentlyValid(X509Certificate cert) {
		try {
			// Throws on expired or not-yet-valid certificates, which maps to false below.
			cert.checkValidity(); // Checks both "notBefore" and "notAfter"
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static long getExpirationDate(X509Certificate cert) {
		return cert.getNotAfter().getTime(); // Returns the expiration date in milliseconds since epoch
	}

	/**
	 * Retrieves the certificate with the given SHA-1 thumbprint, trying all available keystores.
	 * An empty thumbprint opens the certificate selection UI.
	 *
	 * @return A BTSignatureCertificate containing the certificate, private key, and certificate chain.
	 * @throws Exception If no certificate with an accessible private key is found.
	 */
	public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint) throws Exception {
		// 0) MacOS – getCertificateOnTokenInternal => plný vyčet
		String osName = System.getProperty("os.name").toLowerCase();
		// On macOS the whole Windows chain below is bypassed; discovery failures are only logged
		// and the fresh-session lookup still runs.
		if (osName.contains("mac")) {
			try {
				Debug.println("[MAC] Discovery: getCertificateOnTokenInternal()...");
				MacTokenManager.getCertificateOnTokenInternal();
			} catch (Exception ex) {
				Debug.println("[MAC] Discovery failed or user canceled: " + ex.getMessage());
				// jen logujeme, nechceme spadnout
			}

			// Nové session
			Debug.println("[MAC] Fresh session: getCertificateWithFreshSession(" + thumbprint + ")...");
			// An empty thumbprint is not routed to the selection UI on this path; it goes straight
			// to MacTokenManager.
			return MacTokenManager.getCertificateWithFreshSession(thumbprint);
		}

		Debug.println("Attempting to retrieve certificate for thumbprint: " + thumbprint);

		// 1) Při prázdném thumbprintu výběr certifikátu v UI
		if (thumbprint.isEmpty()) {
			Debug.println("[DEBUG] Thumbprint is empty. Launching UI for certificate selection.");
			return BTCertificateManagerUI.selectCertificateFromUI();
		}

		// 2) SafeNet
		BTSignatureCertificate safenetCert = WindowsTokenManager.detectSafeNetCertificate(thumbprint);
		if (safenetCert != null) {
			return safenetCert;
		}

		// 3) První Windows kolo
		Debug.println("[INFO] Falling back to default providers for certificate retrieval.");
		// The first round never prompts; the PIN dialog only appears in the second round, after
		// every provider failed silently.
		BTSignatureCertificate cert = tryAllProviders(thumbprint, false);
		if (cert != null) {
			return cert;
		}

		// 4) Password kolo
		Debug.println("Private key not obtained in first round. Trying with password/PIN protection...");
		cert = tryAllProviders(thumbprint, true);
		if (cert != null) {
			return cert;
		}

		// 5) Karta není vložená: čistší hláška
		if (!isAnyCardPresent()) {
			throw new Exception(
					"Karta není vložená ve čtečce. Vložte čipovou kartu (např. eObčanku) do čtečky a zkuste podpis znovu. "
							+ "Certifikát je sice nabízen z úložiště Windows, ale jeho privátní klíč je uložen na kartě, "
							+ "takže bez karty podepsat nelze. [thumbprint: " + thumbprint + "]");
		}

		throw new Exception("Certificate not found or private key inaccessible for thumbprint: " + thumbprint);
	}

	/**
	 * The provided certificate is reused only if its SHA-1 matches the thumbprint regardless of
	 * case; otherwise, or on any error, the full lookup runs.
	 */
	public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint, BTSignatureCertificate providedCertificate) throws Exception {
		// Check if the provided certificate can be used
		if (providedCertificate != null) {
			try {
				String providedThumbprint = getSha1Hash(providedCertificate.getCertificate().getEncoded());
				// A null thumbprint causes NullPointerException here, which the catch logs before
				// falling back.
				if (thumbprint.equalsIgnoreCase(providedThumbprint)) {
					Debug.println("Using provided certificate for thumbprint: " + thumbprint);
					return providedCertificate;
				}
			} catch (Exception e) {
				Debug.println("Error validating provided certificate: " + e.getMessage());
			}
		}

		// Fallback to default logic if no certificate is provided or mismatched
		return getCertificateByThumbprint(thumbprint);
	}

	/**
	 * Providers are tried in a fixed order and the first hit wins; errors in one provider are
	 * logged and the search continues with the next.
	 */
	private static BTSignatureCertificate tryAllProviders(String thumbprint, boolean usePasswordProtection) throws Exception {
		try {
			// 1) Zkusíme SunMSCAPI (Windows-MY)
			Debug.println("Trying SunMSCAPI keystore...");
			// Both Windows rounds open the same Windows-MY store; the second one only differs in
			// how the provider is resolved.
			KeyStore sunMSCAPIKeyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			sunMSCAPIKeyStore.load(null, null);
			BTSignatureCertificate cert = tryGetCertificateFromKeystore(sunMSCAPIKeyStore, thumbprint, usePasswordProtection);
			if (cert != null) {
				return cert;
			}
		} catch (Exception e) {
			Debug.error("Error loading SunMSCAPI keystore: " + e.getMessage());
		}

		try {
			// 2) Zkusíme defaultní Windows-MY provider
			Debug.println("Trying default Windows-MY keystore...");
			KeyStore windowsKeyStore = KeyStore.getInstance("Windows-MY");
			windowsKeyStore.load(null, null);
			BTSignatureCertificate cert = tryGetCertificateFromKeystore(windowsKeyStore, thumbprint, usePasswordProtection);
			if (cert != null) {
				return cert;
			}
		} catch (Exception e) {
			Debug.error("Error loading default Windows-MY keystore: " + e.getMessage());
		}

		try {
			// 3) Zkusíme BouncyCastle PKCS12
			Debug.println("Trying Bouncy Castle keystore...");
			// Registers the provider on every call; Security.addProvider returns -1 and does
			// nothing if BC is already installed.
			Security.addProvider(new BouncyCastleProvider());
			KeyStore bcKeyStore = KeyStore.getInstance("PKCS12", "BC");
			// Loaded with a null stream, this keystore is new and empty, so searching it finds no
			// match.
			bcKeyStore.load(null, null);
			BTSignatureCertificate cert = tryGetCertificateFromKeystore(bcKeyStore, thumbprint, usePasswordProtection);
			if (cert != null) {
				return cert;
			}
		} catch (Exception e) {
			Debug.error("Error loading Bouncy Castle keystore: " + e.getMessage());
		}

		// 4) Poslední možnost: PKCS#11 – pouze jako fallback
		try {
			Debug.println("Trying PKCS#11 keystore (smart card, last resort)...");
			// Returns null without a card, so PKCS#11 is skipped instead of hanging the process.
			KeyStore pkcs11KeyStore = getPKCS11KeyStore();
			if (pkcs11KeyStore != null) {
				// getPKCS11KeyStore already loaded it; this loads the token again before
				// searching.
				pkcs11KeyStore.load(null, null);
				BTSignatureCertificate cert = tryGetCertificateFromKeystore(pkcs11KeyStore, thumbprint, usePasswordProtection);
				if (cert != null) {
					return cert;
				}
			}
		} catch (Exception e) {
			Debug.error("Error loading PKCS#11 keystore: " + e.getMessage());
		}

		return null;
	}

	private static String createTemporaryConfigFile(String pkcs11LibraryPath) throws Exception {
		// No separator is added, so the path is only correct when java.io.tmpdir ends with one.
		String tempFilePath = System.getProperty("java.io.tmpdir") + "pkcs11.cfg";
		try (PrintWriter configWriter = new PrintWriter(new FileWriter(tempFilePath))) {
			configWriter.println("name = SmartCard");
			configWriter.println("library = " + pkcs11LibraryPath);
			configWriter.println("slotListIndex = 0"); // Optional
		}
		return tempFilePath;
	}

	/**
	 * Vytvoří a vrátí KeyStore pro PKCS#11 token pomocí knihovny eopproxyp11.dll.
	 * Bez vložené karty vrací null.
	 */
	public static KeyStore getPKCS11KeyStore() {
		// Neblokovat bez karty
		if (!isAnyCardPresent()) {
			Debug.println(
					"getPKCS11KeyStore: no smart card present, skipping PKCS#11 proxy (avoids unkillable hang)");
			return null;
		}
		try {
			// Cesta k PKCS#11 knihovně
			String pkcs11LibraryPath = "C:\\Windows\\System32\\eopproxyp11.dll";

			// Dočasný konfigurační soubor
			String config = "name = SmartCard\n" + "library = " + pkcs11LibraryPath + "\n";

			// A unique temp file per call prevents concurrent callers from overwriting each
			// other's config; it is deleted on JVM exit.
			File tempConfigFile = File.createTempFile("pkcs11", ".cfg");
			tempConfigFile.deleteOnExit();

			try (FileWriter writer = new FileWriter(tempConfigFile)) {
				writer.write(config);
			}

			// SunPKCS11 se konfiguruje přes Provider.configure, bez přímé závislosti na balíčku sun.security.pkcs11
			Provider pkcs11Provider = Security.getProvider("SunPKCS11")
					.configure(tempConfigFile.getAbsolutePath());

			// Adds a new provider instance on each call; the keystore below uses that instance
			// directly, not a lookup by name.
			Security.addProvider(pkcs11Provider);

			KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
			keyStore.load(null, null);
			return keyStore;

		} catch (Exception e) {
			Debug.error("Error initializing PKCS#11 keystore: " + e.getMessage());
			return null;
		}
	}

	// True, pokud má aspoň jedna čtečka vloženou kartu (javax.smartcardio přes reflexi).
	static boolean isAnyCardPresent() {
		// javax.smartcardio is reached only through reflection, so a runtime without that module
		// ends up in the catch and reports no card.
		try {
			Class<?> tfClass = Class.forName("javax.smartcardio.TerminalFactory");
			Object factory = tfClass.getMethod("getDefault").invoke(null);
			Object terminals = tfClass.getMethod("terminals").invoke(factory);
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) Class.forName("javax.smartcardio.CardTerminals")
					.getMethod("list")
					.invoke(terminals);
			Method isCardPresent = Class.forName("javax.smartcardio.CardTerminal")
					.getMethod("isCardPresent");
			isCardPresent.setAccessible(true);
			for (Object term : list) {
				if (Boolean.TRUE.equals(isCardPresent.invoke(term)))
					return true;
			}
		} catch (Throwable t) {
			// Reflective calls wrap failures in InvocationTargetException; the cause gives the
			// actual exception name for the log.
			Throwable c = t.getCause() != null ? t.getCause() : t;
			Debug.println("isAnyCardPresent: check failed (" + c.getClass().getSimpleName()
					+ ") -> treating as no card");
		}
		return false;
	}

	/**
	 * Tries to retrieve a certificate from the given keystore.
	 *
	 * @param keyStore             The keystore to search within.
	 * @param thumbprint           The SHA-1 thumbprint of the desired certificate.
	 * @param usePasswordProtection Indicates whether password-protected access should be used.
	 * @return A BTSignatureCertificate containing the certificate and private key, or null if not found.
	 * @throws Exception If an error occurs during the process.
	 * Note: PIN/Password will be retrieved from GUI.
	 */
	private static BTSignatureCertificate tryGetCertificateFromKeystore(KeyStore keyStore, String thumbprint, boolean usePasswordProtection) throws Exception {
		Debug.println("Searching for certificate in keystore...");
		// Every alias whose certificate matches is tried; a match without a usable key moves on to
		// the next alias instead of stopping.
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate cert = keyStore.getCertificate(alias);

			if (cert instanceof X509Certificate) {
				X509Certificate x509Cert = (X509Certificate) cert;
				// The hash is uppercase hex, so the thumbprint comparison ignores case to also
				// accept lowercase input.
				String certThumbprint = getSha1Hash(x509Cert.getEncoded());

				if (thumbprint.equalsIgnoreCase(certThumbprint)) {
					Debug.println("Matching certificate found for thumbprint: " + thumbprint);

					PrivateKey privateKey = null;

					if (!usePasswordProtection) {
						// Standard retrieval without password/PIN
						try {
							// A null password lets tokens or stores that need no PIN give the key;
							// an exception here is logged and counts as no key.
							privateKey = (PrivateKey) keyStore.getKey(alias, null); // přistoupit na karty bez PINu
							if (privateKey != null) {
								Debug.println("Private key retrieved using getKey() without password/PIN.");
							} else {
								Debug.println("getKey() returned null for alias: " + alias);
							}
						} catch (Exception e) {
							Debug.error("Error retrieving key using getKey(): " + e.getMessage());
						}
					}

					// Retry retrieval with password/PIN if necessary
					if (privateKey == null && usePasswordProtection) {
						// Attempt to retrieve password/PIN from GUI
						try {
							// Cancelling throws RuntimeException, which the catch below logs,
							// leaving the key null so the search continues.
							char[] password = getPasswordFromGui(alias);
							privateKey = (PrivateKey) keyStore.getKey(alias, password);
							
							if (privateKey != null) {
								Debug.println("Private key retrieved using getKey() with password/PIN.");
							} else {
								Debug.println("getKey() returned null for alias: " + alias);
							}
						} catch (Exception e) {
							Debug.error("Error retrieving key using getKey() with password/PIN: "
									+ e.getMessage());
						}
					}

					if (privateKey != null) {
						Certificate[] certChain = keyStore.getCertificateChain(alias);
						if (certChain != null && certChain.length > 0) {
							Debug.println("Private key and certificate chain found.");
							X509Certificate[] x509CertChain = new X509Certificate[certChain.length];
							for (int i = 0; i < certChain.length; i++) {
								// Assumes every chain element is X.509; any other type throws
								// ClassCastException.
								x509CertChain[i] = (X509Certificate) certChain[i];
							}
							return new BTSignatureCertificate(x509Cert, privateKey, x509CertChain);
						} else {
							// A key without a chain throws, which ends the search in all further
							// keystores, not only this one.
							throw new Exception("Certificate chain not found for thumbprint: " + thumbprint);
						}
					} else {
						Debug.println("Private key not available for alias: " + alias);
					}
				}
			}
		}
		Debug.println("No matching certificate found in the current keystore.");
		// Null, not an exception, means "not here" and lets the caller try the next keystore.
		return null; // Ensure continuation to the next keystore
	}

	/**
	 * Loads certificates from a given keystore type and provider into the allCertificates list.
	 *
	 * @param keyStoreType      The type of the keystore (e.g., "JKS", "PKCS12", "Windows-MY").
	 * @param provider          The provider for the keystore (e.g., "BC", "SunMSCAPI") or null for the default provider.
	 * @param allCertificates   The list to store loaded certificates.
	 * @param uniqueThumbprints A set to track unique certificate thumbprints.
	 */
	static void loadCertificatesFromProvider(String keyStoreType, String provider,
			List<X509Certificate> allCertificates, Set<String> uniqueThumbprints) {
		try {
			KeyStore keyStore = provider != null ? KeyStore.getInstance(keyStoreType, provider)
					: KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);

			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate cert = keyStore.getCertificate(alias);

				if (cert instanceof X509Certificate) {
					X509Certificate x509Cert = (X509Certificate) cert;
					String thumbprint = getSha1Hash(x509Cert.getEncoded());

					// The thumbprint is recorded before validation, so a certificate rejected once
					// is never added later from another source.
					if (uniqueThumbprints.add(thumbprint) && isCertificateValidForSigning(x509Cert)) {
						allCertificates.add(x509Cert);
					}
				}
			}
		} catch (Exception e) {
			Debug.error("Error loading certificates from provider " + keyStoreType
					+ (provider != null ? " with provider " + provider : "") + ": " + e.getMessage());
		}
	}

	/**
	 * Loads certificates from macOS Keychain and adds valid certificates to the allCertificates list.
	 *
	 * @param allCertificates   The list to store loaded certificates.
	 * @param uniqueThumbprints A set to track unique certificate thumbprints.
	 */
	private static void loadCertificatesFromMacKeychain(List<X509Certificate> allCertificates,
			Set<String> uniqueThumbprints) {
		try {
			Debug.println("[INFO] Starting to load certificates from macOS Keychain.");

			// Spuštění příkazu security find-certificate ke získání certifikátů v PEM formátu
			Debug.println("[INFO] Executing 'security find-certificate -a -p' command...");
			ProcessBuilder pb = new ProcessBuilder("security", "find-certificate", "-a", "-p");
			Process process = pb.start();
			InputStream inputStream = process.getInputStream();

			// Inicializace CertificateFactory pro parsování certifikátů ve formátu X.509
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			// Načtení certifikátů ze streamu
			Collection<? extends Certificate> certs = certFactory.generateCertificates(inputStream);
			Debug.println("[INFO] Retrieved certificates. Processing begins.");

			// Iterace přes načtené certifikáty
			for (Certificate cert : certs) {
				if (cert instanceof X509Certificate) {
					X509Certificate x509Cert = (X509Certificate) cert;
					String thumbprint = getSha1Hash(x509Cert.getEncoded());

					// Kontrola na duplicitní certifikáty na základě thumbprintu
					if (uniqueThumbprints.add(thumbprint)) {
						// Přidání pouze platných certifikátů (bez kontroly na privátní klíč)
						if (isCertificateValidForSigning(x509Cert)) {
							allCertificates.add(x509Cert);
							Debug.println("[INFO] Valid certificate added with thumbprint: " + thumbprint);
						} else {
							Debug.println("[WARN] Certificate with thumbprint " + thumbprint
									+ " is not valid for signing.");
						}
					} else {
						Debug.println("[WARN] Duplicate certificate with thumbprint " + thumbprint + " skipped.");
					}
				}
			}

			// Čekání na dokončení procesu
			process.waitFor();

			Debug.println("[INFO] Certificate processing completed.");
		} catch (Exception e) {
			Debug.error("[ERROR] Error accessing macOS Keychain: " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Zobrazí v GUI (Swing) dialog pro zadání hesla nebo PINu, pokud by bylo potřeba
	 * k soukromému klíči (PrivateKey) na daném certifikátu.
	 *
	 * @param alias Alias klíče/certifikátu – pro lepší zobrazení informace uživateli.
	 * @return Vrací char[] s PINem nebo heslem, kterým klíč odemkneme.
	 * @throws RuntimeException pokud uživatel zrušil dialog (button "Cancel").
	 */
	private static char[] getPasswordFromGui(String alias) {
		JPasswordField pf = new JPasswordField();
		Object[] message = { "Enter password or PIN for the private key:",
				"(alias: " + alias + ")", pf };

		int option = JOptionPane.showConfirmDialog(null, message, "Password Required",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		if (option == JOptionPane.OK_OPTION) {
			// The caller gets the array directly; it is not cleared afterwards.
			return pf.getPassword(); // char[] s tím, co uživatel zadal
		} else {
			// Uživatel klikl na Cancel – vyvoláme výjimku, kterou zachytí výše
			throw new RuntimeException("Password input canceled by the user.");
		}
	}

	/**
	 * Generates a SHA-1 hash for the given content.
	 *
	 * @param content The byte array to hash.
	 * @return The SHA-1 hash as a string.
	 * @throws NoSuchAlgorithmException if the SHA-1 algorithm is not available.
	 */
	public static String getSha1Hash(byte[] content) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// Produces 40 uppercase hex chars for the 20-byte SHA-1 digest, the format compared
		// against thumbprints.
		return Hex.getString(md.digest(content));
	}

	public static void main(String[] args) throws Exception {
		Locale.setDefault(new Locale("cs", "CZ")); // Set Czech locale
		Debug.println("Locale set to: " + Locale.getDefault());
		// Set after JVM startup, this only changes the property value printed below, not the
		// default charset already in use.
		System.setProperty("file.encoding", "UTF-8"); // Set UTF-8 encoding
		Debug.println("Default Charset: " + System.getProperty("file.encoding"));
	}
}
