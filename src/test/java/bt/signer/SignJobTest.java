/*
 * End-to-end tests of the sign task, run through Main.runFromConfig with the test PKI's signer
 * certificate registered by TestFiles.windowsStore and with the local time-stamp server. config
 * builds a full signing configuration from the certificate's SHA-1 thumbprint and the TSA login.
 * run captures what Main prints while it works, and results parses the SignatureResult lines from
 * that output. The tests cover signing over a QR placeholder, skipping an already signed input,
 * refusing output in the input's folder, telemetry when the task fails, and reading an
 * AES-encrypted config.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Hex;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sign task of Main, through the Windows store stand-in and the local TSA. */
class SignJobTest {
	@TempDir
	Path dir;

	/**
	 * The store is registered once for the class, so every test can find the signer by thumbprint.
	 */
	@BeforeAll
	static void store() throws Exception {
		TestFiles.windowsStore();
	}

	private JSONObject config(JSONObject... documents) throws Exception {
		JSONObject config = new JSONObject();
		config.put("task", "sign");
		config.put("tempdir", dir.resolve("tmp").toString());
		// The config names the certificate by its SHA-1 hash, while results report a SHA-256 hex
		// of the same DER bytes.
		config.put("thumbprint", BTCertificateManager.getSha1Hash(TestFiles.signerCertificate().getEncoded()));
		config.put("tsa", TestFiles.tsaUrl());
		config.put("tsaUser", TestFiles.TSA_USER);
		config.put("tsaPass", TestFiles.TSA_PASSWORD);
		config.put("reason", "Schváleno");
		config.put("location", "Praha");
		config.put("contact", "Jan Tester");
		config.put("image", "");
		config.put("toIncludeSignature", true);
		config.put("documents", new JSONArray(documents));
		return config;
	}

	private static JSONObject document(File input, File output) {
		return new JSONObject().put("input", input.getAbsolutePath()).put("output", output.getAbsolutePath());
	}

	/** Runs the task and returns what it printed on stdout, the host's protocol lines. */
	private static String run(JSONObject config) throws Exception {
		// The tempdir is created before the run.
		Files.createDirectories(Path.of(config.getString("tempdir")));
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush and UTF-8 keep every protocol line as printed; stdout is restored in finally
		// even when the task throws, which failingTaskStillEmitsTelemetry relies on.
		System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try {
			new Main().runFromConfig(config, true, false);
		} finally {
			System.setOut(stdout);
		}
		return captured.toString(StandardCharsets.UTF_8);
	}

	private static List<JSONObject> results(String stdout) {
		List<JSONObject> results = new ArrayList<>();
		// \R splits on any line break, so both CRLF and LF output parse.
		for (String line : stdout.split("\\R")) {
			if (line.startsWith("SignatureResult: ")) {
				results.add(new JSONObject(line.substring("SignatureResult: ".length())));
			}
		}
		return results;
	}

	private File dir(String name) throws Exception {
		// Each test has its own @TempDir, and createDirectories does not fail when the folder
		// already exists.
		return Files.createDirectories(dir.resolve(name)).toFile();
	}

