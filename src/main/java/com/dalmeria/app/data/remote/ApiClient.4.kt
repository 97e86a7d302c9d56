package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.CardItem
import com.dalmeria.app.data.model.CommunityMessage
import java.io.IOException
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiClient {

    suspend fun sendCommunityMessage(token: String, content: String): Result<CommunityMessage> =
        withContext(Dispatchers.IO) {
            // Catch order matters: IOException must come before Exception so network loss maps to
            // a fixed message while JSON errors pass through unchanged.
            try {
                val conn = openConnection("/api/community/messages", "POST", token)
                try {
                    val body = JSONObject().apply {
                        put("content", content)
                    }
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                        writer.flush()
                    }
                } catch (e: IOException) {
                    // An IOException while writing the body is reported before any response is
                    // read, with the same wording as the outer handler.
                    return@withContext Result.failure(Exception("Connection lost while sending message."))
                }

                // Reading responseCode first means the status is known before the body is parsed;
                // non-2xx bodies are treated only as a possible error message.
                val code = conn.responseCode
                val response = readStream(conn)
                if (code !in 200..299) {
                    val errorMessage = try {
                        // optString returns an empty string, not null, when "error" is absent, so
                        // the fallback text below is used only when the body is not valid JSON.
                        JSONObject(response).optString("error")
                    } catch (e: Exception) {
                        null
                    }
                    return@withContext Result.failure(Exception(errorMessage ?: "Could not post message."))
                }

                val json = JSONObject(response)
                val message = json.getJSONObject("message")
                // The "user" object may be missing or null; each field then falls back to
                // placeholder values for the current sender.
                val user = message.optJSONObject("user")
                Result.success(
                    CommunityMessage(
                        id = message.optString("id", ""),
                        userId = message.optString("userId", ""),
                        username = user?.optString("username", "me") ?: "me",
                        displayName = user?.optString("displayName", "Me") ?: "Me",
                        avatarUrl = if (user != null && !user.isNull("avatarUrl")) user.optString("avatarUrl") else null,
                        role = user?.optString("role", "USER") ?: "USER",
                        content = message.optString("content", ""),
                        createdAt = message.optString("createdAt", "")
                    )
                )
            } catch (e: IOException) {
                Result.failure(Exception("Connection lost while sending message."))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // Fetches the card feed; the token is optional
    suspend fun getCards(token: String? = null): Result<List<CardItem>> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/cards?feed=true", "GET", token)
            val code = conn.responseCode
            val response = readStream(conn)
            // Any non-2xx status gives one generic message; the server's error body is not
            // inspected.
            if (code !in 200..299) return@withContext Result.failure(Exception("Unable to load cards."))
            
            val json = JSONObject(response)
            // A response without a "cards" array yields an empty list rather than a failure.
            val arr: JSONArray = json.optJSONArray("cards") ?: JSONArray()
            val list = mutableListOf<CardItem>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object entry, which fails the whole load instead
                // of skipping that item.
                val obj = arr.getJSONObject(i)
                val user = obj.optJSONObject("user")
                list.add(
                    CardItem(
                        id = obj.optString("id", ""),
                        slug = obj.optString("slug", ""),
                        title = obj.optString("title", ""),
                        bio = obj.optString("bio", ""),
                        avatarUrl = if (obj.isNull("avatarUrl")) null else obj.optString("avatarUrl"),
                        theme = obj.optString("theme", "minimal"),
                        viewsCount = obj.optInt("viewsCount", 0),
                        isPublished = obj.optBoolean("isPublished", true),
                        userUsername = user?.optString("username", "") ?: "",
                        userDisplayName = user?.optString("displayName", "") ?: "",
                        userAvatarUrl = if (user != null && !user.isNull("avatarUrl")) user.optString("avatarUrl") else null
                    )
                )
            }
            Result.success(list)
        } catch (e: IOException) {
            // Every other exception, including malformed JSON, is returned as-is.
            Result.failure(Exception("Network unavailable. Cards will update when reconnected."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
