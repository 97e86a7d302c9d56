/*
 * Wraps the server's JSON HTTP API for the Android app. Each suspend method opens one
 * HttpURLConnection through openConnection, optionally writes a JSON body, reads the status and
 * body through readStream, and maps the JSON onto the app's model classes. Every public method
 * moves its blocking I/O onto Dispatchers.IO, so callers may invoke it from the main thread. The
 * only shared state is the base-URL provider, which is re-read on each request. Errors are folded
 * into Result values: many methods turn network faults into user-facing messages, while the
 * status, push and session calls report a default or false instead of a failure.
 */
package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.ActiveSessionItem
import com.dalmeria.app.data.model.AppReleaseInfo
import com.dalmeria.app.data.model.AuthResult
import com.dalmeria.app.data.model.CardItem
import com.dalmeria.app.data.model.CommunityFeed
import com.dalmeria.app.data.model.CommunityMessage
import com.dalmeria.app.data.model.DiscordAccountInfo
import com.dalmeria.app.data.model.DiscordGenerateVerifyTokenResponse
import com.dalmeria.app.data.model.DiscordStatus
import com.dalmeria.app.data.model.DiscordVerificationTokenInfo
import com.dalmeria.app.data.model.DiscordVerifyStatusResponse
import com.dalmeria.app.data.model.DownloadHistoryItem
import com.dalmeria.app.data.model.ManagedProjectInfo
import com.dalmeria.app.data.model.NotificationItem
import com.dalmeria.app.data.model.PairedDevice
import com.dalmeria.app.data.model.ProjectItem
import com.dalmeria.app.data.model.ProjectWorkflow
import com.dalmeria.app.data.model.SupportMessage
import com.dalmeria.app.data.model.SupportTicket
import com.dalmeria.app.data.model.UserProfile
import com.dalmeria.app.data.model.WorkflowProcess
import com.dalmeria.app.data.model.WorkflowRun
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base URL is supplied as a function and invoked on every openConnection call, so a changed
 * server address applies from the next request without rebuilding the client. No connection, token
 * or response is kept between calls; each method builds and discards its own connection.
 */
class ApiClient(private val getBaseUrl: () -> String) {

    // ============================================================
    // HTTP HELPER
    // ============================================================

    private fun openConnection(
        endpoint: String,
        method: String,
        token: String? = null
    ): HttpURLConnection {
        // Whitespace is trimmed and one trailing slash is dropped before the endpoint, which
        // always begins with a slash, is appended. A base ending in "/" plus "/api/auth/login"
        // therefore gives a single slash between them rather than two. Only one trailing slash is
        // removed, so a base ending in "//" keeps one.
        val base = getBaseUrl().trim().removeSuffix("/")
        val url = URL("$base$endpoint")
        // Opening the connection only prepares the request; nothing goes over the network until a
        // caller writes to outputStream or reads responseCode, so every header below must be set
        // before either of those calls.
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // A server that does not accept within 12 seconds, or stalls more than 15 seconds while
        // the response is read, raises SocketTimeoutException. That is an IOException, so callers
        // with an IOException branch show their network message for it.
        conn.connectTimeout = 12_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "TheHub-Android/1.0")

        // Send the token in both auth headers
        if (!token.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("x-session-token", token)
        }

