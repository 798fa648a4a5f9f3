/*
 * Stand-in for the Freenet client library's InsertRequest. The key is made here: a CHK is the
 * SHA-256 of the metadata and data, an SSK private key becomes its public key (ClientSSK), a KSK
 * stays as it is. Nothing is encrypted: the cipher name and the ciphertext bucket go unused.
 */
package Freenet.client;

import Freenet.Address;
import Freenet.client.events.StateReachedEvent;
import Freenet.support.Bucket;
import Freenet.support.io.ReadInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InsertRequest extends Request {
    /** The most that goes under a key other than a CHK. */
    static final int MAX_NON_CHK_SIZE = 32768;

    public InsertRequest(int htl, FreenetURI uri, String cipherName, Bucket metadata, Bucket data, Bucket ctBucket)
            throws InsertSizeException {
        super(htl, uri, metadata, data);
        if (!uri.getKeyType().equals("CHK") && metadata.size() + data.size() > MAX_NON_CHK_SIZE) {
            throw new InsertSizeException("More than " + MAX_NON_CHK_SIZE + " bytes for " + uri);
        }
    }

    /** The key asked for; once the insert has stored or collided, the key made. */
    public FreenetURI getURI() {
        return uri;
    }

    void run(Address node) throws IOException {
        byte[] meta = readAll(metadata);
        byte[] bytes = readAll(data);
        if (uri.getKeyType().equals("CHK")) {
            uri = new FreenetURI("CHK", chk(meta, bytes));
        } else if (uri.getKeyType().equals("SSK")) {
            uri = new ClientSSK(null, uri).getURI();
        }
        try (Socket socket = connect(node)) {
            String reply = reply(send(socket, "PUT " + uri.toURI(), meta, bytes));
            if ("STORED".equals(reply)) {
                produceEvent(new StateReachedEvent(DONE));
            } else {
                fail(reply);
            }
        }
    }

    private static String chk(byte[] meta, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(ByteBuffer.allocate(8).putLong(meta.length).array());
            digest.update(meta);
            return ClientSSK.encode(digest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(Bucket bucket) throws IOException {
        try (InputStream in = bucket.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
