/*
 * Holds static checks for downloaded PDFs, owner tokens and the allowed in-app web pages. Each
 * check throws MobileHTTPPolicy.failure() on any mismatch and returns normally only when every
 * condition holds. PDF bytes must start with "%PDF-", stay within a size limit and match an
 * expected lowercase hex SHA-256.
 */
package se.symevio.heimdall.mobile49;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class MobileDocumentPolicy {
    static final int MAX_BYTES = 5 * 1024 * 1024;
    static final int MAX_LIBRARY_BYTES = 8 * 1024 * 1024;

    /**
     * Lowercase hex of SHA-256 with two characters per byte, always 64 characters, which is the
     * format pdf requires for expectedFingerprint.
     */
    static String fingerprint(byte[] bytes) throws Exception {
        StringBuilder value = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    static void pdf(byte[] bytes, String expectedFingerprint) throws Exception {
        pdf(bytes, expectedFingerprint, MAX_BYTES);
    }

    /**
     * The source path must pass the shared URL rules, have no query and match the library file
     * pattern. pageCount must be between 1 and 10000. The larger 8 MiB limit then applies instead
     * of 5 MiB.
     */
    static void libraryPDF(byte[] bytes, String expectedFingerprint, String sourcePath, int pageCount) throws Exception {
        if (sourcePath == null || sourcePath.length() > 4 * 1024) throw MobileHTTPPolicy.failure();
        URI source = MobileHTTPPolicy.url(sourcePath, false);
        if (
            source.getRawQuery() != null ||
            !source.getRawPath().matches("/api/document-library/collections/[a-z0-9_-]+/versions/[a-zA-Z0-9_-]+(?:\\.[a-zA-Z0-9_-]+)*/files/source\\.pdf") ||
            pageCount < 1 ||
            pageCount > 10000
        ) {
            throw MobileHTTPPolicy.failure();
        }
        pdf(bytes, expectedFingerprint, MAX_LIBRARY_BYTES);
    }

    /**
     * Turns a 1-based page into a 0-based index; for example page 3 of 10 gives 2, while page 0 or
     * 11 throws.
     */
    static int pageIndex(int page, int pageCount) {
        if (page < 1 || page > pageCount) throw MobileHTTPPolicy.failure();
        return page - 1;
    }

    /**
     * The size check runs before hashing, so oversized input is refused without being digested;
     * fewer than 5 bytes fails because the header cannot be present.
     */
    private static void pdf(byte[] bytes, String expectedFingerprint, int maxBytes) throws Exception {
        if (
            bytes == null ||
            bytes.length < 5 ||
            bytes.length > maxBytes ||
            expectedFingerprint == null ||
            !expectedFingerprint.matches("[a-f0-9]{64}") ||
            !new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-") ||
            !fingerprint(bytes).equals(expectedFingerprint)
        ) throw MobileHTTPPolicy.failure();
    }

    /**
     * A token passes when it is well-formed and its UTF-8 SHA-256 equals expectedFingerprint; a
     * null fingerprint fails the equals check.
     */
    static void owner(String token, String expectedFingerprint) throws Exception {
        if (
            !MobileHTTPPolicy.token(token) ||
            !fingerprint(token.getBytes(StandardCharsets.UTF_8)).equals(expectedFingerprint)
        ) throw MobileHTTPPolicy.failure();
    }

    /**
     * Only two exact raw paths are accepted, with no query; any other page on the allowed host is
     * refused.
     */
    static URI webURL(String value) {
        URI url = MobileHTTPPolicy.url(value, false);
        if (
            url.getRawQuery() != null ||
            !(url.getRawPath().equals("/api/admin/mfa/ui") || url.getRawPath().equals("/api/acoustic/routing.html"))
        ) throw MobileHTTPPolicy.failure();
        return url;
    }
}
