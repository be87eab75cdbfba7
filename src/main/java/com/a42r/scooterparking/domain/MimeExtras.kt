package com.a42r.scooterparking.domain

/** Optional message parts that get added when sending. */
data class MimeExtras(
    /** An optional text/html alternative part. */
    val html: String? = null,

    /** Images carried inline in the message body. */
    val inline: List<InlineImage> = emptyList(),

    /** When set, a read receipt is requested to this mailbox. */
    val readReceiptTo: String? = null,
    val date: Long = System.currentTimeMillis(),

    /** The Message-ID the outgoing message carries; a fresh one by default. */
    val messageId: String = OperatorEmail.newMessageId(),
)
