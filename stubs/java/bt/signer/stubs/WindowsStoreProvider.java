/*
 * STAND-IN: the Windows certificate store (provider SunMSCAPI). Not part of the signer and never
 * in its jar: registered only by the stand-in start, -Djava.security.properties=stubs/windows-store.security.
 * KeyStore Windows-MY holds the entries of the PKCS#12 file named by -Dbtsigner.windowsStore
 * (password -Dbtsigner.windowsStorePassword, default "changeit"); getKey(alias, null) gives the
 * key without a password, as Windows does. KeyStore Windows-ROOT holds the self-signed
 * certificates of that file's chains as trusted roots.
 */
package bt.signer.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public final class WindowsStoreProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public WindowsStoreProvider() {
		super("SunMSCAPI", "17", "Stand-in for the Windows certificate store");
		put("KeyStore.Windows-MY", MyStore.class.getName());
		put("KeyStore.Windows-ROOT", RootStore.class.getName());
	}

	public static final class MyStore extends StoreSpi {
		public MyStore() {
			super(false);
		}
	}

	public static final class RootStore extends StoreSpi {
		public RootStore() {
			super(true);
		}
	}

	abstract static class StoreSpi extends KeyStoreSpi {
		private final boolean roots;
		private KeyStore entries;
		private char[] password;

		StoreSpi(boolean roots) {
			this.roots = roots;
		}

		@Override
		public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
			String path = System.getProperty("btsigner.windowsStore");
			password = System.getProperty("btsigner.windowsStorePassword", "changeit").toCharArray();
			try {
				KeyStore file = KeyStore.getInstance("PKCS12");
				if (path == null) {
					file.load(null, null);
				} else {
					try (InputStream in = new FileInputStream(path)) {
						file.load(in, password);
					}
				}
				entries = roots ? selfSignedOf(file) : file;
			} catch (java.io.IOException e) {
				throw e;
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
		}

		private static KeyStore selfSignedOf(KeyStore file) throws Exception {
			KeyStore rootStore = KeyStore.getInstance("PKCS12");
			rootStore.load(null, null);
			for (String alias : Collections.list(file.aliases())) {
				Certificate[] chain = file.getCertificateChain(alias);
				for (Certificate cert : chain == null ? new Certificate[] { file.getCertificate(alias) } : chain) {
					X509Certificate x509 = (X509Certificate) cert;
					if (x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
						rootStore.setCertificateEntry(x509.getSubjectX500Principal().getName(), x509);
					}
				}
			}
			return rootStore;
		}

		private interface Read<T> {
			T from(KeyStore entries) throws Exception;
		}

		/** Reads from the loaded entries; a failure reads as the fallback, as an absent entry. */
		private <T> T read(Read<T> read, T fallback) {
			try {
				return read.from(entries);
			} catch (Exception e) {
				return fallback;
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] ignored) {
			// The password argument is ignored and the store's own password is used instead.
			return read(store -> store.getKey(alias, password), null);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return read(store -> store.getCertificateChain(alias), null);
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return read(store -> store.getCertificate(alias), null);
		}

		/**
		 * This stub always returns null, unlike SunMSCAPI, which returns the current date for a
		 * given alias.
		 */
		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public Enumeration<String> engineAliases() {
			return read(KeyStore::aliases, Collections.emptyEnumeration());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return read(store -> store.containsAlias(alias), false);
		}

		@Override
		public int engineSize() {
			return read(KeyStore::size, 0);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return read(store -> store.isKeyEntry(alias), false);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return read(store -> store.isCertificateEntry(alias), false);
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return read(store -> store.getCertificateAlias(cert), null);
		}

		/**
		 * Every write in this stub throws UnsupportedOperationException, unlike SunMSCAPI, whose
		 * Windows-MY store accepts new key entries and deletions.
		 */
		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		@Override
		public void engineStore(OutputStream stream, char[] pw) {
			throw new UnsupportedOperationException("read-only stand-in");
		}
	}
}
