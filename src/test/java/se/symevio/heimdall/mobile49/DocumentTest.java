/*
 * Drives the document, browser and heading methods of the MobileTransport plugin through the
 * hosted app. It checks both what the plugin answers and what it leaves behind. Each document test
 * saves a credential, builds a PDF with pdf and sends it with open, which base64-encodes the bytes
 * and adds the hash, the owner fingerprint and a fixed title. shown reads the page counter beside
 * the navigation buttons. exports lists the cache's verified-pdf folder, so a test can prove the
 * viewer wrote one file and removed it again. The last test feeds rotation vectors and a location
 * into the host and counts the heading events.
 */
package se.symevio.heimdall.mobile49;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DocumentTest extends HostedTest {
    /**
     * A source URL on the document-library path; opensLibraryDocumentsAtTheirPage expects it to be
     * accepted and a URL outside that path to be refused.
     */
    private static final String LIBRARY = "https://mobile.example/api/document-library/collections/insats/versions/v1.2/files/source.pdf";

    /** A PDF whose pages each hold one large blue rectangle. */
    private static byte[] pdf(int pages) throws Exception {
        // Both the document and the stream are closed by try-with-resources, and the bytes are
        // taken from out before closing, after save has written them there.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Pure blue fill over the whole 595 by 842 point A4 page, so the page test can
                    // read any pixel, here (100, 100), and expect Color.BLUE.
                    content.setNonStrokingColor(0f, 0f, 1f);
                    content.addRect(0, 0, 595, 842);
                    content.fill();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Options are written as JSON text with single quotes, which org.json accepts; extra goes just
     * before the closing brace and must start with a comma, as in ",sourceURL:...,page:2".
     */
    private JSONObject open(String method, byte[] pdf, String sha256, String owner, String extra) throws Exception {
        return transport(method, "{data:'" + Base64.getEncoder().encodeToString(pdf) + "',sha256:'" + sha256
            + "',credentialFingerprint:'" + owner + "',title:'Order'" + extra + "}");
    }

    private String shown() {
        // The counter is found through the layout: the parent of the Nästa button is the controls
        // row, and its second child (index 1) holds text such as "1 / 3".
        ViewGroup controls = (ViewGroup) host.button("Nästa").getParent();
        return ((TextView) controls.getChildAt(1)).getText().toString().trim();
    }

    private File[] exports() {
        // listFiles returns null while the folder does not exist, which is the case before any
        // export, so that case counts as zero files.
        File[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "verified-pdf").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void showsAVerifiedDocumentPageByPageAndDeletesItOnClose() throws Exception {
        saveCredential(ALFA);
        byte[] pdf = pdf(3);
        // The hash is taken over the PDF itself and the owner is the fingerprint of the saved
        // token, so both checks pass; data throws if the call is refused.
        data(open("openVerifiedPDF", pdf, MobileDocumentPolicy.fingerprint(pdf), owner(ALFA), ""));
        assertTrue(host.top() instanceof MobilePDFActivity);
        assertEquals("1 / 3", shown());
        // The page image is the second child of the row one level above the controls row.
        ImageView page = (ImageView) ((ViewGroup) host.button("Nästa").getParent().getParent()).getChildAt(1);
        assertEquals(Color.BLUE, ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(100, 100));
        host.click("Nästa");
        assertEquals("2 / 3", shown());
        host.click("Föregående");
        assertEquals("1 / 3", shown());
        // While the viewer is open, exactly one exported file sits in the cache, and closing must
        // delete it.
        assertEquals(1, exports().length);
        host.click("Stäng underlag");
        assertFalse(host.top() instanceof MobilePDFActivity);
        assertEquals(0, exports().length);
    }

    /**
     * Fingerprint of the token's UTF-8 bytes, the form these tests expect to match the saved
     * credential.
     */
    private static String owner(String token) throws Exception {
        return MobileDocumentPolicy.fingerprint(token.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refusesWrongDocumentsOwnersAndABackgroundApp() throws Exception {
        saveCredential(ALFA);
        byte[] pdf = pdf(1);
        byte[] text = "not a pdf at all".getBytes(StandardCharsets.UTF_8);
        // Four refusals in turn: a hash of other bytes, text that is no PDF even with its own
        // hash, the fingerprint of a credential that was not saved, and a correct request sent
        // while the app is in the background.
        assertFalse(ok(open("openVerifiedPDF", pdf, MobileDocumentPolicy.fingerprint(text), owner(ALFA), "")));
        assertFalse(ok(open("openVerifiedPDF", text, MobileDocumentPolicy.fingerprint(text), owner(ALFA), "")));
        assertFalse(ok(open("openVerifiedPDF", pdf, MobileDocumentPolicy.fingerprint(pdf), owner(BRAVO), "")));
        host.background();
        assertFalse(ok(open("openVerifiedPDF", pdf, MobileDocumentPolicy.fingerprint(pdf), owner(ALFA), "")));
        // None of the refused calls may leave a file in the cache.
        assertEquals(0, exports().length);
    }

    @Test
    public void aChangedCredentialClosesTheViewer() throws Exception {
        saveCredential(ALFA);
        byte[] pdf = pdf(2);
        data(open("openVerifiedPDF", pdf, MobileDocumentPolicy.fingerprint(pdf), owner(ALFA), ""));
        // The credential is replaced while the viewer is open, and the next page turn is where the
        // test expects the viewer to close.
        new MobileCredentials(RuntimeEnvironment.getApplication()).save(BRAVO);
        host.click("Nästa");
        assertFalse(host.top() instanceof MobilePDFActivity);
    }

    @Test
    public void opensLibraryDocumentsAtTheirPage() throws Exception {
        saveCredential(ALFA);
        byte[] pdf = pdf(3);
        String sha = MobileDocumentPolicy.fingerprint(pdf);
        // A source outside the library path is refused, and so is page 0; pages count from 1, so
        // page 2 opens as "2 / 3".
        assertFalse(ok(open("openLibraryPDF", pdf, sha, owner(ALFA), ",sourceURL:'https://mobile.example/api/other.pdf',page:2")));
        assertFalse(ok(open("openLibraryPDF", pdf, sha, owner(ALFA), ",sourceURL:'" + LIBRARY + "',page:0")));
        data(open("openLibraryPDF", pdf, sha, owner(ALFA), ",sourceURL:'" + LIBRARY + "',page:2"));
        assertEquals("2 / 3", shown());
    }

    @Test
    public void opensOnlyTheTrustedPagesInTheBrowser() throws Exception {
        // Both allowed pages open in the browser, and each opening shows up as a printed line with
        // a browser key.
        data(transport("openTrustedWeb", "{url:'https://mobile.example/api/admin/mfa/ui'}"));
        data(transport("openTrustedWeb", "{url:'https://mobile.example/api/acoustic/routing.html'}"));
        assertEquals(2, count("browser"));
        // The routing page must also be printed with browsable set.
        assertTrue(printed.stream().anyMatch(line -> line.optString("browser").equals("https://mobile.example/api/acoustic/routing.html")
            && line.optBoolean("browsable")));
        // A parent path of an allowed page and the same path on another host are both refused, so
        // the browser count stays at two.
        assertFalse(ok(transport("openTrustedWeb", "{url:'https://mobile.example/api/admin'}")));
        assertFalse(ok(transport("openTrustedWeb", "{url:'https://other.example/api/admin/mfa/ui'}")));
        assertEquals(2, count("browser"));
    }

    @Test
    public void headingFollowsTheRotationSensorInFront() throws Exception {
        String listener = host.listen("MobileTransport", "deviceHeading");
        // The rotation vector named west, which the test expects to read as a magnetic heading of
        // 270 within half a degree.
        float[] west = {0, 0, 0.7071f, 0.7071f};
        data(transport("startHeading", "{}"));
        // An accuracy level of 3 is reported as a heading accuracy of 10, and no true heading is
        // given while no location is known.
        host.rotation(west, 3, 0);
        JSONObject coords = events(listener).get(0).getJSONObject("coords");
        assertEquals(270, coords.getDouble("magneticHeading"), 0.5);
        assertEquals(10, coords.getInt("headingAccuracy"));
        assertFalse(coords.has("trueHeading"));
        // Neither the level-0 reading nor the level-3 reading passed 2_500 adds an event, so only
        // the first event has arrived.
        host.rotation(west, 0, 0);
        host.rotation(west, 3, 2_500);
        assertEquals(1, events(listener).size());

        // Coarse location is granted and a fix is delivered, and running the host for 1100 lets it
        // take effect; a level-2 reading then reports accuracy 25 and a true heading above the
        // magnetic 270.
        host.permissions(true, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.location(59.33, 18.06, 10);
        host.run(1100);
        host.rotation(west, 2, 0);
        coords = events(listener).get(1).getJSONObject("coords");
        assertEquals(25, coords.getInt("headingAccuracy"));
        assertTrue(coords.getDouble("trueHeading") > 270);

        // Readings while the app is in the background are dropped and foreground readings count
        // again; after stopHeading no further event arrives.
        host.background();
        host.rotation(west, 3, 0);
        assertEquals(2, events(listener).size());
        host.foreground();
        host.rotation(west, 3, 0);
        assertEquals(3, events(listener).size());
        data(transport("stopHeading", "{}"));
        host.rotation(west, 3, 0);
        assertEquals(3, events(listener).size());
    }
}
