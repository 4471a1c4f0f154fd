package bt.signerpdfbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;

/**
 * The PDF byte range to be signed, as CMS content of type data. The stream is read once, when the
 * signature generator writes it into the digest; the bytes are kept so that a later verification
 * of the detached signature can digest them again.
 */
public class CMSProcessableInputStream implements CMSTypedData {
	private final InputStream in;
	private byte[] content;
	private final ASN1ObjectIdentifier contentType;

	public CMSProcessableInputStream(InputStream is) {
		this.in = is;
		// The CMS content type is id-data.
		this.contentType = new ASN1ObjectIdentifier(CMSObjectIdentifiers.data.getId());
	}

	@Override
	public Object getContent() {
		// This returns the raw stream, not the cached bytes, so reading it directly consumes the
		// bytes that write() would use.
		return in;
	}

	@Override
	public void write(OutputStream out) throws IOException, CMSException {
		// The first write reads the stream to its end and closes it. Later writes reuse the same
		// bytes, so the digest and a verification see identical content.
		if (content == null) {
			content = IOUtils.toByteArray(in);
			in.close();
		}
		out.write(content);
	}

	@Override
	public ASN1ObjectIdentifier getContentType() {
		return contentType;
	}
}
