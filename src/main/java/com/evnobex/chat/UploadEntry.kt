package com.evnobex.chat

/**
 * One payment proof from uploads/{userId}; uploadedAt is epoch milliseconds.
 */
data class UploadEntry(
    val userId: String,
    val fileUrl: String,
    val uploadedAt: Long,
    val status: String
)
