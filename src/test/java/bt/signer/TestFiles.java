package bt.signer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import bt.signer.stubs.TestPki;
import bt.signer.stubs.TsaServer;
import bt.signer.stubs.WindowsStoreProvider;

/** Inputs made for the tests: the test PKI with its TSA, the store stand-in, and PDFs. */
final class TestFiles {
	static final String TSA_USER = "tsauser";
	static final String TSA_PASSWORD = "tsapass";
	private static File pkiDir;
	private static TsaServer tsa;

	private TestFiles() {
	}

	/** The test PKI and its TSA (port chosen at start), made once per test run. */
	static synchronized File pki() throws Exception {
		// Made once and shared by every test in the run; synchronized so concurrent callers make
		// it once.
		if (pkiDir == null) {
			File dir = Files.createTempDirectory("btsigner-pki").toFile();
			// Port 0 on loopback yields a free port. The PKI is created knowing that port.
			try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
				TestPki.create(dir, socket.getLocalPort());
				// The socket is closed so the TSA can bind the same port.
				socket.close();
				tsa = TsaServer.start(dir, socket.getLocalPort(), TSA_USER, TSA_PASSWORD);
			}
			// Set only after the TSA has started, so a failed start is retried on the next call.
			pkiDir = dir;
		}
		return pkiDir;
	}

	static String tsaUrl() throws Exception {
		// Ensures the TSA is running before its URL is read.
		pki();
		return tsa.tsaUrl();
	}

	/** Registers the Windows store stand-in over the signer's PKCS#12 file, as the stand-in start does. */
	static synchronized void windowsStore() throws Exception {
		System.setProperty("btsigner.windowsStore", new File(pki(), TestPki.SIGNER + ".p12").getAbsolutePath());
		if (Security.getProvider("SunMSCAPI") == null) {
			Security.addProvider(new WindowsStoreProvider());
		}
	}

	/** Every message that Debug logs from now on. */
	static List<String> captureLog() {
		List<String> log = new CopyOnWriteArrayList<>();
		// The handler is never removed, so each returned list keeps collecting for the rest of the
		// run.
		Debug.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return log;
	}

	static X509Certificate signerCertificate() throws Exception {
		return (X509Certificate) TestPki.load(new File(pki(), TestPki.SIGNER + ".p12")).getCertificate(TestPki.SIGNER);
	}

	static BufferedImage qrImage(String text) throws Exception {
		// 200 x 200 px. QrDetectTest's rect numbers rest on this size.
		return MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200));
	}

	/**
	 * A PDF of the given number of pages with embedded-font text; qrText, when not null, is drawn
	 * as a QR image at x=300, y=200, 150 x 150 pt on the last page.
	 */
	static File pdf(File file, int pages, String qrText) throws Exception {
		try (PDDocument doc = new PDDocument();
				InputStream font = TestFiles.class.getResourceAsStream("/fonts/Arimo-Regular.ttf")) {
			PDType0Font arimo = PDType0Font.load(doc, font);
			for (int p = 1; p <= pages; p++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(arimo, 14);
					cs.newLineAtOffset(72, 750);
					cs.showText("Zkušební dokument, strana " + p);
					cs.endText();
					if (p == pages && qrText != null) {
						cs.drawImage(LosslessFactory.createFromImage(doc, qrImage(qrText)), 300, 200, 150, 150);
					}
				}
			}
			doc.save(file);
		}
		return file;
	}
}
