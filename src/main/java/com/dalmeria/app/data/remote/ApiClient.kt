package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.AuthResult
import com.dalmeria.app.data.model.UserProfile
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiClient(private val getBaseUrl: () -> String) {

    // ============================================================
    // HTTP HELPER
    // ============================================================

    private fun openConnection(
        endpoint: String,
        method: String,
        token: String? = null
    ): HttpURLConnection {
        // Trailing slash is dropped so an endpoint starting with "/" never yields "//"; the base
        // is re-read on every call, so a changed server address applies to the next request.
        val base = getBaseUrl().trim().removeSuffix("/")
        val url = URL("$base$endpoint")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 12_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "TheHub-Android/1.0")

        // Send the token in both auth headers
        if (!token.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("x-session-token", token)
        }

        when (method) {
            "PUT", "POST", "PATCH" -> {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Only body-carrying methods enable output; writing to outputStream on a GET
                // connection would turn it into a POST.
                conn.doOutput = true
            }
        }
        return conn
    }

    private fun readStream(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // Use errorStream for non-2xx responses, inputStream for success
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null when the server sends no body, which yields "" and lets callers
        // fall back to default messages.
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    // ============================================================
    // AUTH
    // ============================================================

    suspend fun login(identifier: String, password: String): Result<AuthResult> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/auth/login", "POST")
                val body = JSONObject()
                    .put("identifier", identifier)
                    .put("password", password)
                // use closes the writer and the underlying stream, which finishes the body before
                // responseCode is read.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                    it.write(body.toString()); it.flush()
                }
                val code = conn.responseCode
                val responseText = readStream(conn)
                // Server rejections come back as a successful Result carrying success = false,
                // while Result.failure is kept for transport or parsing problems.
                when {
                    code in 200..299 -> {
                        val json = JSONObject(responseText)
                        // A 2FA challenge is a 2xx response without a session; success stays false
                        // so callers don't treat it as signed in.
                        if (json.optBoolean("requires2FA", false))
                            Result.success(AuthResult(success = false, requires2FA = true))
                        else Result.success(
                            AuthResult(success = true, token = json.optString("token", ""))
                        )
                    }
                    else -> {
                        // A non-JSON error body (such as an HTML page) makes JSONObject throw;
                        // runCatching turns that into null so the generic message is used instead.
                        val err = runCatching { JSONObject(responseText).optString("error") }.getOrNull()
                            ?.takeIf { it.isNotBlank() }
                        Result.success(AuthResult(success = false, error = err ?: "Unable to sign in. Please check your credentials."))
                    }
                }
            } catch (_: IOException) {
                Result.failure(Exception("Unable to reach TheHub. Please check your network connection."))
            } catch (e: Exception) {
                Result.failure(Exception(e.message ?: "Sign in failed."))
            }
        }

    suspend fun logout(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/auth/logout", "POST", token)
            // Reading responseCode is what actually sends the request; the outcome is ignored and
            // every path reports success, so local sign-out never depends on the server.
            conn.responseCode  // fire and forget
            Result.success(true)
        } catch (_: Exception) { Result.success(true) }
    }

    // ============================================================
    // USER PROFILE / SETTINGS
    // ============================================================

    suspend fun getProfile(token: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/user/profile", "GET", token)
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                // getJSONObject throws when "user" is missing, which ends in the generic Exception
                // branch with JSONException's message.
                val userObj = json.getJSONObject("user")
                // Nullable fields stay null when the server sends JSON null or omits them
                val profile = UserProfile(
                    userObj.optString("id", ""),
                    userObj.optString("username", ""),
                    userObj.optString("displayName", ""),
                    userObj.optString("email", ""),
                    userObj.optString("role", "USER"),
                    userObj.optString("status", "ACTIVE"),
                    if (userObj.isNull("avatarUrl")) null else userObj.optString("avatarUrl"),
                    if (userObj.isNull("bio")) null else userObj.optString("bio"),
                    if (userObj.isNull("websiteUrl")) null else userObj.optString("websiteUrl"),
                    if (userObj.isNull("githubUrl")) null else userObj.optString("githubUrl"),
                    if (userObj.isNull("location")) null else userObj.optString("location"),
                    if (!userObj.isNull("skills")) userObj.optString("skills") else null,
                    userObj.optBoolean("vipRole", false),
                    userObj.optBoolean("chatRulesAgreed", false),
                    userObj.optString("createdAt", "")
                )
                Result.success(profile)
            } else {
                Result.failure(Exception("Could not load profile. Please try again."))
            }
        } catch (_: IOException) {
            Result.failure(Exception("Network unavailable. Please reconnect."))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Profile error."))
        }
    }

}
