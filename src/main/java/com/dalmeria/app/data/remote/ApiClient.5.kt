package com.dalmeria.app.data.remote

import com.dalmeria.app.data.model.SupportTicket
import java.io.IOException
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Support ticket calls run on the IO dispatcher and report failures through Result.
class ApiClient {

    suspend fun getSupportTickets(token: String): Result<List<SupportTicket>> = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("/api/support/tickets", "GET", token)
            val code = conn.responseCode
            val responseText = readStream(conn)

            // Any status outside 200..299 becomes a generic failure; the response body is read but
            // not used on this path.
            if (code in 200..299) {
                val json = JSONObject(responseText)
                // A missing "tickets" key yields an empty list rather than a failure.
                val ticketsArray = json.optJSONArray("tickets") ?: JSONArray()
                val ticketsList = mutableListOf<SupportTicket>()

                for (i in 0 until ticketsArray.length()) {
                    // getJSONObject throws if an element is not an object, so one malformed entry
                    // fails the whole load through the generic catch.
                    val item = ticketsArray.getJSONObject(i)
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
            // IOException is caught before Exception so transport errors get the reconnect message
            // instead of the raw exception.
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

            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val code = conn.responseCode
            val responseText = readStream(conn)

            if (code in 200..299) {
                val json = JSONObject(responseText)
                // getJSONObject throws if "ticket" is absent, turning a 2xx without it into a
                // failure.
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
                // A non-JSON error body falls back to the same default message instead of
                // throwing.
                val errorMsg = try {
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
}
