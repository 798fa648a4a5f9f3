/* Stand-in for the Freenet client library's ClientSVK: a new SSK key pair (see ClientSSK). */
package Freenet.client;

import java.util.Random;

public class ClientSVK {
    public ClientSVK(Random random) {
        byte[] key = new byte[20];
        random.nextBytes(key);
        privateKey = ClientSSK.encode(key);
    }

    /** The public key. */
    public String getKey() {
        return ClientSSK.publicKey(privateKey);
    }

    public String getPrivateKeyString() {
        return privateKey;
    }

    public String toString() {
        return "freenet:SSK@" + getKey();
    }

    private final String privateKey;
}
