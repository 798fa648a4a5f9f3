/* Stand-in for the Freenet client library's TransferStartedEvent: a fetch found its key, and its lengths. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class TransferStartedEvent implements ClientEvent {
    public TransferStartedEvent(long dataLength, long metadataLength, long length) {
        this.dataLength = dataLength;
        this.metadataLength = metadataLength;
        this.length = length;
    }

    public long getDataLength() {
        return dataLength;
    }

    public long getMetadataLength() {
        return metadataLength;
    }

    public long getLength() {
        return length;
    }

    private final long dataLength;
    private final long metadataLength;
    private final long length;
}
