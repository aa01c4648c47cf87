/*
 * Static helpers give Java callers access to an InboxMessage's underscore-prefixed accessors. Each
 * name has a one-argument overload that reads a value and a two-argument overload that sets a
 * flag.
 */
package com.salesforce.marketingcloud.f

import com.salesforce.marketingcloud.messages.inbox.InboxMessage

class b {

    /**
     * Overloads under one name touch different fields: a reads the request id but sets the read
     * flag, b reads the view count but sets the deleted flag, and c reads the message hash but
     * sets the dirty flag.
     */
    companion object a {
        @JvmStatic fun a(message: InboxMessage) = message._requestId()

        @JvmStatic fun a(message: InboxMessage, read: Boolean) {
            message._read(read)
        }

        @JvmStatic fun b(message: InboxMessage) = message._viewCount()

        @JvmStatic fun b(message: InboxMessage, deleted: Boolean) {
            message._deleted(deleted)
        }

        @JvmStatic fun c(message: InboxMessage) = message._messageHash()

        @JvmStatic fun c(message: InboxMessage, dirty: Boolean) {
            message._dirty_2(dirty)
        }
    }
}
