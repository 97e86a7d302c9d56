package com.dalmeria.app.data.remote

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Suspend calls that update the user profile, upload an avatar and register a
// device push token, each run on the IO dispatcher.
class ApiClient {

    // ── Profile ──────────────────────────────────────────────────────────────

    suspend fun updateProfile(
        token: String,
        displayName: String,
        bio: String,
        location: String,
        skills: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/user/profile", "PATCH", token)
            val payload = JSONObject().apply {
                put("displayName", displayName)
                put("bio", bio)
                put("location", location)
                put("skills", skills)
            }
            // The body must be fully written before responseCode is read, since reading the status
            // sends the request.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()); it.flush() }
            val code = conn.responseCode
            if (code in 200..299) Result.success(true)
            else Result.failure(Exception("Profile update could not be saved."))
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable. Check your connection."))
        } catch (e: Exception) {
            // The IOException branch runs first, so this only sees non-network errors such as JSON
            // or connection setup failures, and keeps their message when present.
            Result.failure(Exception(e.message ?: "Update failed."))
        }
    }

    suspend fun uploadAvatar(token: String, base64DataUri: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/user/avatar", "POST", token)
            val payload = JSONObject().apply { put("image", base64DataUri) }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()); it.flush() }
            
            val code = conn.responseCode
            // The body is read for both outcomes because the error branch also parses it for a
            // server message.
            val responseText = readStream(conn)
            
            if (code in 200..299) {
                // A 2xx body without "avatarUrl" yields an empty string as a success, not a
                // failure.
                val avatarUrl = JSONObject(responseText).optString("avatarUrl", "")
                Result.success(avatarUrl)
            } else {
                val json = try { JSONObject(responseText) } catch (e: Exception) { null }
                // An error body that is not JSON, or JSON without a non-empty "error" field, falls
                // back to the generic message.
                val errorMsg = json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Failed to upload avatar."
                Result.failure(Exception(errorMsg))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Network error uploading photo."))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Avatar upload error."))
        }
    }

    // ── Push Notifications ───────────────────────────────────────────────────

    suspend fun registerDevicePushToken(token: String, deviceToken: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/notifications", "POST", token)
                val payload = JSONObject().apply {
                    put("action", "registerDevice")
                    put("token", deviceToken)
                    put("platform", "android")
                }
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()); it.flush() }
                
                val code = conn.responseCode
                // Any status outside 200..299 is reported as false, not as an error.
                Result.success(code in 200..299)
            } catch (e: Exception) {
                // Every failure, including a network error, returns success(false) rather than a
                // failure, so callers cannot tell a rejected token from an offline device.
                Result.success(false)
            }
        }
}
