package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.CommunityFeed
import com.dalmeria.app.data.model.CommunityMessage
import com.dalmeria.app.data.model.NotificationItem
import java.io.IOException
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiClient {

    suspend fun getNotifications(token: String): Result<Pair<List<NotificationItem>, Int>> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/notifications", "GET", token)
            val code = conn.responseCode
            // The body is read before the status check so the same text is available for parsing;
            // it is parsed only on a 2xx code.
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                val unreadCount = json.optInt("unreadCount", 0)
                // A missing notifications array yields an empty list while unreadCount still comes
                // from the response, defaulting to 0.
                val arr = json.optJSONArray("notifications") ?: JSONArray()
                val list = mutableListOf<NotificationItem>()
                for (i in 0 until arr.length()) {
                    // getJSONObject throws on a non-object entry, which fails the whole call
                    // through the general catch.
                    val objNotif = arr.getJSONObject(i)
                    list.add(
                        NotificationItem(
                            id = objNotif.optString("id", ""),
                            title = objNotif.optString("title", ""),
                            message = objNotif.optString("message", ""),
                            read = objNotif.optBoolean("read", false),
                            createdAt = objNotif.optString("createdAt", "")
                        )
                    )
                }
                return@withContext Result.success(Pair(list, unreadCount))
            } else {
                return@withContext Result.failure(Exception("Could not load notifications."))
            }
        } catch (e: IOException) {
            return@withContext Result.failure(Exception("Network unavailable."))
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    // A null id marks every notification as read.
    suspend fun markNotificationRead(token: String, id: String?): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/notifications", "PATCH", token)
            val body = JSONObject()
            if (id != null) {
                body.put("id", id)
            } else {
                body.put("markAll", true)
            }
            // The body must be fully written and flushed before responseCode is read, since
            // reading the code sends the request.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            val code = conn.responseCode
            return@withContext Result.success(code in 200..299)
        } catch (e: Exception) {
            // Any failure, including a network error, is reported as a successful false rather
            // than a failure, so callers only ever see true or false.
            return@withContext Result.success(false)
        }
    }

    suspend fun getCommunityMessages(): Result<CommunityFeed> = withContext(Dispatchers.IO) {
        try {
            // No token is passed, so this request goes out without the caller's credentials.
            val conn = openConnection("/api/community/messages", "GET")
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                // A response without activePresence reports 1, not 0.
                val presence = json.optInt("activePresence", 1)
                val arr = json.optJSONArray("messages") ?: JSONArray()
                val list = mutableListOf<CommunityMessage>()
                for (i in 0 until arr.length()) {
                    val msgObj = arr.getJSONObject(i)
                    // A missing user object falls back to "member", "Member" and "USER" rather
                    // than failing the whole feed.
                    val userObj = msgObj.optJSONObject("user")
                    list.add(
                        CommunityMessage(
                            id = msgObj.optString("id", ""),
                            userId = msgObj.optString("userId", ""),
                            username = userObj?.optString("username", "member") ?: "member",
                            displayName = userObj?.optString("displayName", "Member") ?: "Member",
                            avatarUrl = if (userObj != null && !userObj.isNull("avatarUrl")) userObj.optString("avatarUrl") else null,
                            role = userObj?.optString("role", "USER") ?: "USER",
                            content = msgObj.optString("content", ""),
                            createdAt = msgObj.optString("createdAt", "")
                        )
                    )
                }
                return@withContext Result.success(CommunityFeed(list, presence))
            } else {
                return@withContext Result.failure(Exception("Unable to load chat messages."))
            }
        } catch (e: IOException) {
            return@withContext Result.failure(Exception("Network unavailable. Reconnecting..."))
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

}
