/*
 * Checks the static rules of MobileDocumentPolicy with no Android runtime: PDF bytes against their
 * hash and size, library sources and page numbers, owner fingerprints and allowed web URLs.
 * refused runs a check through Check, whose run may throw checked exceptions, and fails the test
 * unless the check throws.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MobileDocumentPolicyTest {
    /**
     * A library path whose segments hold an underscore, dots and a hyphen, all of which must pass.
     */
    private static final String SOURCE = "https://mobile.example/api/document-library/collections/insats_1/versions/v1.2-b/files/source.pdf";

    private interface Check { void run() throws Exception; }

    private static void refused(Check check) {
        try {
            check.run();
            fail();
        } catch (Exception expected) { }
    }

    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.US_ASCII); }

    @Test
    public void pdfsMustBePdfsOfTheExpectedHashAndSize() throws Exception {
        byte[] pdf = bytes("%PDF-1.4 tiny");
        // The tiny %PDF header passes; a wrong magic, a bare four-byte header, an upper-case hash
        // and a hash of other bytes are each refused, so the hash must be given in lower case.
        MobileDocumentPolicy.pdf(pdf, MobileDocumentPolicy.fingerprint(pdf));
        byte[] text = bytes("%PDX-1.4 tiny");
        refused(() -> MobileDocumentPolicy.pdf(text, MobileDocumentPolicy.fingerprint(text)));
        refused(() -> MobileDocumentPolicy.pdf(bytes("%PDF"), MobileDocumentPolicy.fingerprint(bytes("%PDF"))));
        refused(() -> MobileDocumentPolicy.pdf(pdf, MobileDocumentPolicy.fingerprint(pdf).toUpperCase()));
        refused(() -> MobileDocumentPolicy.pdf(pdf, MobileDocumentPolicy.fingerprint(text)));
        // One byte over MAX_BYTES and starting with the PDF's first five bytes, so only the size
        // can be what refuses it.
        byte[] large = new byte[MobileDocumentPolicy.MAX_BYTES + 1];
        System.arraycopy(pdf, 0, large, 0, 5);
        refused(() -> MobileDocumentPolicy.pdf(large, MobileDocumentPolicy.fingerprint(large)));
        // The library's larger limit takes it.
        MobileDocumentPolicy.libraryPDF(large, MobileDocumentPolicy.fingerprint(large), SOURCE, 1);
    }

    @Test
    public void libraryDocumentsComeFromTheLibraryPathWithAPage() throws Exception {
        byte[] pdf = bytes("%PDF-1.4 tiny");
        String sha = MobileDocumentPolicy.fingerprint(pdf);
        // Page 10000 passes, while page 0 and page 10001 are refused; a query, another collection
        // name, another file name, another host and a null source are each refused.
        MobileDocumentPolicy.libraryPDF(pdf, sha, SOURCE, 10000);
        for (String source : new String[]{SOURCE + "?v=2", SOURCE.replace("insats_1", "Insats"), SOURCE.replace("source.pdf", "other.pdf"),
                SOURCE.replace("https://mobile.example", "https://other.example"), null}) {
            refused(() -> MobileDocumentPolicy.libraryPDF(pdf, sha, source, 1));
        }
        refused(() -> MobileDocumentPolicy.libraryPDF(pdf, sha, SOURCE, 0));
        refused(() -> MobileDocumentPolicy.libraryPDF(pdf, sha, SOURCE, 10001));
        // pageIndex turns a 1-based page into a 0-based index within the page count: page 3 of 10
        // gives 2, and pages 0 and 11 are refused.
        assertEquals(2, MobileDocumentPolicy.pageIndex(3, 10));
        refused(() -> MobileDocumentPolicy.pageIndex(11, 10));
        refused(() -> MobileDocumentPolicy.pageIndex(0, 10));
    }

    @Test
    public void ownersAndWebPages() throws Exception {
        String token = "alfa-49-0123456789abcdef0123456789abcdef";
        // The owner check passes for the fingerprint of the token's UTF-8 bytes; another
        // fingerprint, an empty token and a null fingerprint are refused.
        MobileDocumentPolicy.owner(token, MobileDocumentPolicy.fingerprint(token.getBytes(StandardCharsets.UTF_8)));
        refused(() -> MobileDocumentPolicy.owner(token, MobileDocumentPolicy.fingerprint(bytes("other"))));
        refused(() -> MobileDocumentPolicy.owner("", MobileDocumentPolicy.fingerprint(bytes(""))));
        refused(() -> MobileDocumentPolicy.owner(token, null));
        // Only these exact https paths pass, while a query, a trailing slash or plain http is
        // refused.
        MobileDocumentPolicy.webURL("https://mobile.example/api/admin/mfa/ui");
        MobileDocumentPolicy.webURL("https://mobile.example/api/acoustic/routing.html");
        refused(() -> MobileDocumentPolicy.webURL("https://mobile.example/api/admin/mfa/ui?next=x"));
        refused(() -> MobileDocumentPolicy.webURL("https://mobile.example/api/admin/mfa/ui/"));
        refused(() -> MobileDocumentPolicy.webURL("http://mobile.example/api/admin/mfa/ui"));
    }
}
