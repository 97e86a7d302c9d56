package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.ActiveSessionItem
import com.dalmeria.app.data.model.DiscordStatus
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

// This file shows one part of the ApiClient class: the suspend calls that load active sessions,
// revoke a session, read Discord link status and unregister a device push token. The rest of the
// class is declared in other parts and is used here through these members:
//   private fun openConnection(endpoint: String, method: String, token: String): HttpURLConnection
//   private fun readStream(conn: HttpURLConnection): String
class ApiClient {

    suspend fun getActiveSessions(token: String): Result<List<ActiveSessionItem>> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/account/sessions", "GET", token)
                val code = conn.responseCode
                val body = readStream(conn)
                // The body is read before the status check so the connection is drained either
                // way; a non-2xx status becomes a failure without parsing.
                if (code !in 200..299) return@withContext Result.failure(Exception("Unable to load sessions."))
                val json = JSONObject(body)
                // A missing or non-array "sessions" field yields an empty list rather than an
                // error.
                val arr = json.optJSONArray("sessions") ?: JSONArray()
                val list = mutableListOf<ActiveSessionItem>()
                for (i in 0 until arr.length()) {
                    val s = arr.getJSONObject(i)
                    list.add(
                        ActiveSessionItem(
                            id = s.optString("id", ""),
                            ipAddress = s.optString("ipAddress").takeIf { !s.isNull("ipAddress") },
                            userAgent = s.optString("userAgent").takeIf { !s.isNull("userAgent") },
                            isCurrent = s.optBoolean("isCurrent", false),
                            createdAt = s.optString("createdAt", ""),
                            expiresAt = s.optString("expiresAt", "")
                        )
                    )
                }
                Result.success(list)
            } catch (e: Exception) {
                // Any exception here, including a body that is not valid JSON, is reported as
                // success with an empty list, so callers cannot tell a parse failure from an
                // account with no sessions.
                Result.success(emptyList())
            }
        }

    suspend fun revokeSession(token: String, sessionId: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                // The session id is put into the query string as given, with no encoding.
                val conn = openConnection("/api/account/sessions?id=$sessionId", "DELETE", token)
                // A non-2xx status gives success(false); only an exception gives a failure.
                val ok = conn.responseCode in 200..299
                Result.success(ok)
            } catch (e: Exception) {
                Result.failure(Exception("Could not revoke session."))
            }
        }

    suspend fun getDiscordStatus(token: String): Result<DiscordStatus> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/account/discord", "GET", token)
                val code = conn.responseCode
                val body = readStream(conn)
                // A non-2xx status and any exception both read as "not linked", never as a
                // failure.
                if (code !in 200..299) return@withContext Result.success(DiscordStatus(linked = false))
                val json = JSONObject(body)
                val linked = json.optBoolean("linked", false)
                val account = json.optJSONObject("account")
                Result.success(
                    DiscordStatus(
                        linked = linked,
                        username = account?.optString("username"),
                        discordId = account?.optString("discordId"),
                        notifyEvents = account?.optBoolean("notifyEvents", true) ?: true
                    )
                )
            } catch (e: Exception) {
                Result.success(DiscordStatus(linked = false))
            }
        }

    suspend fun unregisterDevicePushToken(token: String, deviceToken: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/notifications", "POST", token)
                val payload = JSONObject()
                    .put("action", "unregisterDevice")
                    .put("token", deviceToken)
                    .put("platform", "android")
                // The writer is closed after writing, so the request body is sent before
                // responseCode is read.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }
                Result.success(conn.responseCode in 200..299)
            } catch (e: Exception) {
                // Errors are folded into false, like a non-2xx status.
                Result.success(false)
            }
        }

}
