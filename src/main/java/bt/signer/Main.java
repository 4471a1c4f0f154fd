package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Main {

	static boolean useNACR = true;

	private Path _tempDir;

	// Helper method to log debug messages.
	private static void logDebug(JSONObject config, String message) {
		Debug.println("[DEBUG] " + message);
	}

	public static void main(String[] args) {
		// On Windows, force non-headless mode so GUI dialogs can be shown.
		if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
			System.setProperty("java.awt.headless", "false");
		}
		// Build stamp, printed first so the running jar can be identified.
		Debug.info("BTSigner build: 2026-07-01 10:50 (slotprobe+bigpin) | jarBuilt=" + jarBuiltTime());
		Debug.println("Java Vendor: " + System.getProperty("java.vendor"));
		Debug.println("Java Version: " + System.getProperty("java.version"));
		DiagnosticReporter.init();
		Main mainApp = new Main();
		mainApp.executeMain(args);
	}

	/** Returns the last-modified time of the JAR as a date string, or "?" if unavailable. */
	private static String jarBuiltTime() {
		// Throwable is caught, so any failure, including a missing code source, yields "?" and
		// never stops startup.
		try {
			File jar = new File(
					Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (!jar.isFile())
				return "?"; // running from classes folder
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(jar.lastModified()));
		} catch (Throwable t) {
			return "?";
		}
	}

	public void executeMain(String[] args) {

		try {

			// "--list-certs" exits immediately without performing a signing operation.
			if (args.length == 1 && "--list-certs".equalsIgnoreCase(args[0])) {
				System.exit(0);
			}

			boolean toEmbeddTimeStamp = true;
			boolean toDeleteFiles = true;
			String configJson;

			// Accept raw JSON config directly
			if (args.length == 2 && "--plain-config".equalsIgnoreCase(args[0])) {
				String plainConfigPath = args[1];
				Debug.println("Loading PLAIN config from: " + plainConfigPath);
				configJson = new String(Files.readAllBytes(Paths.get(plainConfigPath)), StandardCharsets.UTF_8);
				// Source files are kept only in plain-config mode. The encrypted-config mode
				// deletes them.
				toDeleteFiles = false; // keep the intermediate source files in plain-config mode
			} else if (args.length == 1) {
				// Encrypted config file
				String encryptedConfigFilePath = args[0];
				Debug.println("Received encrypted config file path: " + encryptedConfigFilePath);
				configJson = decryptConfigFile(encryptedConfigFilePath);
				Debug.println("Configuration file decrypted successfully.");
			} else {
				Debug.error(
						"Invalid number of arguments. Expected one argument: [encryptedConfigFilePath] or [--plain-config <path>]");
				System.exit(1);
				return;
			}

			JSONObject config = new JSONObject(configJson);

			runFromConfig(config, toEmbeddTimeStamp, toDeleteFiles);

		} catch (Exception e) {
			Debug.error("An error occurred: " + e.getMessage());
			e.printStackTrace();
			// Report the error before exiting
			DiagnosticReporter.setError(e.getMessage(), e);
			// Show an error dialog with a diagnostic report
			DiagnosticReporter.showErrorDialogWithReport(null, "An error occurred during signing:\n" + e.getMessage(),
					"BTSigner Error", e.getMessage());
			System.exit(1);
		}
	}

	public JSONArray runFromConfig(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles)
			throws Exception {

		// "task" and "tempdir" are required, and getString throws if either is missing.
		String task = config.getString("task");

		_tempDir = Paths.get(config.getString("tempdir"));

		boolean toValidate = false;

		if ("qrdetect".equalsIgnoreCase(task)) {
			return qrCodeDetectMain(config);
		} else if ("sign".equalsIgnoreCase(task)) {
			int _telemetryFiles = 0;
			// A missing or malformed "documents" array leaves the telemetry count at 0. Signing
			// itself will then fail on the same key.
			try { _telemetryFiles = config.getJSONArray("documents").length(); } catch (Exception ignore) {}
			SigningTelemetry.begin(_telemetryFiles);
			try {
				executeSignatureProcess(config, toEmbeddTimeStamp, toDeleteFiles, toValidate);
			} finally {
				// Telemetry is emitted even when signing throws.
				SigningTelemetry.emit();
			}
		} else {
			Debug.error("Invalid task specified in the config file.");
			// An unknown task ends the process with status 1 instead of returning.
			System.exit(1);
		}
		return null;
	}

	public JSONArray qrCodeDetectMain(JSONObject config) throws Exception {
		Debug.println("QR Code detection phase started.");

		JSONArray documents = config.getJSONArray("documents");
		JSONArray results = new JSONArray();
		for (int i = 0; i < documents.length(); i++) {
			String inputPdfPath = documents.getJSONObject(i).getString("input");

			File inputPdf = new File(inputPdfPath);

			if (!inputPdf.exists()) {
				logDebug(config, "PDF file does not exist: " + inputPdfPath);
				continue;
			}

			String originalFileName = removeExtension(inputPdfPath);
			Path tempConvertedPdf = null;
			try {
				logDebug(config, "Creating in-memory PDF/A-3b conversion for analysis only");

				// Ensure temp directory exists
				Files.createDirectories(_tempDir);

				// Create temporary PDF for analysis (will be deleted after processing)
				tempConvertedPdf = Files.createTempFile(_tempDir,
						"temp_analysis_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

			// The "toTestConversion" flag is read but its value is not used
			try {
				// getBoolean throws when the key is missing or not a boolean, and that exception
				// is discarded.
				config.getBoolean("toTestConversion");
			} catch (Exception e) {
				// Missing or invalid "toTestConversion" key is ignored
			}

			// Detect document lock capability
			try {
				BTLockDetector.LockLevel lockLevel = BTLockDetector.detect(inputPdf);
				Debug.println("Document lock detection: " + lockLevel.name() + " (" +
						BTLockDetector.describeCs(lockLevel) + ") for " + inputPdfPath);
			} catch (Exception lockEx) {
				Debug.println("Document lock detection failed: " + lockEx.getMessage());
			}

			// PDF/A declaration check
			try {
				BTPdfADeclarationCheck.Result pdfaResult = BTPdfADeclarationCheck.check(inputPdf);
				Debug.println("PDF/A declaration: " + pdfaResult.declaration.name()
						+ " conformance=" + pdfaResult.conformance + " for " + inputPdfPath);
				String pdfaWarn = BTPdfADeclarationCheck.warningIfNotPdfA3(pdfaResult);
				if (pdfaWarn != null) {
					// Non-blocking: the warning is only logged.
					Debug.println("[WARNING] " + pdfaWarn);
				}
			} catch (Exception pdfaEx) {
				Debug.println("PDF/A declaration check failed: " + pdfaEx.getMessage());
			}

			PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));

			List<PdfImageProcessor.ImageDataDump> imageDataDumps = dumper.getImages(inputPdfPath, _tempDir);

			// A document without QR codes adds nothing and the loop goes on with the next one.
			if (imageDataDumps == null || imageDataDumps.isEmpty()) {
				Debug.println("No images or QR codes found in the PDF.");
				continue;
			}

			JSONArray imageDataDumpsArray = dumper.getImagesAsArray(imageDataDumps, inputPdfPath);
			Debug.println("QR Code detection results: " + imageDataDumpsArray.toString(4));
			imageDataDumpsArray.forEach(results::put);
			} finally {
				// Clean up temporary analysis file
				if (tempConvertedPdf != null) {
					try {
						Files.deleteIfExists(tempConvertedPdf);
						logDebug(config, "Temporary analysis file deleted: " + tempConvertedPdf);
					} catch (IOException e) {
						Debug.error("Failed to delete temporary analysis file: " + tempConvertedPdf);
					}
				}
			}
		}

		Debug.println("QR Code detection results: " + results.toString(4));
		return results;
	}

	private JSONObject rectToJson(Rectangle2D qrCodeRect) {
		JSONObject rectJson = new JSONObject();
		rectJson.put("x", qrCodeRect.getX());
		rectJson.put("y", qrCodeRect.getY());
		rectJson.put("width", qrCodeRect.getWidth());
		rectJson.put("height", qrCodeRect.getHeight());
		return rectJson;
	}

	public void executeSignatureProcess(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles, boolean toValidate) throws Exception {

		logConfig(config);

		// A missing "thumbprint" or "documents" key throws before any document is processed.
		String requestedThumbprint = config.getString("thumbprint");
		JSONArray documents         = config.getJSONArray("documents");

		Debug.println("Processing " + documents.length() + " documents for signing");

		// Iterate by documents, acquiring a fresh token per document
		for (int i = 0; i < documents.length(); i++) {
			Debug.println("=== Processing file " + (i + 1) + " of " + documents.length() + " ===");

			// Fresh token acquisition for each document
			BTSignatureCertificate certWithKey = BTCertificateManager.getCertificateByThumbprint(requestedThumbprint);
			if (certWithKey == null) {
				Debug.error("Error during the signing process - certificate not selected");
				continue;
			}

			String _startedInputPath = documents.getJSONObject(i).getString("input");
			// This marker line goes to stdout, not the debug log, and is flushed at once so it
			// appears before any later output for this file.
			System.out.println("==========Sign:File:" + _startedInputPath + "==========");
			System.out.flush();

			// Create a new signing instance for each file
			BTCreateVisibleSignatureWindowsStore signing = new BTCreateVisibleSignatureWindowsStore(certWithKey);

			String inputPdfPath = "";

			try {
				JSONObject doc = documents.getJSONObject(i);
				inputPdfPath = doc.getString("input");
				String outputPdfPath = doc.getString("output");
				// The TSA keys are required even when no timestamp is embedded.
				String tsaUrl = config.getString("tsa");
				String tsaUsername = config.getString("tsaUser");
				String tsaPassword = config.getString("tsaPass");

				File inputPdfFile = new File(inputPdfPath).getCanonicalFile();
				File outputPdfFile = new File(outputPdfPath).getCanonicalFile();

				boolean alreadySigned = BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(inputPdfFile);
				if (alreadySigned) {
					Debug.error("Error: The file is already signed: " + inputPdfPath);
					continue; // skip this document
				}

				// The output lands in outputPdfFile itself when it is a directory, else in its
				// parent; a non-writable directory skips only this document.
				File outputDir = outputPdfFile.isDirectory() ? outputPdfFile : outputPdfFile.getParentFile();
				if (!outputDir.canWrite()) {
					Debug.error("Error: Access denied for output file: " + outputPdfPath);
					continue;
				}

				// The comparison uses canonical paths, so "dir" and "dir/../dir" count as the
				// same directory. This case returns and stops all remaining documents, not just
				// the current one.
				if (inputPdfFile.getParentFile().equals(outputDir)) {
					Debug.error("Error: The output directory cannot be the same as the input directory.");
					return; // stops processing the remaining documents
				}

				String originalFileName = removeExtension(inputPdfPath);
				String originalExtension = getExtension(inputPdfPath);

				// Convert to PDF/A-3b
				Path tempConvertedPdf = processConversion(inputPdfFile, originalFileName);
				validatePDF(tempConvertedPdf.toFile(), toValidate);

				// Remove image if specified
				Path tempRemovedImage = removeImage(tempConvertedPdf.toFile(), doc);
				validatePDF(tempRemovedImage.toFile(), toValidate);

				// Sign the PDF. On QPIN timeout/cancel, retry once after a 2s pause.
				Path signedFile;
				try {
					signedFile = signPdf(tempRemovedImage.toFile(), originalFileName, config, doc, signing, toValidate);
				} catch (Exception signEx) {
					if (!MacTokenManager.isQpinTimeout(signEx)) throw signEx;
					Debug.error("QPIN timeout/cancel for " + inputPdfPath + " \u2014 retrying once after 2s pause");
					// The interrupt flag is restored rather than swallowed, and the retry still
					// runs.
					try { Thread.sleep(2000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
					bringEopProxyToFront();
					signedFile = signPdf(tempRemovedImage.toFile(), originalFileName, config, doc, signing, toValidate);
				}

				// Timestamp & validation
				// Configure the custom trust store only when the TSA URL is for ICA
				Debug.println("TSA URL: " + tsaUrl);
				Debug.println("TSA URL contains 'tsabase.ica.cz': " + tsaUrl.contains("tsabase.ica.cz"));

				// The custom trust store is configured only when the TSA URL contains this host.
				// Every other TSA uses the default JVM trust store.
				if (tsaUrl.contains("tsabase.ica.cz")) {
					Debug.println("Gonna use CustomTrustStore truststore for ICA TSA");
					logDebug(config, "Gonna timestamp with custom ICA truststore");
					Debug.println("About to call CustomTrustManager.configureCustomTrustStore()");
					CustomTrustManager.configureCustomTrustStore();
					Debug.println("CustomTrustManager.configureCustomTrustStore() completed successfully");
				} else {
					Debug.println("Gonna use default truststore for TSA");
				}

				Debug.println("toEmbeddTimeStamp value: " + toEmbeddTimeStamp);

				// Declare finalOutputPath in the outer scope
				Path finalOutputPath;

				// Set to true only when a timestamp was applied, so emitSignatureReport
				// can report the correct hasQualifiedTimestamp value.
				boolean timestampApplied = false;

				if (toEmbeddTimeStamp) {
					Path timestampedFile = embedTimestamp(signedFile.toFile(), tsaUrl, tsaUsername, tsaPassword,
							originalFileName);

					// Apply network timeouts and system proxy before adding validation information
					applyNetworkTimeoutsAndProxy();

					Path ltFile = addValidationInformation(timestampedFile.toFile(), originalFileName);
					String fullOriginalName = new File(inputPdfPath).getName();
					finalOutputPath = copyAndCleanFiles(config, ltFile.toFile(), outputPdfPath, fullOriginalName, originalExtension, toDeleteFiles);
					timestampApplied = true;
				} else {
					String fullOriginalName = new File(inputPdfPath).getName();
					finalOutputPath = copyAndCleanFiles(config, signedFile.toFile(), outputPdfPath, fullOriginalName, originalExtension, toDeleteFiles);
				}

				// Emit final signature report (stdout)

				Debug.println("About to call emitSignatureReport with finalOutputPath=" + finalOutputPath
						+ ", certWithKey=" + (certWithKey != null ? "not null" : "null") + ", chain length="
						+ (certWithKey != null && certWithKey.getCertificateChain() != null
								? certWithKey.getCertificateChain().length
								: 0));

				if (certWithKey != null && certWithKey.getCertificateChain() != null
						&& certWithKey.getCertificateChain().length > 0) {
					emitSignatureReport(finalOutputPath.toFile(), certWithKey.getCertificateChain()[0], true, timestampApplied, tsaUrl);
					Debug.println("emitSignatureReport completed");
				} else {
					Debug.error("Cannot emit signature report: certWithKey or certificate chain is null/empty");
				}

			} catch (Exception e) {
				// Capture the full stack trace as a string
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);

				Debug.error("Error during the signing process:" + inputPdfPath +"\n" + e.getMessage() +"\n" + sw.toString());

				// The exception is rethrown after logging, so one failed document ends processing
				// of all remaining documents.
				throw e;
			} finally {

				// The provider is removed whether signing succeeded or failed, so the next
				// document starts with a fresh lookup.
				try {if (certWithKey != null) MacTokenManager.removeProviderIfExists(certWithKey.getProviderName()); } catch (Exception ignore) {}
			}

	  }
	}

	// ---------- Helper Methods ----------

	private static Path ensurePdfExtension(Path filePath, String originalExtension) {
		// The check ignores case, so "x.PDF" is kept as is. Otherwise the original extension is
		// appended. Example: output "result" with input "scan.pdf" gives "result.pdf".
		String fileName = filePath.toString();
		if (!fileName.toLowerCase().endsWith(".pdf")) {
			fileName = fileName + originalExtension;
		}
		return Paths.get(fileName);
	}

	/**
	 * Every key listed here is required, because getString throws when a key is absent.
	 */
	private static void logConfig(JSONObject config) {
		logDebug(config, "Thumbprint: " + config.getString("thumbprint"));
		logDebug(config, "TSA URL: " + config.getString("tsa"));
		logDebug(config, "Reason: " + config.getString("reason"));
		logDebug(config, "Location: " + config.getString("location"));
		logDebug(config, "Contact: " + config.getString("contact"));
		logDebug(config, "Image Path: " + config.getString("image"));
	}

	private static String removeExtension(String filePath) {
		String originalFileName = new File(filePath).getName();
		// dotIndex > 0 keeps a leading-dot name such as ".pdf" whole instead of returning an empty
		// base. Only the last dot counts: "a/report.v2.pdf" gives "report.v2".
		int dotIndex = originalFileName.lastIndexOf(".");
		return dotIndex > 0 ? originalFileName.substring(0, dotIndex) : originalFileName;
	}

	private static String getExtension(String filePath) {
		String originalFileName = new File(filePath).getName();
		int dotIndex = originalFileName.lastIndexOf(".");
		// A name with no usable dot falls back to ".pdf", so ensurePdfExtension always has an
		// extension to append.
		return dotIndex > 0 ? originalFileName.substring(dotIndex) : ".pdf";
	}

	private Path processConversion(File inputPdfFile, String originalFileName) throws Exception {
		Path tempConvertedPdf = createTempFile("converted_" + originalFileName + "_" + UUID.randomUUID().toString(),
				".pdf");
		BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();

		converter.convertToPDFA3b(_tempDir, inputPdfFile, tempConvertedPdf.toFile());

		return tempConvertedPdf;
	}

	private void validatePDF(File pdfFile, boolean toValidate) throws Exception {
		// With toValidate false this does nothing. When it is true, veraPDF runs first and the
		// second validator can throw on failure.
		if (toValidate) {
			String norma = "3b";
			// Validate the file with veraPDF
			BTPDFToPDFA3ConversionTester.validatePDFWithVeraPDF(pdfFile, pdfFile);

			if (useNACR) {
				if (!BTPDFA3bNationalArchiveCZValidator.validatePDF(pdfFile, norma)) {
					throw new Exception("Validation failed for file: " + pdfFile.getAbsolutePath());
				}
			}
			Debug.println("PDF validated successfully.");
		}
	}

	private Path removeImage(File convertedFile, JSONObject doc) throws IOException {
		Path tempRemovedImage = createTempFile("removedimage_" + UUID.randomUUID().toString(), ".pdf");

		// If doc contains "page" and "rect", use removeImageById; otherwise, return the converted file path.
		if (doc.has("page")) {
			int page = doc.getInt("page");

			// Default to an empty imageId if not provided.
			String imageId = doc.optString("imageId", "");

           if(doc.has("rect")) {
			JSONObject rect = doc.getJSONObject("rect");
			float x = rect.getFloat("x");
			float y = rect.getFloat("y");
			float width = rect.getFloat("width");
			float height = rect.getFloat("height");

			// Create the rectangle of the image to remove
			Rectangle2D.Float rectToRemove = new Rectangle2D.Float(x, y, width, height);

			RemoveImagesFromPDF.removeImageById(convertedFile, tempRemovedImage.toFile(), page, imageId, rectToRemove);
           
			} else {
				Files.deleteIfExists(tempRemovedImage);
				return convertedFile.toPath();
			}

			 
		} else {
			// No page provided, so simply return the converted file path.
			Files.deleteIfExists(tempRemovedImage);
			return convertedFile.toPath();
		}

		return tempRemovedImage;
	}

	/** Activate known token-app processes so the PIN dialog raises above other apps. */
	private static void bringEopProxyToFront() {
		MacWindowFront.activateAnyByBundleId(
				"cz.monetplus.eOP.Eop2v1CzeTokenApp",
				"cz.monetplus.eOP.EopCzeTokenApp",
				"cz.monetplus.ProID.ProIDQTokenApp",
				"cz.monetplus.ProID.ProIDNGTokenApp"
		);
	}

	private Path signPdf(File removedImageFile, String originalFileName, JSONObject config, JSONObject doc,
			BTCreateVisibleSignatureWindowsStore signing, boolean toValidate) throws Exception {
		Debug.println("Starting PDF signing process...");

		// Bring the token app to the foreground before the PIN dialog is requested.
		bringEopProxyToFront();

		// Generate a random filename for signing
		Path signedFile = createTempFile("signed_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

		// Extracting rectangle data from JSONObject
		Debug.println("Extracting rectangle data from JSON...");
		// Without a "rect" the rectangle stays at 0,0,0,0.
		Rectangle2D.Double rect2D = new Rectangle2D.Double();
		if (doc.has("rect")) {
			JSONObject rect = doc.getJSONObject("rect");
			double x = rect.getDouble("x");
			double y = rect.getDouble("y");
			double width = rect.getDouble("width");
			double height = rect.getDouble("height");
			rect2D = new Rectangle2D.Double(x, y, width, height);
		}

		String imageFile = config.getString("image");

		if (imageFile != null && !imageFile.isEmpty()) {
			File file = new File(imageFile);
			if (Files.exists(file.toPath())) {
				Debug.println("Image file exists: " + imageFile);
				signing.setImageFile(file); // Set the image file in the signing object
			} else {
				Debug.println("File does not exist: " + imageFile);
			}
		} else {
			Debug.println("Invalid file path: " + imageFile);
		}

		// Ensure doc contains a "page" value; default to 1 if not provided.
		if (!doc.has("page")) {
			doc.put("page", 1);
		}
		// Ensure doc contains an "imageId" value; default to 0 if not provided.
		if (!doc.has("imageId")) {
			doc.put("imageId", 0);
		}

		// Sign the PDF with the provided details
		signing.signPDF(removedImageFile, signedFile.toFile(), doc.getInt("page") - 1, // Page index is 0-based
				rect2D, "SignatureField1", config.getBoolean("toIncludeSignature"), config.getString("reason"), config.getString("location"),
				config.getString("contact"));

		Debug.println("PDF signing completed successfully.");

		// Optionally, validate the signed PDF again
		if (toValidate) {
			Debug.println("Validation requested. Validating signed PDF...");
			validatePDF(signedFile.toFile(), toValidate);
			Debug.println("Validation completed.");
		}

		// Return the Path of the signed file
		return signedFile;
	}

	private Path embedTimestamp(File signedFile, String tsaUrl, String tsaUsername, String tsaPassword,
			String originalFileName) throws IOException, URISyntaxException {
		Path tempSignedETS = createTempFile(
				"signed_windowstore_ETS_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
		BTEmbedTimeStamp et = new BTEmbedTimeStamp(tsaUrl, tsaUsername, tsaPassword);
		 et.embedTimeStamp(signedFile, tempSignedETS.toFile());

		return tempSignedETS;
	}

	private Path addValidationInformation(File timestampedFile, String originalFileName) throws IOException {
		Path tempSignedLT = createTempFile("signed_windowstore_LT_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
		BTAddValidationInformationLT av = new BTAddValidationInformationLT();
		av.validateSignature(timestampedFile, tempSignedLT.toFile());

		return tempSignedLT;
	}

	/**
	 * Resolve a requested output filename inside {@code base}, scrubbing characters
	 * Windows rejects (or silently trims) at write time.
	 *
	 * Rules:
	 *   - strip trailing whitespace and dots
	 *   - replace reserved chars {@code < > : " / \ | ? *} with underscore
	 *   - never return an empty name (would write to the bare directory)
	 */
	private static Path safeResolve(Path base, String rawName) {
		if (rawName == null || rawName.isEmpty()) {
			throw new IllegalArgumentException("Filename cannot be null/empty");
		}
		// Examples: "report. " becomes "report", "a:b?.pdf" becomes "a_b_.pdf", and "..." is
		// stripped to empty and then becomes "_". Trailing dots are removed before the reserved
		// characters are replaced, so a trailing "?" becomes "_" and is kept.
		String clean = rawName
				.replaceAll("[\\s.]+$", "")          // trailing whitespace + trailing dots
				.replaceAll("[<>:\"/\\\\|?*]", "_"); // Windows-illegal characters
		if (clean.isEmpty()) clean = "_";
		return base.resolve(clean);
	}

	private static Path copyAndCleanFiles(JSONObject config, File sourceFile, String outputPdfPath,
			String fullOriginalName, String originalExtension, boolean toDeleteFiles) throws IOException {
		File outFile = new File(outputPdfPath);
		Path outPath = outFile.toPath();
		// If the output path is a directory, resolve the original filename inside it,
		// scrubbing Windows-illegal characters (see safeResolve()).
		Path destPath = Files.isDirectory(outPath) ? safeResolve(outPath, fullOriginalName) : outPath;
		Path correctedOutputPdfPath = ensurePdfExtension(destPath, originalExtension);

		try {
			// REPLACE_EXISTING silently overwrites an earlier output with the same resolved name.
			Files.copy(sourceFile.toPath(), correctedOutputPdfPath, StandardCopyOption.REPLACE_EXISTING);
			Debug.println("Signed and validated file at: " + correctedOutputPdfPath);
		} catch (IOException e) {
			Debug.error("Error while copying the file: " + e.getMessage());
			throw e;
		}

		if (toDeleteFiles) {
			// Only the last intermediate file passed in is deleted here. Earlier stages
			// (converted, image-removed, signed, timestamped) are left in _tempDir.
			if (!sourceFile.delete()) {
				Debug.error("Failed to delete source file: " + sourceFile);
			}
		}

		return correctedOutputPdfPath;
	}

	private Path createTempFile(String prefix, String suffix) throws IOException {
		// All intermediate files go into _tempDir, which runFromConfig sets.
		return Files.createTempFile(_tempDir, prefix, suffix);
	}

	private void deleteTempFolder(Path tempFolder) throws IOException {
	}

	private static final byte[] commonSalt = "REPLACE_WITH_CONFIG_SALT".getBytes(StandardCharsets.UTF_8);

	// Method to derive the AES key from the file path
	private static byte[] deriveKeyFromFileName(String filePath) throws Exception {
		// Convert the file path to a byte array
		byte[] fileNameBytes = filePath.getBytes(StandardCharsets.UTF_8);

		// Combine the file path bytes with the common salt
		byte[] keyMaterial = new byte[fileNameBytes.length + commonSalt.length];
		System.arraycopy(fileNameBytes, 0, keyMaterial, 0, fileNameBytes.length);
		System.arraycopy(commonSalt, 0, keyMaterial, fileNameBytes.length, commonSalt.length);

		// Generate the AES key by hashing the combined material
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] key = sha256.digest(keyMaterial);

		// Re-hash the key 378 more times
		for (int i = 0; i < 378; i++) {
			key = sha256.digest(key);
		}

		// Return only the first 16 bytes (128 bits) to use for AES-128
		return Arrays.copyOf(key, 16);
	}

	// Method to decrypt the configuration file
	public static String decryptConfigFile(String encryptedFilePath) throws Exception {
		// Read the encrypted file content
		byte[] fileContent = Files.readAllBytes(Paths.get(encryptedFilePath));

		// Derive the key from the file path
		byte[] key = deriveKeyFromFileName(encryptedFilePath);

		// Extract the IV from the beginning of the file content
		byte[] iv = new byte[16];
		// The IV is taken as stored and is never derived from the key, so each encrypted file can
		// carry its own IV.
		System.arraycopy(fileContent, 0, iv, 0, 16);

		// Extract the encrypted data from the file content
		byte[] encryptedData = new byte[fileContent.length - 16];
		System.arraycopy(fileContent, 16, encryptedData, 0, encryptedData.length);

		// Set up AES decryption
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

		// Decrypt the data
		byte[] decryptedData = cipher.doFinal(encryptedData);

		// Convert the decrypted data back to a string
		return new String(decryptedData, StandardCharsets.UTF_8);
	}

	/**
	 * Apply connect/read timeouts and system proxy settings for network
	 * connections (TSA, CRL, OCSP, LDAP).
	 *
	 * This makes Java use the OS proxy configuration and limits how long
	 * TSA / CRL / OCSP requests may block.
	 */
	private static void applyNetworkTimeoutsAndProxy() {

		Debug.println("Applying network timeout and proxy settings...");

		// The sun.net and LDAP properties take milliseconds, while the OCSP and CRL properties
		// below take seconds. Keep the units matched to each key.
		String timeoutMs = "5000"; // 5 seconds

		// Network timeouts for app connections (LDAP / OCSP / CRL / HTTP)
		System.setProperty("com.sun.jndi.ldap.connect.timeout", timeoutMs);
		System.setProperty("com.sun.jndi.ldap.read.timeout", timeoutMs);

		System.setProperty("sun.net.client.defaultConnectTimeout", timeoutMs);
		System.setProperty("sun.net.client.defaultReadTimeout", timeoutMs);

		System.setProperty("com.sun.security.ocsp.timeout", "5"); // 5s
		System.setProperty("com.sun.security.crl.timeout", "5"); // 5 second
		System.setProperty("com.sun.security.crl.readtimeout", "15"); // 15 second

		// This is read when proxy selection first initialises, so it may have no effect if a
		// connection was already opened earlier in the process.
		System.setProperty("java.net.useSystemProxies", "true");

	}
	
	 private void emitSignatureReport(File finalOutputFile, X509Certificate signingCertificate, boolean signatureValid, boolean timestampApplied, String tsaUrl) {

		    try {
		        Debug.println("emitSignatureReport: called with file=" + (finalOutputFile != null ? finalOutputFile.getAbsolutePath() : "null") +	", cert=" + (signingCertificate != null ? signingCertificate.getSubjectX500Principal().getName() : "null"));

		        if (signingCertificate == null) {
		            Debug.println("emitSignatureReport: signingCertificate is null, skipping report");
		            return;
		        }

		        if (finalOutputFile == null) {
		            Debug.println("emitSignatureReport: finalOutputFile is null, skipping report");
		            return;
		        }

		        JSONObject report = new JSONObject();

		        // file
		        report.put("file", finalOutputFile.getAbsolutePath());

		        // signatureValid - successfully signed
		        report.put("signatureValid", signatureValid);

		        // isQualifiedSignature / hasQualifiedTimestamp
		        report.put("isQualifiedSignature", isQualifiedSignature(signingCertificate));
		        report.put("hasQualifiedTimestamp", hasQualifiedTimestamp(timestampApplied, tsaUrl));

		        // subject
		        JSONObject subject = buildSubjectJson(signingCertificate);
		        report.put("subject", subject);

		        // issuer
		        JSONObject issuer = buildIssuerJson(signingCertificate);
		        report.put("issuer", issuer);

		        // validity
		        JSONObject validity = new JSONObject();
		        // The dates are formatted in UTC, so the literal 'Z' suffix is accurate.
		        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        
		        validity.put("notBefore", dateFormat.format(signingCertificate.getNotBefore()));
		        validity.put("notAfter", dateFormat.format(signingCertificate.getNotAfter()));
		        report.put("validity", validity);

		        // certificateSerialNumber
		        String serialNumber = signingCertificate.getSerialNumber().toString();
		        report.put("certificateSerialNumber", serialNumber);

		        // thumbprint (SHA-256)
		        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		        byte[] certBytes = signingCertificate.getEncoded();
		        byte[] thumbprint = sha256.digest(certBytes);
		        StringBuilder thumbprintHex = new StringBuilder();
		        for (byte b : thumbprint) {
		            thumbprintHex.append(String.format("%02X", b));
		        }
		        report.put("thumbprint", thumbprintHex.toString());

		        // keyInfo
		        JSONObject keyInfo = new JSONObject();
		        keyInfo.put("algorithm", signingCertificate.getPublicKey().getAlgorithm());
		        keyInfo.put("format", signingCertificate.getPublicKey().getFormat());
		        report.put("keyInfo", keyInfo);

		        // signatureAlgorithm
		        report.put("signatureAlgorithm", signingCertificate.getSigAlgName());

		        // version
		        report.put("version", signingCertificate.getVersion());

		        // Also print JSON to stdout as SignatureResult: {json}
		        System.out.println("SignatureResult: " + report.toString());
		        Debug.println("SignatureResult: " + report.toString());

		    } catch (Exception e) {
		        Debug.error("Error in emitSignatureReport: " + e.getMessage());
		        e.printStackTrace();
		    }
		}
	 
	 /**
	  * Any non-blank TSA URL counts once a timestamp was applied. The TSA's own certificate is not
	  * inspected.
	  */
	 private static boolean hasQualifiedTimestamp(boolean timestampApplied, String tsaUrl) {
		    return timestampApplied && tsaUrl != null && !tsaUrl.trim().isEmpty();
		}

		/**
		 * Only the presence of the QCStatements extension is checked. Its contents are not parsed.
		 */
		private static boolean isQualifiedSignature(X509Certificate certificate) {
		    if (certificate == null) {
		        return false;
		    }

		    // QCStatements (qualified certificate) - OID 1.3.6.1.5.5.7.1.3
		    byte[] qcStatementsExtension = certificate.getExtensionValue("1.3.6.1.5.5.7.1.3");
		    if (qcStatementsExtension != null) {
		        return true;
		    }

		    return false;
		}

		private static JSONObject buildSubjectJson(X509Certificate certificate) {
		    JSONObject subjectJson = new JSONObject();
		    if (certificate == null) {
		        return subjectJson;
		    }

		    try {
		        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());

		        putIfPresent(subjectJson, "CN", getRdnSingleValue(subject, BCStyle.CN));
		        putIfPresent(subjectJson, "O", getRdnSingleValue(subject, BCStyle.O));

		        JSONArray ouValues = getRdnValues(subject, BCStyle.OU);
		        // OU is always written, possibly as an empty array, while the other fields are
		        // omitted when absent.
		        subjectJson.put("OU", ouValues);

		        putIfPresent(subjectJson, "serialNumber", getRdnSingleValue(subject, BCStyle.SERIALNUMBER));
		        putIfPresent(subjectJson, "title", getRdnSingleValue(subject, BCStyle.T));
		    } catch (Exception e) {
		        Debug.error("Unable to parse subject for signature report: " + e.getMessage());
		    }

		    return subjectJson;
		}

		private static JSONObject buildIssuerJson(X509Certificate certificate) {
		    JSONObject issuerJson = new JSONObject();
		    if (certificate == null) {
		        return issuerJson;
		    }

		    try {
		        X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());

		        putIfPresent(issuerJson, "CN", getRdnSingleValue(issuer, BCStyle.CN));
		        putIfPresent(issuerJson, "O", getRdnSingleValue(issuer, BCStyle.O));

		        JSONArray ouValues = getRdnValues(issuer, BCStyle.OU);
		        issuerJson.put("OU", ouValues);

		        putIfPresent(issuerJson, "C", getRdnSingleValue(issuer, BCStyle.C));
		        putIfPresent(issuerJson, "ST", getRdnSingleValue(issuer, BCStyle.ST));
		        putIfPresent(issuerJson, "L", getRdnSingleValue(issuer, BCStyle.L));
		    } catch (Exception e) {
		        Debug.error("Unable to parse issuer for signature report: " + e.getMessage());
		    }

		    return issuerJson;
		}

		private static void putIfPresent(JSONObject target, String key, String value) {
		    if (value != null && !value.isEmpty()) {
		        target.put(key, value);
		    }
		}

		/**
		 * This collects every value of the given type, including all attributes inside
		 * multi-valued RDNs, and skips empty values.
		 */
		private static JSONArray getRdnValues(X500Name subject, ASN1ObjectIdentifier oid) {
		    JSONArray values = new JSONArray();
		    if (subject == null || oid == null) {
		        return values;
		    }

		    RDN[] rdns = subject.getRDNs(oid);
		    if (rdns == null) {
		        return values;
		    }

		    for (RDN rdn : rdns) {
		        if (rdn == null) {
		            continue;
		        }

		        if (rdn.isMultiValued()) {
		            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
		                if (atv == null) {
		                    continue;
		                }
		                String value = IETFUtils.valueToString(atv.getValue());
		                if (value != null && !value.isEmpty()) {
		                    values.put(value);
		                }
		            }
		        } else {
		            if (rdn.getFirst() == null) {
		                continue;
		            }
		            String value = IETFUtils.valueToString(rdn.getFirst().getValue());
		            if (value != null && !value.isEmpty()) {
		                values.put(value);
		            }
		        }
		    }

		    return values;
		}

		/**
		 * This returns the first value of the first matching RDN. For a multi-valued RDN it takes
		 * the first attribute whatever its type. Returns null when nothing matches.
		 */
		private static String getRdnSingleValue(X500Name subject, ASN1ObjectIdentifier oid) {
		    RDN[] rdns = subject != null ? subject.getRDNs(oid) : null;
		    if (rdns == null || rdns.length == 0) {
		        return null;
		    }

		    for (RDN rdn : rdns) {
		        if (rdn == null) {
		            continue;
		        }

		        if (rdn.isMultiValued()) {
		            AttributeTypeAndValue[] values = rdn.getTypesAndValues();
		            if (values != null && values.length > 0) {
		                return IETFUtils.valueToString(values[0].getValue());
		            }
		        } else if (rdn.getFirst() != null) {
		            return IETFUtils.valueToString(rdn.getFirst().getValue());
		        }
		    }

		    return null;
		}

}
