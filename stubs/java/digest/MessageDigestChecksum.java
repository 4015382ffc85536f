/*
 * Stand-in for the outside library package `digest` (no registry serves it): the one
 * constructor that util.MD5CheckLibrary calls. It computes the digest of a file with the
 * named algorithm through java.security.MessageDigest.
 */
package digest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestChecksum {

    private final byte[] digest;

    public MessageDigestChecksum(String algorithm, String fileName) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(fileName)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                md.update(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        digest = md.digest();
    }
}
