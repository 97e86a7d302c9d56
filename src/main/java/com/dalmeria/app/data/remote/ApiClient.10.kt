package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.AppReleaseInfo
import com.dalmeria.app.data.model.DiscordAccountInfo
import com.dalmeria.app.data.model.DiscordGenerateVerifyTokenResponse
import com.dalmeria.app.data.model.DiscordVerificationTokenInfo
import com.dalmeria.app.data.model.DiscordVerifyStatusResponse
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each call runs on Dispatchers.IO, so callers may invoke these suspend functions from the main
 * thread.
 */
object ApiClient {

    // ========================
    // Version / App Updates Check
    // ========================

    suspend fun checkLatestRelease(): Result<AppReleaseInfo?> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/releases/latest", "GET")

            val code = conn.responseCode
            val responseText = readStream(conn)

            if (code in 200..299) {
                val json = JSONObject(responseText)
                val android = json.optJSONObject("android")
                if (android != null) {
                    // A JSON null for "sha256" must stay Kotlin null; optString would turn it into
                    // the text "null", so isNull is checked first.
                    Result.success(AppReleaseInfo(
                        versionCode = android.optInt("versionCode", 1),
                        versionName = android.optString("versionName", "1.0.0"),
                        releaseNotes = android.optString("releaseNotes", ""),
                        downloadUrl = android.optString("downloadUrl", ""),
                        webDownloadPage = android.optString("webDownloadPage", "https://arcade-downloads.example/download/android"),
                        sha256 = if (android.isNull("sha256")) null else android.optString("sha256")
                    ))
                } else {
                    Result.success(null)
                }
            } else {
                Result.success(null)
            }
        } catch (_: Exception) {
            // Every failure in the release check, including network errors and bad JSON, yields
            // success(null), so callers cannot tell "no release info" apart from "request failed".
            Result.success(null)
        }
    }

    // ========================
    // Discord Verification
    // ========================

    suspend fun getDiscordVerifyStatus(token: String): Result<DiscordVerifyStatusResponse> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/discord/verify", "GET", token)
                val code = conn.responseCode
                val responseText = readStream(conn)

                if (code in 200..299) {
                    val json = JSONObject(responseText)
                    val linked = json.optBoolean("linked", false)

                    val accountObj = json.optJSONObject("discordAccount")
                    val tokenObj = json.optJSONObject("activeToken")

                    // A missing "discordAccount" or "activeToken" object leaves that field null
                    // while "linked" is still reported.
                    val account = if (accountObj != null) {
                        DiscordAccountInfo(
                            discordId = accountObj.optString("discordId"),
                            username = accountObj.optString("username"),
                            avatarUrl = if (accountObj.isNull("avatarUrl")) null else accountObj.optString("avatarUrl"),
                            linkedAt = accountObj.optString("linkedAt"),
                            guildMember = accountObj.optBoolean("guildMember", false)
                        )
                    } else null

                    val activeToken = if (tokenObj != null) {
                        DiscordVerificationTokenInfo(
                            token = tokenObj.optString("token"),
                            expiresAt = tokenObj.optString("expiresAt")
                        )
                    } else null

                    Result.success(DiscordVerifyStatusResponse(linked, account, activeToken))
                } else {
                    // Any non-2xx status is treated as not linked, and the response body is not
                    // inspected.
                    Result.success(DiscordVerifyStatusResponse(linked = false))
                }
            } catch (_: Exception) {
                // Status lookups never fail; any exception reads as not linked, so a network error
                // looks the same as an unlinked account.
                Result.success(DiscordVerifyStatusResponse(linked = false))
            }
        }

    suspend fun generateDiscordVerifyCode(token: String): Result<DiscordGenerateVerifyTokenResponse> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/discord/verify", "POST", token)
                // The POST carries an empty JSON object, since the server is given only the token.
                val body = JSONObject()
                // The body must be fully written and the writer closed before responseCode is
                // read, because reading the code sends the request.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }
                val code = conn.responseCode
                val responseText = readStream(conn)

                if (code in 200..299) {
                    val json = JSONObject(responseText)
                    Result.success(DiscordGenerateVerifyTokenResponse(
                        success = true,
                        token = json.optString("token"),
                        expiresAt = json.optString("expiresAt"),
                        instructions = json.optString("instructions")
                    ))
                } else {
                    val json = try { JSONObject(responseText) } catch (_: Exception) { null }
                    // optString returns an empty string, not null, when "error" is absent, so the
                    // fallback message is used only when the body fails to parse as JSON.
                    val err = json?.optString("error") ?: "Unable to generate Discord verification code."
                    // Server-side rejections come back as success with success = false; only
                    // thrown exceptions become Result.failure.
                    Result.success(DiscordGenerateVerifyTokenResponse(success = false, error = err))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

}
