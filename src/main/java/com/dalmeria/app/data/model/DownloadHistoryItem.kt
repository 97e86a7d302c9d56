/*
 * One download record; only id and filename are required, the rest default to a completed
 * document.
 */
package com.dalmeria.app.data.model

data class DownloadHistoryItem(
    val id: String,
    val filename: String,
    val fileSizeBytes: Long? = null,
    val category: String = "DOCUMENT",
    val sourceUrl: String? = null,
    val status: String = "COMPLETED",
    val createdAt: String = "",
)
