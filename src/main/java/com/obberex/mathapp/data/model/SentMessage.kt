/*
 * Firestore record of a message a teacher sent to recipients.
 */
package com.obberex.mathapp.data.model

import com.google.firebase.firestore.DocumentId

data class SentMessage(
    @DocumentId
    var messageId: String = "",
    var teacherId: String = "",
    var title: String = "",
    var content: String = "",
    var timestamp: Long = 0L,
    var recipientIds: List<String> = listOf()
)
