/* Stand-in for the Salesforce Marketing Cloud SDK (not served here): keeps what it is given, sends nothing. */
package com.salesforce.marketingcloud.messages.inbox;

/**
 * A message of the SDK's inbox. The underscore members are the internal accessors that the
 * shim com.salesforce.marketingcloud.f.b reaches.
 */
public final class InboxMessage {
    private final String requestId;
    private final String messageHash;
    private int viewCount;
    private boolean read;
    private boolean deleted;
    private boolean dirty;

    public InboxMessage(String requestId, String messageHash) {
        this.requestId = requestId;
        this.messageHash = messageHash;
    }

    public String _requestId() {
        return requestId;
    }

    public void _read(boolean read) {
        this.read = read;
    }

    public int _viewCount() {
        return viewCount;
    }

    public void _deleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String _messageHash() {
        return messageHash;
    }

    public void _dirty_2(boolean dirty) {
        this.dirty = dirty;
    }
}
