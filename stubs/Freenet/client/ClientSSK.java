/*
 * Stand-in for the Freenet client library's ClientSSK. Signing keys are replaced by a hash: the
 * public key is the SHA-1 of the private key's text, in URL-safe base64.
 */
package Freenet.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Random;

public class ClientSSK extends ClientKey {
    /** The key of privateURI (SSK@private key/name), as it is fetched: SSK@public key/name. */
    public ClientSSK(Random random, FreenetURI privateURI) {
        super(new FreenetURI("SSK", publicKey(privateURI.getKeyValue())
                + (privateURI.getDocName() == null ? "" : "/" + privateURI.getDocName())));
    }

    static String publicKey(String privateKey) {
        try {
            return encode(MessageDigest.getInstance("SHA-1").digest(privateKey.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
