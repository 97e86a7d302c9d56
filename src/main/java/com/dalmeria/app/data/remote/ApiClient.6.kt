package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.ProjectItem
import com.dalmeria.app.data.model.SupportMessage
import com.dalmeria.app.data.model.SupportTicket
import java.io.OutputStreamWriter
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each call runs on Dispatchers.IO and returns a Result, so callers handle failures without
 * try/catch.
 */
object ApiClient {

    /**
     * Fetches the details and messages of a support ticket from GET /api/support/tickets/[ticketNumber]
     */
    suspend fun getSupportTicketDetails(token: String, ticketNumber: String): Result<Pair<SupportTicket, List<SupportMessage>>> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/support/tickets/$ticketNumber", "GET", token)
            // Reading the status before the body lets non-2xx responses still be read and reported
            // as failures.
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                // Unlike the ticket fields below, a missing "ticket" object throws and ends up as
                // a failure through the generic Exception branch.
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
                // A ticket without a "messages" array yields an empty list rather than a failure.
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
        } catch (e: java.io.IOException) {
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
            val conn = openConnection("/api/support/tickets/$ticketNumber/messages", "POST", token)
            val payload = JSONObject().apply {
                put("message", message)
            }
            // Writing the body before reading responseCode matters: once the response code is read
            // the request is sent, so the payload has to be fully written and flushed first.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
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
                // Error bodies may not be JSON; a parse failure is turned into null here so the
                // generic message is used instead of throwing.
                val errResp = try { JSONObject(responseText) } catch (e: Exception) { null }
                // An empty "error" field is treated like a missing one, so the user never sees a
                // blank failure message.
                val errMsg = errResp?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Error sending ticket reply."
                Result.failure(Exception(errMsg))
            }
        } catch (e: java.io.IOException) {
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
            // No token is passed, so this request is made without authentication.
            val conn = openConnection("/api/projects", "GET")
            val code = conn.responseCode
            val responseText = readStream(conn)
            if (code in 200..299) {
                val json = JSONObject(responseText)
                val array = json.optJSONArray("projects") ?: JSONArray()
                val list = mutableListOf<ProjectItem>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val ownerObj = item.optJSONObject("owner")
                    list.add(
                        ProjectItem(
                            id = item.optString("id", ""),
                            title = item.optString("title", ""),
                            slug = item.optString("slug", ""),
                            description = item.optString("tagline", item.optString("description", "")),
                            category = item.optString("category", "SOFTWARE"),
                            ownerUsername = ownerObj?.optString("username", "") ?: "",
                            ownerName = ownerObj?.optString("displayName", "") ?: ""
                        )
                    )
                }
                Result.success(list)
            } else {
                Result.failure(Exception("Unable to load projects."))
            }
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Network unavailable. Showing offline state."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