        // Only body-carrying methods get the JSON Content-Type and doOutput. HttpURLConnection
        // refuses getOutputStream while doOutput is false, so GET and DELETE callers must not
        // write a body, and a new PUT, POST or PATCH caller relies on this branch.
        when (method) {
            "PUT", "POST", "PATCH" -> {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
            }
        }
        return conn
    }

    /**
     * Reading responseCode here either returns the status already received or triggers the
     * exchange, so this may be called right after the body is written.
     */
    private fun readStream(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // Use errorStream for non-2xx responses, inputStream for success
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null when the server sent no error body, which makes the result an
        // empty string. Callers that pass that to JSONObject then hit a parse exception and fall
        // back to their fixed messages. use closes the reader and the stream under it.
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    // ============================================================
    // AUTH
    // ============================================================

    suspend fun login(identifier: String, password: String): Result<AuthResult> =
        withContext(Dispatchers.IO) {
            // A rejected sign-in, meaning any non-2xx status, still returns Result.success with
            // success = false and an error text. Result.failure is kept for transport errors and
            // unexpected parsing problems, so callers must check both the Result and the
            // AuthResult flag.
            try {
                val conn = openConnection("/api/auth/login", "POST")
                val body = JSONObject()
                    .put("identifier", identifier)
                    .put("password", password)
                // Writing and closing the body sends the request; it must finish before
                // responseCode is read below.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                    it.write(body.toString()); it.flush()
                }
                val code = conn.responseCode
                val responseText = readStream(conn)
                when {
                    code in 200..299 -> {
                        val json = JSONObject(responseText)
                        // When the server asks for a second factor, the result carries requires2FA
                        // = true and success = false with no token. Any other 2xx answer is
                        // treated as signed in, with the token field or an empty string if the
                        // server left it out.
                        if (json.optBoolean("requires2FA", false))
                            Result.success(AuthResult(success = false, requires2FA = true))
                        else Result.success(
                            AuthResult(success = true, token = json.optString("token", ""))
                        )
                    }
                    else -> {
                        // runCatching absorbs a body that is not JSON, such as the empty string
                        // readStream returns with no error stream. takeIf turns a blank error
                        // field into null so the fixed message is used instead.
                        val err = runCatching { JSONObject(responseText).optString("error") }.getOrNull()
                            ?.takeIf { it.isNotBlank() }
                        Result.success(AuthResult(success = false, error = err ?: "Unable to sign in. Please check your credentials."))
                    }
                }
            } catch (_: IOException) {
                // IOException, including timeouts and unknown hosts, gets a connectivity message.
                // It is caught before the general Exception branch, which would otherwise match it
                // too.
                Result.failure(Exception("Unable to reach TheHub. Please check your network connection."))
            } catch (e: Exception) {
                // Anything else, such as a JSONException from a malformed 2xx body, passes its own
                // message through, or a generic one when it has none.
                Result.failure(Exception(e.message ?: "Sign in failed."))
            }
        }

    suspend fun logout(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/auth/logout", "POST", token)
            // Reading responseCode is what sends the request; the status is ignored. Every
            // outcome, including a thrown exception, is reported as success(true), so a logout is
            // never reported as failed whatever the server answers.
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
                // UserProfile is built from positional arguments, so their order must match its
                // constructor parameters. Missing text fields fall back to empty strings, role to
                // USER, status to ACTIVE and both flags to false.
                val json = JSONObject(responseText)
                // getJSONObject throws when the response has no "user" object. That JSONException
                // lands in the generic catch below and its message becomes the failure text.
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
                // Every non-2xx status, an expired session included, maps to the same retry
                // message; the server's error text is not read.
                Result.failure(Exception("Could not load profile. Please try again."))
            }
        } catch (_: IOException) {
            Result.failure(Exception("Network unavailable. Please reconnect."))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Profile error."))
        }
    }

    // ── Profile ──────────────────────────────────────────────────────────────

    suspend fun updateProfile(
        token: String,
        displayName: String,
        bio: String,
        location: String,
        skills: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // All four fields are always sent. An empty argument goes out as an empty string
            // rather than being left out, so the caller passes the full current values, not only
            // the changed ones.
            val conn = openConnection("/api/user/profile", "PATCH", token)
            val payload = JSONObject().apply {
                put("displayName", displayName)
                put("bio", bio)
                put("location", location)
                put("skills", skills)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()); it.flush() }
            // Only the status is checked; the response body is never read.
            val code = conn.responseCode
            if (code in 200..299) Result.success(true)
            else Result.failure(Exception("Profile update could not be saved."))
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable. Check your connection."))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Update failed."))
        }
    }

    /**
     * base64DataUri is sent unchanged in the "image" field; no size or format check happens on
     * this side.
     */
    suspend fun uploadAvatar(token: String, base64DataUri: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/user/avatar", "POST", token)
            val payload = JSONObject().apply { put("image", base64DataUri) }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()); it.flush() }
            
            val code = conn.responseCode
            val responseText = readStream(conn)
            
            if (code in 200..299) {
                // A 2xx response without avatarUrl gives success with an empty string rather than
                // a failure.
                val avatarUrl = JSONObject(responseText).optString("avatarUrl", "")
                Result.success(avatarUrl)
            } else {
                // A body that is not JSON yields null here, and an empty error field is dropped by
                // takeIf; both cases use the fixed message.
                val json = try { JSONObject(responseText) } catch (e: Exception) { null }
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
                // Registration shares the notifications endpoint with the list and mark-read
                // calls; the "action" field selects the operation. unregisterDevicePushToken sends
                // the same shape with a different action.
                val conn = openConnection("/api/notifications", "POST", token)
                val payload = JSONObject().apply {
                    put("action", "registerDevice")
                    put("token", deviceToken)
                    put("platform", "android")
                }
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()); it.flush() }
                
                val code = conn.responseCode
                // This method never returns a failure: a non-2xx status gives success(false), and
                // any exception, network loss included, is swallowed into success(false) below.
                Result.success(code in 200..299)
            } catch (e: Exception) {
                Result.success(false)
            }
        }

    suspend fun getNotifications(token: String): Result<Pair<List<NotificationItem>, Int>> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/notifications", "GET", token)
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                // The unread count comes straight from the server and is not computed from the
                // list, so it can differ from the number of unread items returned.
                val unreadCount = json.optInt("unreadCount", 0)
                // A missing notifications array becomes an empty list. An element that is not an
                // object makes getJSONObject throw, and the whole call then fails with that
                // exception.
                val arr = json.optJSONArray("notifications") ?: JSONArray()
                val list = mutableListOf<NotificationItem>()
                for (i in 0 until arr.length()) {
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
            // Exceptions other than IOException are returned unchanged, so parse errors reach the
            // caller with their own type and message.
            return@withContext Result.failure(e)
        }
    }

    // A null id marks every notification as read.
    suspend fun markNotificationRead(token: String, id: String?): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/notifications", "PATCH", token)
            val body = JSONObject()
            // A non-null id sends {"id": id}; a null id sends {"markAll": true} instead, never
            // both keys.
            if (id != null) {
                body.put("id", id)
            } else {
                body.put("markAll", true)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            val code = conn.responseCode
            // As with registration, problems come back only as success(false): neither a non-2xx
            // status nor a thrown exception becomes a Result.failure.
            return@withContext Result.success(code in 200..299)
        } catch (e: Exception) {
            return@withContext Result.success(false)
        }
    }

    suspend fun getCommunityMessages(): Result<CommunityFeed> = withContext(Dispatchers.IO) {
        try {
            // No token is passed, so the feed is fetched without authentication.
            val conn = openConnection("/api/community/messages", "GET")
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                // activePresence defaults to 1 when the server omits it.
                val presence = json.optInt("activePresence", 1)
                val arr = json.optJSONArray("messages") ?: JSONArray()
                val list = mutableListOf<CommunityMessage>()
                for (i in 0 until arr.length()) {
                    val msgObj = arr.getJSONObject(i)
                    // A message without a user object is still listed, with the placeholders
                    // member and Member, role USER and no avatar. An avatarUrl that is JSON null
                    // also becomes null.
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

    suspend fun sendCommunityMessage(token: String, content: String): Result<CommunityMessage> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/community/messages", "POST", token)
                // This inner try catches failures while writing the body and returns before any
                // status is read; its message matches the outer IOException handler.
                try {
                    val body = JSONObject().apply {
                        put("content", content)
                    }
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                        writer.flush()
                    }
                } catch (e: IOException) {
                    return@withContext Result.failure(Exception("Connection lost while sending message."))
                }

                val code = conn.responseCode
                val response = readStream(conn)
                if (code !in 200..299) {
                    // The error text is read from a JSON body; a body that is not JSON gives null
                    // here and the fixed message is used.
                    val errorMessage = try {
                        JSONObject(response).optString("error")
                    } catch (e: Exception) {
                        null
                    }
                    return@withContext Result.failure(Exception(errorMessage ?: "Could not post message."))
                }

                // The created message comes back wrapped in a "message" object. getJSONObject
                // throws if it is missing, and the generic handler returns that as a failure.
                val json = JSONObject(response)
                val message = json.getJSONObject("message")
                // Missing author data falls back to me and Me, unlike the member and Member
                // placeholders used when the feed is listed.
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
            // feed=true is part of the endpoint string. The token is passed through as given, and
            // openConnection sends no auth headers when it is null or blank.
            val conn = openConnection("/api/cards?feed=true", "GET", token)
            val code = conn.responseCode
            val response = readStream(conn)
            // Any non-2xx status returns early with a fixed message; the body already read is not
            // inspected.
            if (code !in 200..299) return@withContext Result.failure(Exception("Unable to load cards."))
            
            val json = JSONObject(response)
            val arr: JSONArray = json.optJSONArray("cards") ?: JSONArray()
            val list = mutableListOf<CardItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val user = obj.optJSONObject("user")
                // Each card carries two avatars: avatarUrl from the card and authorAvatar from its
                // nested user object, each null when missing or JSON null. theme defaults to
                // minimal and isPublished to true.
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
                        username = user?.optString("username", "") ?: "",
                        displayName = user?.optString("displayName", "") ?: "",
                        authorAvatar = if (user != null && !user.isNull("avatarUrl")) user.optString("avatarUrl") else null
                    )
                )
            }
            Result.success(list)
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable. Cards will update when reconnected."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getSupportTickets(token: String): Result<List<SupportTicket>> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/support/tickets", "GET", token)
            val code = conn.responseCode
            val responseText = readStream(conn)

            if (code in 200..299) {
                val json = JSONObject(responseText)
                val ticketsArray = json.optJSONArray("tickets") ?: JSONArray()
                val ticketsList = mutableListOf<SupportTicket>()

                for (i in 0 until ticketsArray.length()) {
                    val item = ticketsArray.getJSONObject(i)
                    // SupportTicket is built positionally here in the order id, ticketNumber,
                    // category, subject, status, createdAt, updatedAt, the same order the named
                    // arguments in getSupportTicketDetails spell out.
                    ticketsList.add(
                        SupportTicket(
                            item.optString("id", ""),
                            item.optString("ticketNumber", ""),
                            item.optString("category", "General"),
                            item.optString("subject", ""),
                            item.optString("status", "OPEN"),
                            item.optString("createdAt", ""),
                            item.optString("updatedAt", "")
                        )
                    )
                }
                Result.success(ticketsList)
            } else {
                Result.failure(Exception("Could not load support tickets."))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable. Please reconnect."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun createSupportTicket(
        token: String,
        category: String,
        subject: String,
        description: String
    ): Result<SupportTicket> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/support/tickets", "POST", token)
            val payload = JSONObject()
            payload.put("category", category)
            payload.put("subject", subject)
            payload.put("description", description)

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val code = conn.responseCode
            val responseText = readStream(conn)

            if (code in 200..299) {
                val json = JSONObject(responseText)
                // If the returned ticket lacks category or subject, the values just submitted are
                // used, so the result still shows what the user entered.
                val item = json.getJSONObject("ticket")
                Result.success(
                    SupportTicket(
                        item.optString("id", ""),
                        item.optString("ticketNumber", ""),
                        item.optString("category", category),
                        item.optString("subject", subject),
                        item.optString("status", "OPEN"),
                        item.optString("createdAt", ""),
                        item.optString("updatedAt", "")
                    )
                )
            } else {
                val errorMsg = try {
                    // The default in optString covers a JSON body without an error key; a body
                    // that is not JSON goes to the catch and uses the same fixed text.
                    JSONObject(responseText).optString("error", "Unable to create support ticket.")
                } catch (e: Exception) {
                    "Unable to create support ticket."
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Network error submitting ticket."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetches the details and messages of a support ticket from GET /api/support/tickets/[ticketNumber]
     */
    suspend fun getSupportTicketDetails(token: String, ticketNumber: String): Result<Pair<SupportTicket, List<SupportMessage>>> = withContext(Dispatchers.IO) {
        try {
            // ticketNumber is placed into the path without encoding, so a value containing "/" or
            // "?" would change which URL is requested.
            val conn = openConnection("/api/support/tickets/$ticketNumber", "GET", token)
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                val ticketObj = json.getJSONObject("ticket")
                val ticket = SupportTicket(
                    id = ticketObj.optString("id", ""),
                    ticketNumber = ticketObj.optString("ticketNumber", ""),
                    category = ticketObj.optString("category", "General"),
                    subject = ticketObj.optString("subject", ""),
                    status = ticketObj.optString("status", "OPEN"),
                    createdAt = ticketObj.optString("createdAt", ""),
                    updatedAt = ticketObj.optString("updatedAt", "")
                )
                // Messages are read from inside the ticket object, not from the response root; a
                // missing array gives a ticket with no messages.
                val msgsArray = ticketObj.optJSONArray("messages") ?: JSONArray()
                val msgsList = mutableListOf<SupportMessage>()
                for (i in 0 until msgsArray.length()) {
                    val m = msgsArray.getJSONObject(i)
                    msgsList.add(
                        SupportMessage(
                            id = m.optString("id", ""),
                            senderRole = m.optString("senderRole", "USER"),
                            senderName = m.optString("senderName", "User"),
                            message = m.optString("message", ""),
                            createdAt = m.optString("createdAt", "")
                        )
                    )
                }
                Result.success(Pair(ticket, msgsList))
            } else {
                Result.failure(Exception("Could not load ticket details."))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable. Please reconnect."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends a support ticket message via POST /api/support/tickets/[ticketNumber]/messages
     */
    suspend fun sendSupportMessage(token: String, ticketNumber: String, message: String): Result<SupportMessage> = withContext(Dispatchers.IO) {
        try {
            // Posts under the same unencoded ticketNumber path that getSupportTicketDetails reads.
            val conn = openConnection("/api/support/tickets/$ticketNumber/messages", "POST", token)
            val payload = JSONObject().apply {
                put("message", message)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                // The reply comes back in a "message" object. Fields missing from it fall back to
                // the text just sent, the sender name You and the role USER.
                val m = json.getJSONObject("message")
                Result.success(
                    SupportMessage(
                        id = m.optString("id", ""),
                        senderRole = m.optString("senderRole", "USER"),
                        senderName = m.optString("senderName", "You"),
                        message = m.optString("message", message),
                        createdAt = m.optString("createdAt", "")
                    )
                )
            } else {
                // Same handling as uploadAvatar: a body that is not JSON, or an empty error field,
                // gives the fixed message.
                val errResp = try { JSONObject(responseText) } catch (e: Exception) { null }
                val errMsg = errResp?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Error sending ticket reply."
                Result.failure(Exception(errMsg))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Connection lost while sending reply."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetches list of public projects from GET /api/projects
     */
    suspend fun getProjects(): Result<List<ProjectItem>> = withContext(Dispatchers.IO) {
        try {
            // No token is passed, so only the project list the server serves without
            // authentication is returned.
            val conn = openConnection("/api/projects", "GET")
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                val array = json.optJSONArray("projects") ?: JSONArray()
                val list = mutableListOf<ProjectItem>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    // tagline falls back to description and then to an empty string, so a project
                    // without a tagline still shows its description. A missing owner object gives
                    // empty owner names.
                    val ownerObj = item.optJSONObject("owner")
                    list.add(
                        ProjectItem(
                            id = item.optString("id", ""),
                            title = item.optString("title", ""),
                            slug = item.optString("slug", ""),
                            tagline = item.optString("tagline", item.optString("description", "")),
                            category = item.optString("category", "SOFTWARE"),
                            ownerUsername = ownerObj?.optString("username", "") ?: "",
                            ownerDisplayName = ownerObj?.optString("displayName", "") ?: ""
                        )
                    )
                }
                Result.success(list)
            } else {
                Result.failure(Exception("Unable to load projects."))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable. Showing offline state."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getPairedDevices(token: String): Result<List<PairedDevice>> = withContext(Dispatchers.IO) {
        try {
            val connection = openConnection("/api/account/devices", "GET", token)
            val code = connection.responseCode
            val responseStr = readStream(connection)

            if (code in 200..299) {
                val root = JSONObject(responseStr)
                val devicesArr = root.optJSONArray("devices") ?: JSONArray()
                val list = mutableListOf<PairedDevice>()

                for (i in 0 until devicesArr.length()) {
                    val obj = devicesArr.getJSONObject(i)
                    // The response nests three levels: devices, each with managedProjects, each
                    // with workflows. Each level turns a missing array into an empty one, but an
                    // element that is not an object throws and fails the whole call.
                    val projArr = obj.optJSONArray("managedProjects") ?: JSONArray()
                    val projects = mutableListOf<ManagedProjectInfo>()
                    for (k in 0 until projArr.length()) {
                        val p = projArr.getJSONObject(k)
                        val wfArr = p.optJSONArray("workflows") ?: JSONArray()
                        val workflows = (0 until wfArr.length()).map { w ->
                            val wf = wfArr.getJSONObject(w)
                            // process and currentRun are optional objects and become null when
                            // absent; lastRunText is null when missing or JSON null.
                            val proc = wf.optJSONObject("process")
                            val run = wf.optJSONObject("currentRun")
                            ProjectWorkflow(
                                id = wf.optString("id", ""),
                                label = wf.optString("label", ""),
                                lastRunText = if (wf.has("lastRunText") && !wf.isNull("lastRunText")) wf.optString("lastRunText") else null,
                                process = proc?.let { WorkflowProcess(it.optString("id", ""), it.optString("status", "")) },
                                currentRun = run?.let { WorkflowRun(it.optString("status", "")) }
                            )
                        }
                        // Nullable fields use has plus isNull, so a missing key and a JSON null
                        // both become null rather than optInt's 0. For example "port": null gives
                        // null, while "port": 3000 gives 3000. status defaults to RUNNING and
                        // statusColor to GREEN.
                        projects.add(
                            ManagedProjectInfo(
                                id = p.optString("id", ""),
                                title = p.optString("title", ""),
                                slug = p.optString("slug", ""),
                                status = p.optString("status", "RUNNING"),
                                port = if (p.has("port") && !p.isNull("port")) p.optInt("port") else null,
                                path = if (p.has("path") && !p.isNull("path")) p.optString("path") else null,
                                statusColor = p.optString("statusColor", "GREEN"),
                                description = if (p.has("description") && !p.isNull("description")) p.optString("description") else null,
                                workflows = workflows
                            )
                        )
                    }

                    // Device hardware fields follow the same rule: memoryFreeMb null or missing
                    // gives null, and 2048 gives 2048. Disk sizes are read as Double, name
                    // defaults to Windows PC and status to OFFLINE.
                    list.add(
                        PairedDevice(
                            id = obj.optString("id", ""),
                            name = obj.optString("name", "Windows PC"),
                            platform = obj.optString("platform", "WINDOWS"),
                            hostname = if (obj.isNull("hostname")) null else obj.optString("hostname"),
                            ipAddress = if (obj.isNull("ipAddress")) null else obj.optString("ipAddress"),
                            cpuModel = if (obj.isNull("cpuModel")) null else obj.optString("cpuModel"),
                            cpuCores = if (obj.has("cpuCores") && !obj.isNull("cpuCores")) obj.optInt("cpuCores") else null,
                            memoryTotalMb = if (obj.has("memoryTotalMb") && !obj.isNull("memoryTotalMb")) obj.optInt("memoryTotalMb") else null,
                            memoryFreeMb = if (obj.has("memoryFreeMb") && !obj.isNull("memoryFreeMb")) obj.optInt("memoryFreeMb") else null,
                            diskTotalGb = if (obj.has("diskTotalGb") && !obj.isNull("diskTotalGb")) obj.optDouble("diskTotalGb") else null,
                            diskFreeGb = if (obj.has("diskFreeGb") && !obj.isNull("diskFreeGb")) obj.optDouble("diskFreeGb") else null,
                            status = obj.optString("status", "OFFLINE"),
                            lastSeenAt = obj.optString("lastSeenAt", ""),
                            remoteManagementEnabled = obj.optBoolean("remoteManagementEnabled", false),
                            managedProjects = projects
                        )
                    )
                }
                Result.success(list)
            } else {
                Result.failure(Exception("Unable to load devices."))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable. Devices list could not load."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun controlDeviceProject(
        token: String,
        deviceId: String,
        projectId: String,
        action: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // deviceId, projectId and action are sent as given; no list of allowed actions is
            // checked on this side, and a refusal comes back only through the error handling
            // below.
            val connection = openConnection("/api/account/devices/control", "POST", token)
            val payload = JSONObject().apply {
                put("deviceId", deviceId)
                put("projectId", projectId)
                put("action", action)
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val code = connection.responseCode
            val responseStr = readStream(connection)

            if (code in 200..299) {
                Result.success(true)
            } else {
                // Falls back to a generic message when the body is not JSON or has no error text.
                val errMsg = try { JSONObject(responseStr).optString("error").ifEmpty { null } } catch (e: Exception) { null } ?: "Remote command rejected."
                Result.failure(Exception(errMsg))
            }
        } catch (e: IOException) {
            Result.failure(Exception("Network unavailable to send remote command."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Downloads ─────────────────────────────────────────────────────────────

    suspend fun getDownloads(token: String): Result<List<DownloadHistoryItem>> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/downloads", "GET", token)
                val code = conn.responseCode
                val body = readStream(conn)
                if (code in 200..299) {
                    val root = JSONObject(body)
                    // buildList collects the items into a read-only list; a missing downloads
                    // array gives an empty result.
                    val arr = root.optJSONArray("downloads") ?: JSONArray()
                    val result = buildList {
                        for (i in 0 until arr.length()) {
                            // fileSizeBytes is read with optLong and is null when missing or JSON
                            // null. filename defaults to file, category to DOCUMENT and status to
                            // COMPLETED.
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
            // The record is always sent with status COMPLETED, and sourceUrl is left out of the
            // body entirely when null.
            val conn = openConnection("/api/downloads", "POST", token)
            val body = JSONObject().apply {
                put("filename", filename)
                put("fileSizeBytes", sizeBytes)
                put("category", category)
                if (sourceUrl != null) put("sourceUrl", sourceUrl)
                put("status", "COMPLETED")
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(body.toString())
                w.flush()
            }
            val code = conn.responseCode
            val resp = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(resp)
                val d = json.getJSONObject("download")
                // Only id, createdAt and, when present, filename come from the server. Size,
                // category, sourceUrl and status repeat the arguments, so the returned item
                // reflects what was sent.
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
            // Every exception, network errors included, is returned unchanged; nothing here maps
            // them to a connectivity message.
            Result.failure(e)
        }
    }

    suspend fun clearDownloads(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // DELETE carries no body and targets the whole history. The result is false on a
            // non-2xx status or any exception, never a failure.
            val conn = openConnection("/api/downloads", "DELETE", token)
            val code = conn.responseCode
            Result.success(code in 200..299)
        } catch (e: Exception) {
            Result.success(false)
        }
    }

    suspend fun getActiveSessions(token: String): Result<List<ActiveSessionItem>> =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("/api/account/sessions", "GET", token)
                val code = conn.responseCode
                val body = readStream(conn)
                // Only a non-2xx status produces a failure. Exceptions, network loss and parse
                // errors included, become success with an empty list, so callers cannot tell a
                // failed load from having no sessions.
                if (code !in 200..299) return@withContext Result.failure(Exception("Unable to load sessions."))
                val json = JSONObject(body)
                val arr = json.optJSONArray("sessions") ?: JSONArray()
                val list = mutableListOf<ActiveSessionItem>()
                for (i in 0 until arr.length()) {
                    // optString on a JSON null returns the text "null" in Android's org.json, and
                    // a missing key gives an empty string. takeIf checks isNull so both cases
                    // become null.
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
                Result.success(emptyList())
            }
        }

    suspend fun revokeSession(token: String, sessionId: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                // sessionId goes into the query string without encoding. A non-2xx status gives
                // success(false), while a thrown exception becomes a failure, unlike the push and
                // download calls that report false for both.
                val conn = openConnection("/api/account/sessions?id=$sessionId", "DELETE", token)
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
                // Any non-2xx status, like any exception below, is reported as an unlinked
                // account, so a failed lookup looks the same as having no link.
                if (code !in 200..299) return@withContext Result.success(DiscordStatus(linked = false))
                val json = JSONObject(body)
                val linked = json.optBoolean("linked", false)
                // Without an account object, username and id stay null. When the object is
                // present, optString gives empty text for a missing key rather than null.
                // notifyEvents defaults to true.
                val account = json.optJSONObject("account")
                Result.success(
                    DiscordStatus(
                        linked = linked,
                        discordUsername = account?.optString("username"),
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
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }
                // Reading responseCode after the body is written sends the request. As with
                // registration, every problem ends as success(false).
                Result.success(conn.responseCode in 200..299)
            } catch (e: Exception) {
                Result.success(false)
            }
        }

    // ========================
    // Version / App Updates Check
    // ========================

    suspend fun checkLatestRelease(): Result<AppReleaseInfo?> = withContext(Dispatchers.IO) {
        try {
            // No token is passed; the release check works without a session.
            val conn = openConnection("/api/releases/latest", "GET")

            val code = conn.responseCode
            val responseText = readStream(conn)

            if (code in 200..299) {
                val json = JSONObject(responseText)
                // Only the android object is used. A missing object, a non-2xx status or any
                // exception all yield success(null), so null means no update information rather
                // than an error.
                val android = json.optJSONObject("android")
                if (android != null) {
                    // Missing fields fall back to versionCode 1, versionName 1.0.0 and empty notes
                    // and URL. sha256 is null when missing or JSON null, so a checksum is not
                    // always present.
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
            Result.success(null)
        }
    }

    // ========================
    // Discord Verification
    // ========================

    suspend fun getDiscordVerifyStatus(token: String): Result<DiscordVerifyStatusResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Reads the verification endpoint, which is separate from the account endpoint
                // used by getDiscordStatus and also reports any pending verification token.
                val conn = openConnection("/api/discord/verify", "GET", token)
                val code = conn.responseCode
                val responseText = readStream(conn)

                if (code in 200..299) {
                    val json = JSONObject(responseText)
                    val linked = json.optBoolean("linked", false)

                    val accountObj = json.optJSONObject("discordAccount")
                    val tokenObj = json.optJSONObject("activeToken")

                    // discordAccount and activeToken are independent optional objects; a response
                    // may carry either, both or neither, and each absent one becomes null.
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
                    // A non-2xx status, like any exception below, yields an unlinked result
                    // instead of a failure.
                    Result.success(DiscordVerifyStatusResponse(linked = false))
                }
            } catch (_: Exception) {
                Result.success(DiscordVerifyStatusResponse(linked = false))
            }
        }

    suspend fun generateDiscordVerifyCode(token: String): Result<DiscordGenerateVerifyTokenResponse> =
        withContext(Dispatchers.IO) {
            try {
                // A POST to the same path as the status call asks for a new code.
                val conn = openConnection("/api/discord/verify", "POST", token)
                // The body is an empty JSON object; no parameters are sent with the request.
                val body = JSONObject()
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
                    // A rejection by the server comes back as success with success = false and an
                    // error text; only thrown exceptions become a Result.failure.
                    val json = try { JSONObject(responseText) } catch (_: Exception) { null }
                    val err = json?.optString("error") ?: "Unable to generate Discord verification code."
                    Result.success(DiscordGenerateVerifyTokenResponse(success = false, error = err))
                }
            } catch (e: Exception) {
                // Unlike getDiscordVerifyStatus, exceptions here reach the caller as failures,
                // network errors included.
                Result.failure(e)
            }
        }
}