	@Test
	void signsTwoDocumentsWithTimestampAndValidationData() throws Exception {
		File in = dir("in");
		File out = dir("out");
		File placeholder = TestFiles.pdf(new File(in, "placeholder.pdf"), 2, "PODPIS");
		File plain = TestFiles.pdf(new File(in, "plain.pdf"), 1, null);
		// Page 2, Im1 and this rect are what QrDetectTest finds for the QR that TestFiles.pdf
		// draws on the last page.
		JSONObject first = document(placeholder, new File(out, "signed.pdf")).put("page", 2).put("imageId", "Im1")
				.put("rect", new JSONObject().put("x", 327.75).put("y", 227.75).put("width", 94.5).put("height", 94.5));
		List<String> log = TestFiles.captureLog();
		Security.removeProvider("BC"); // as in a new process, before any step has registered it

		// The second document's output is the out folder itself; the check that out/plain.pdf
		// exists shows that the input's name is kept there.
		String stdout = run(config(first, document(plain, out)));
		// Slicing between the two progress markers attributes the PASSED line to the first
		// document; if either marker is missing, indexOf gives -1 and subList throws.
		List<String> firstDocumentLog = log.subList(log.indexOf("=== Processing file 1 of 2 ==="),
				log.indexOf("=== Processing file 2 of 2 ==="));
		assertTrue(firstDocumentLog.stream().anyMatch(line -> line.startsWith("sign(): post-sign verification PASSED")));

		X509Certificate cert = TestFiles.signerCertificate();
		String sha256 = Hex.getString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
		List<JSONObject> results = results(stdout);
		assertEquals(2, results.size(), stdout);
		// The first banner names the placeholder file, so documents are processed in array order.
		assertTrue(stdout.startsWith("==========Sign:File:" + placeholder.getAbsolutePath() + "=========="), stdout);
		for (JSONObject result : results) {
			assertEquals(sha256, result.getString("thumbprint"));
			assertTrue(result.getBoolean("hasQualifiedTimestamp"));
		}
		assertTrue(new File(out, "plain.pdf").isFile());
		// The telemetry counts both documents.
		assertTrue(log.stream().anyMatch(line -> line.startsWith("SigningTelemetry: ") && line.contains("\"files\":2")));

		File signed = new File(out, "signed.pdf");
		byte[] bytes = Files.readAllBytes(signed.toPath());
		try (PDDocument doc = PDDocument.load(signed)) {
			assertEquals(BTPdfADeclarationCheck.Declaration.PDFA3, BTPdfADeclarationCheck.check(doc).declaration);
			// The placeholder is gone and the signature stands where it was.
			assertTrue(PdfImageDumper.findImageDraws(doc.getPage(1)).isEmpty());
			// The only AcroForm field is the new signature field.
			PDSignatureField field = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getFields().get(0);
			PDRectangle rect = field.getWidgets().get(0).getRectangle();
			// The widget takes the placeholder's rect exactly: 327.75, 227.75, with 94.5 width.
			assertEquals(327.75, rect.getLowerLeftX(), 0.01);
			assertEquals(227.75, rect.getLowerLeftY(), 0.01);
			assertEquals(94.5, rect.getWidth(), 0.01);
			// Comparing the COS objects checks that the widget is attached to the second page,
			// where the placeholder was.
			assertEquals(doc.getPage(1).getCOSObject(), field.getWidgets().get(0).getPage().getCOSObject());

			// The DSS in the catalog must hold a non-empty CRLs array, the embedded validation
			// data.
			COSDictionary dss = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
			assertTrue(dss != null && dss.getCOSArray(COSName.getPDFName("CRLs")).size() > 0, "DSS with CRLs");

			PDSignature signature = doc.getSignatureDictionaries().get(0);
			// getContents takes the signed file's bytes to extract the CMS blob named by the
			// signature dictionary.
			CMSSignedData cms = new CMSSignedData(signature.getContents(bytes));
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			// The timestamp token is read from the signer's unsigned signatureTimeStampToken
			// attribute and parsed as CMS.
			TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
					.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)
					.toASN1Primitive().getEncoded()));
			// The TSA certificate is taken from the token's own certificate store, matched by the
			// token's signer id.
			X509CertificateHolder tsaCert = (X509CertificateHolder) token.getCertificates()
					.getMatches(token.getSID()).iterator().next();
			// validate throws if the token's signature does not verify with that certificate.
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
			// The imprint must equal SHA-256 of the signature value, so the timestamp covers the
			// signature bytes.
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
					token.getTimeStampInfo().getMessageImprintDigest());
		}
	}

	@Test
	void alreadySignedInputIsSkipped() throws Exception {
		File in = dir("in");
		File out = dir("out");
		File signed = new File(out, "signed.pdf");
		// The first run produces a signed file that is then fed back as input.
		run(config(document(TestFiles.pdf(new File(in, "a.pdf"), 1, null), signed)));
		assertTrue(signed.isFile());

		File again = new File(dir("out2"), "again.pdf");
		// The second run must print no SignatureResult and write no output.
		String stdout = run(config(document(signed, again)));
		assertTrue(results(stdout).isEmpty(), stdout);
		assertFalse(again.exists());
	}

	@Test
	void outputInTheInputDirectoryStopsTheTask() throws Exception {
		File in = dir("in");
		File first = TestFiles.pdf(new File(in, "a.pdf"), 1, null);
		File second = TestFiles.pdf(new File(in, "b.pdf"), 1, null);
		File elsewhere = new File(dir("out"), "b.pdf");
		// The first document's output lies in its own input folder, so the task stops before
		// writing either file, including the second one whose output is elsewhere.
		String stdout = run(config(document(first, new File(in, "a-signed.pdf")), document(second, elsewhere)));
		assertTrue(results(stdout).isEmpty(), stdout);
		assertFalse(new File(in, "a-signed.pdf").exists());
		assertFalse(elsewhere.exists(), "the documents after it are not signed either");

		// The input's own folder given as the output folder is refused too, and the input stays as it was.
		byte[] original = Files.readAllBytes(second.toPath());
		// Here the output is the input's folder itself; the bytes compared afterwards show the
		// input was not overwritten.
		assertTrue(results(run(config(document(second, in)))).isEmpty());
		assertArrayEquals(original, Files.readAllBytes(second.toPath()));
	}

	@Test
	void failingTaskStillEmitsTelemetry() throws Exception {
		List<String> log = TestFiles.captureLog();
		// missing.pdf is a relative path that is never created; without reason the task throws
		// JSONException, yet telemetry still reports one file, the size of the documents array.
		JSONObject config = config(document(new File("missing.pdf"), new File("out.pdf")));
		config.remove("reason");
		assertThrows(org.json.JSONException.class, () -> run(config));
		assertTrue(log.stream().anyMatch(line -> line.startsWith("SigningTelemetry: ") && line.contains("\"files\":1")));
	}

	@Test
	void decryptsAConfigEncryptedAsTheHostDoes() throws Exception {
		Path file = dir.resolve("config.enc");
		// The private key derivation is reached by reflection, so the test encrypts exactly as
		// decryptConfigFile expects, with a key taken from the file's path string.
		Method derive = Main.class.getDeclaredMethod("deriveKeyFromFileName", String.class);
		derive.setAccessible(true);
		byte[] key = (byte[]) derive.invoke(null, file.toString());
		// The file layout is a 16-byte random IV followed by the AES-CBC, PKCS5-padded ciphertext.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		String json = "{\"task\":\"qrdetect\",\"tempdir\":\"/tmp\",\"documents\":[]}";
		byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
		byte[] content = new byte[16 + encrypted.length];
		System.arraycopy(iv, 0, content, 0, 16);
		System.arraycopy(encrypted, 0, content, 16, encrypted.length);
		Files.write(file, content);

		// Decryption must return the original JSON text unchanged.
		assertEquals(json, Main.decryptConfigFile(file.toString()));
	}
}
