package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.DownloadHistoryItem
import java.io.IOException
import java.io.OutputStreamWriter
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the ApiClient class: the download history calls that
// list, record and clear downloads on the server. They run on the IO dispatcher.
// Members used here but declared elsewhere in the class:
//   private fun openConnection(endpoint: String, method: String, token: String): HttpURLConnection
//   private fun readStream(conn: HttpURLConnection): String

/**
 * HTTP calls to the server, made with HttpURLConnection.
 */
class ApiClient {

    // ── Downloads ─────────────────────────────────────────────────────────────

    suspend fun getDownloads(token: String): Result<List<DownloadHistoryItem>> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/downloads", "GET", token)
                val code = conn.responseCode
                val body = readStream(conn)
                if (code in 200..299) {
                    val root = JSONObject(body)
                    // A missing "downloads" key gives an empty list, not a failure; a non-object
                    // element still throws and is returned as the failure.
                    val arr = root.optJSONArray("downloads") ?: JSONArray()
                    val result = buildList {
                        for (i in 0 until arr.length()) {
                            val item = arr.getJSONObject(i)
                            add(DownloadHistoryItem(
                                id           = item.optString("id", ""),
                                filename     = item.optString("filename", "file"),
                                fileSizeBytes= if (item.has("fileSizeBytes") && !item.isNull("fileSizeBytes"))
                                                   item.optLong("fileSizeBytes") else null,
                                category     = item.optString("category", "DOCUMENT"),
                                sourceUrl    = if (!item.isNull("sourceUrl")) item.optString("sourceUrl") else null,
                                status       = item.optString("status", "COMPLETED"),
                                createdAt    = item.optString("createdAt", "")
                            ))
                        }
                    }
                    Result.success(result)
                } else {
                    Result.failure(Exception("Unable to load downloads."))
                }
            } catch (e: IOException) {
                Result.failure(Exception("Network unavailable."))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun recordDownload(
        token: String,
        filename: String,
        sizeBytes: Long,
        category: String,
        sourceUrl: String?
    ): Result<DownloadHistoryItem> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/downloads", "POST", token)
            val body = JSONObject().apply {
                put("filename", filename)
                put("fileSizeBytes", sizeBytes)
                put("category", category)
                // A null sourceUrl is left out of the body instead of being sent as JSON null.
                if (sourceUrl != null) put("sourceUrl", sourceUrl)
                put("status", "COMPLETED")
            }
            // The body must be fully written and flushed before responseCode is read, since
            // reading the code sends the request and ends the output side.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(body.toString())
                w.flush()
            }
            // A server that answers but lists fewer fields still yields a record: id and createdAt
            // fall back to empty strings, and the other fields echo what was sent.
            val code = conn.responseCode
            val resp = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(resp)
                val d = json.getJSONObject("download")
                Result.success(DownloadHistoryItem(
                    id           = d.optString("id", ""),
                    filename     = d.optString("filename", filename),
                    fileSizeBytes= sizeBytes,
                    category     = category,
                    sourceUrl    = sourceUrl,
                    status       = "COMPLETED",
                    createdAt    = d.optString("createdAt", "")
                ))
            } else {
                Result.failure(Exception("Failed to save download record."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Any exception, network errors included, is reported as success(false), so callers only see
     * whether the server answered 2xx.
     */
    suspend fun clearDownloads(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/downloads", "DELETE", token)
            val code = conn.responseCode
            Result.success(code in 200..299)
        } catch (e: Exception) {
            Result.success(false)
        }
    }
}
