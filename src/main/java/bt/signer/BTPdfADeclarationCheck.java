package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;

/**
 * Detects the PDF/A declaration of an input PDF from its XMP metadata, so
 * the signer can warn the user when the source isn't PDF/A-3.
 *
 * <p>This check doesn't try to <em>validate</em> the PDF/A level — it
 * just reads the {@code pdfaid:part} declaration from the document's XMP
 * metadata. If missing or set to a different part, the caller can warn
 * the user.</p>
 *
 * <p>XMP parsing is naive (string search) rather than a full XMP / RDF
 * parse.</p>
 */
public final class BTPdfADeclarationCheck {

    /** Declared PDF/A level. */
    public enum Declaration {
        UNKNOWN,    // could not read XMP at all
        NONE,       // XMP present but no usable pdfaid declaration
        PDFA1,      // declared part=1
        PDFA2,      // declared part=2
        PDFA3,      // declared part=3 — compliant
        OTHER       // any other declared part
    }

    /** Outcome of running the check, including the parsed conformance letter. */
    public static final class Result {
        public Declaration declaration = Declaration.UNKNOWN;
        /** Declared conformance level, or empty string. */
        public String conformance = "";
    }

    private BTPdfADeclarationCheck() {}

    /** Open {@code pdf} and check its XMP {@code pdfaid} declaration. */
    public static Result check(File pdf) throws IOException {
        try (PDDocument doc = BTPdfLoader.loadPDF(pdf)) {
            return check(doc);
        }
    }

    /** Same as {@link #check(File)} but for an already-loaded document. */
    public static Result check(PDDocument doc) {
        Result r = new Result();
        try {
            PDMetadata meta = doc.getDocumentCatalog().getMetadata();
            if (meta == null) {
                r.declaration = Declaration.UNKNOWN;
                return r;
            }
            String xmp;
            try (InputStream is = meta.createInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[4096];
                int n;
                while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
                // The XMP bytes are always decoded as UTF-8, whatever encoding the packet
                // declares, because only ASCII markers are searched for afterwards.
                xmp = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            r.declaration = parsePart(xmp);
            r.conformance = parseConformance(xmp);
        } catch (Exception ex) {
            // Swallow the error and return UNKNOWN; this is a warning,
            // not a gate.
            r.declaration = Declaration.UNKNOWN;
        }
        return r;
    }

    /** Best-effort XMP part parse. Tolerates both attribute and element forms. */
    private static Declaration parsePart(String xmp) {
        if (xmp == null) return Declaration.UNKNOWN;
        // A packet without the text "pdfaid" cannot declare a part, so it counts as NONE rather
        // than UNKNOWN.
        if (!xmp.contains("pdfaid")) return Declaration.NONE;
        // Common encodings:
        //   <pdfaid:part>3</pdfaid:part>
        //   pdfaid:part="3"
        Integer part = extractInt(xmp, "part");
        if (part == null) return Declaration.NONE;
        switch (part) {
            case 1: return Declaration.PDFA1;
            case 2: return Declaration.PDFA2;
            case 3: return Declaration.PDFA3;
            default: return Declaration.OTHER;
        }
    }

    private static String parseConformance(String xmp) {
        if (xmp == null) return "";
        return extractString(xmp, "conformance");
    }

    /**
     * Find the integer value of an XMP element or attribute named {@code name}
     * (without colon). Element form: {@code <pdfaid:NAME>3</pdfaid:NAME>};
     * attribute form: {@code pdfaid:NAME="3"}.
     */
    private static Integer extractInt(String xmp, String name) {
        // Element form
        String elementPattern = "pdfaid:" + name + ">";
        // Only the first "pdfaid:part>" is looked at; the pdfaid prefix keeps another namespace's
        // part, such as pdfuaid:part, out. A closing tag has no digits after it, so parsing falls
        // through to the attribute form.
        int idx = xmp.indexOf(elementPattern);
        if (idx >= 0) {
            int start = idx + elementPattern.length();
            int end = start;
            while (end < xmp.length() && Character.isDigit(xmp.charAt(end))) end++;
            if (end > start) {
                try {
                    // A run of digits too long for int throws here; that is swallowed and the
                    // attribute form is tried next.
                    return Integer.parseInt(xmp.substring(start, end));
                } catch (NumberFormatException ignore) {}
            }
        }
        // Attribute form
        String attrPattern = "pdfaid:" + name + "=\"";
        idx = xmp.indexOf(attrPattern);
        if (idx >= 0) {
            int start = idx + attrPattern.length();
            // The value runs to the next double quote, so pdfaid:part="3" gives "3" (start+1 ==
            // end, so end > start holds). An empty value ("") fails the end > start test.
            int end = xmp.indexOf('"', start);
            if (end > start) {
                try {
                    // trim() allows padding such as " 3 "; anything non-numeric falls through to
                    // null and the caller reports NONE.
                    return Integer.parseInt(xmp.substring(start, end).trim());
                } catch (NumberFormatException ignore) {}
            }
        }
        return null;
    }

    /** As {@link #extractInt} but returns the string value (possibly empty). */
    private static String extractString(String xmp, String name) {
        String elementPattern = "pdfaid:" + name + ">";
        int idx = xmp.indexOf(elementPattern);
        if (idx >= 0) {
            int start = idx + elementPattern.length();
            // The element value runs to the next '<'; an empty element such as
            // <pdfaid:conformance></pdfaid:conformance> fails end > start and falls back to the
            // attribute form.
            int end = xmp.indexOf('<', start);
            if (end > start) {
                return xmp.substring(start, end).trim();
            }
        }
        String attrPattern = "pdfaid:" + name + "=\"";
        idx = xmp.indexOf(attrPattern);
        if (idx >= 0) {
            int start = idx + attrPattern.length();
            int end = xmp.indexOf('"', start);
            if (end > start) {
                return xmp.substring(start, end).trim();
            }
        }
        return "";
    }

    /**
     * Returns a Czech warning message suggesting PDF/A-3 if the input
     * document isn't already declared as PDF/A-3, or {@code null} if no
     * warning is warranted.
     */
    public static String warningIfNotPdfA3(Result r) {
        // Only PDFA3 returns null; every other declaration, including UNKNOWN from a read failure,
        // produces a warning.
        if (r.declaration == Declaration.PDFA3) return null;
        StringBuilder msg = new StringBuilder();
        msg.append("Vstupní PDF nedeklaruje formát PDF/A-3");
        switch (r.declaration) {
            case UNKNOWN: msg.append(" (chybí XMP metadata)"); break;
            case NONE:    msg.append(" (XMP neobsahuje pdfaid namespace)"); break;
            case PDFA1:   msg.append(" — deklarováno PDF/A-1"); break;
            case PDFA2:   msg.append(" — deklarováno PDF/A-2"); break;
            case OTHER:   msg.append(" — neznámá verze PDF/A"); break;
            // PDFA3 never reaches this switch, so the default branch is unreachable for the
            // current enum values.
            default:      break;
        }
        msg.append(". Vyhláška č. 190/2024 Sb. (bod II přílohy č. 4) vyžaduje "
                + "pro stavební dokumentaci formát PDF/A-3. Úřad může vyzvat k "
                + "odstranění nesouladu podle § 8 odst. 1 vyhlášky.");
        return msg.toString();
    }
}
