/*
 * Reads the DocMDP permission level that a PDF's catalog declares and maps it to an enum, with a
 * Czech description and a yes/no check for callers. detect(File) loads the document, delegates to
 * detect(PDDocument), and closes it again. The document overload walks catalog /Perms, then
 * /DocMDP, then its /Reference array, and reads P from the TransformParams of the first matching
 * reference entry. A missing entry or one of the wrong type at any step gives NONE.
 */
package bt.signer;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Detektor DocMDP zámku v PDF (catalog /Perms /DocMDP→Reference→TransformParams/P).
 *
 * <ul>
 *   <li>{@link LockLevel#NO_CHANGES} (P=1)   — neměnit se nesmí vůbec</li>
 *   <li>{@link LockLevel#FORM_FILL_ONLY} (P=2) — vyplnění formulářů + podpis</li>
 *   <li>{@link LockLevel#ANNOTATIONS_ONLY} (P=3) — vyplnění + podpis + anotace</li>
 * </ul>
 */
public final class BTLockDetector {

    private BTLockDetector() {}

    public enum LockLevel {
        NONE,
        NO_CHANGES,
        FORM_FILL_ONLY,
        ANNOTATIONS_ONLY
    }

    public static LockLevel detect(File pdf) throws IOException {
        // The document is closed by try-with-resources before the level is returned, so callers
        // receive only the enum.
        try (PDDocument doc = BTPdfLoader.loadPDF(pdf)) {
            return detect(doc);
        }
    }

    public static LockLevel detect(PDDocument doc) {
        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        COSBase permsBase = catalog.getDictionaryObject(COSName.PERMS);
        if (!(permsBase instanceof COSDictionary)) return LockLevel.NONE;

        COSBase docmdpBase = ((COSDictionary) permsBase).getDictionaryObject(COSName.DOCMDP);
        if (!(docmdpBase instanceof COSDictionary)) return LockLevel.NONE;

        COSBase refBase = ((COSDictionary) docmdpBase).getDictionaryObject("Reference");
        if (!(refBase instanceof COSArray)) return LockLevel.NONE;

        COSArray ref = (COSArray) refBase;
        // Only the first entry that is a dictionary, has TransformMethod DocMDP and has a
        // TransformParams dictionary decides the result; later entries are never read.
        for (int i = 0; i < ref.size(); i++) {
            COSBase item = ref.getObject(i);
            if (!(item instanceof COSDictionary)) continue;
            COSDictionary sigRef = (COSDictionary) item;
            if (!COSName.DOCMDP.equals(sigRef.getDictionaryObject("TransformMethod"))) continue;

            COSBase tpBase = sigRef.getDictionaryObject("TransformParams");
            if (!(tpBase instanceof COSDictionary)) continue;
            // A missing P counts as 2, so TransformParams without P gives FORM_FILL_ONLY, and
            // out-of-range values such as 0 or 7 land there too.
            int p = ((COSDictionary) tpBase).getInt(COSName.P, 2);
            switch (p) {
                case 1: return LockLevel.NO_CHANGES;
                case 2: return LockLevel.FORM_FILL_ONLY;
                case 3: return LockLevel.ANNOTATIONS_ONLY;
                default: return LockLevel.FORM_FILL_ONLY;   // konzervativní default
            }
        }
        // Reached for an empty Reference array or when no entry matches.
        return LockLevel.NONE;
    }

    /** Lidsky čitelný popis pro UI / log. */
    public static String describeCs(LockLevel level) {
        switch (level) {
            case NONE:             return "není uzamčen";
            case NO_CHANGES:       return "uzamčen proti všem změnám (DocMDP=1)";
            case FORM_FILL_ONLY:   return "povoleno jen vyplňování formuláře (DocMDP=2)";
            case ANNOTATIONS_ONLY: return "povoleny jen anotace (DocMDP=3)";
            default:               return level.name();
        }
    }

    /** True, pokud je dokument uzamčen DocMDP na jakékoli úrovni. */
    public static boolean isProblematicForIssr(LockLevel level) {
        // ANNOTATIONS_ONLY counts as well.
        return level != LockLevel.NONE;
    }
}
