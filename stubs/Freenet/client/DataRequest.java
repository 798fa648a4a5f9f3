/* Stand-in for the Freenet client library's DataRequest: fetches a key's metadata and data into buckets. */
package Freenet.client;

import Freenet.Address;
import Freenet.client.events.RequestCompleteEvent;
import Freenet.client.events.SegmentCompleteEvent;
import Freenet.client.events.StateReachedEvent;
import Freenet.client.events.TransferStartedEvent;
import Freenet.client.events.TransferedEvent;
import Freenet.support.Bucket;
import Freenet.support.io.ReadInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class DataRequest extends Request {
    public DataRequest(int htl, FreenetURI uri, Bucket metadata, Bucket data) {
        super(htl, uri, metadata, data);
    }

    void run(Address node) throws IOException {
        try (Socket socket = connect(node)) {
            ReadInputStream in = send(socket, "GET " + uri.toURI(), null, null);
            String reply = reply(in);
            if (reply == null || !reply.startsWith("FOUND ")) {
                fail(reply);
                return;
            }
            String[] lengths = reply.split(" ");
            long metaLength = Long.parseLong(lengths[1]);
            long dataLength = Long.parseLong(lengths[2]);
            produceEvent(new TransferStartedEvent(dataLength, metaLength, metaLength + dataLength));
            copy(in, metadata, metaLength, false);
            produceEvent(new SegmentCompleteEvent());
            copy(in, data, dataLength, true);
            produceEvent(new SegmentCompleteEvent());
            produceEvent(new RequestCompleteEvent());
            produceEvent(new StateReachedEvent(DONE));
        }
    }

    /** Copies length bytes into the bucket, telling the listeners the progress if asked. */
    private void copy(ReadInputStream in, Bucket bucket, long length, boolean progress) throws IOException {
        byte[] buf = new byte[16384];
        try (OutputStream out = bucket.getOutputStream()) {
            for (long done = 0; done < length; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length - done));
                if (n < 0) {
                    throw new EOFException("The node sent " + done + " of " + length + " bytes");
                }
                out.write(buf, 0, n);
                done += n;
                if (progress) {
                    produceEvent(new TransferedEvent(done));
                }
            }
        }
    }
}
