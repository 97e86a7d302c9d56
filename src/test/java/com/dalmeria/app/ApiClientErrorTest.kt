/*
 * Each test builds an ApiClient from a lambda that gives the base URL, then checks the message
 * text a caller would receive.
 */
package com.dalmeria.app

import com.dalmeria.app.data.remote.ApiClient
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import thehub.StandInServer

/** ApiClient's error paths that the jobs rest on, against the stand-in and a server that answers HTML. */
class ApiClientErrorTest {
    @Test
    fun callWithoutSessionCarriesTheServersError() = runBlocking {
        val server = StandInServer.start(0)
        try {
            // No session matches this token, so the failed Result carries the server's own error
            // text.
            val result = ApiClient { server.url() }.sendCommunityMessage("no-such-session", "hello")
            assertEquals("Sign in required: no valid session token.", result.exceptionOrNull()?.message)
        } finally {
            server.stop()
        }
    }

    @Test
    fun nonJsonErrorBodyFallsBackToTheGenericMessages() = runBlocking {
        // Answers every path with a 502 and an HTML body, so there is no JSON error for the client
        // to read.
        val html = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        html.createContext("/") { ex ->
            val body = "<html>Bad gateway</html>".toByteArray()
            ex.sendResponseHeaders(502, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        html.start()
        try {
            val api = ApiClient { "http://127.0.0.1:${html.address.port}/" }
            // login still returns a successful Result, carrying success false and the generic
            // sign-in error, while sendCommunityMessage fails its Result with the generic post
            // error.
            val login = api.login("demo", "pw").getOrThrow()
            assertFalse(login.success)
            assertEquals("Unable to sign in. Please check your credentials.", login.error)
            assertEquals("Could not post message.", api.sendCommunityMessage("t", "hi").exceptionOrNull()?.message)
        } finally {
            html.stop(0)
        }
    }

    @Test
    fun unreachableServerGivesTheNetworkMessage() = runBlocking {
        val server = StandInServer.start(0)
        val url = server.url()
        // Stopping the server first leaves a URL with nothing listening on it, so the login call
        // cannot connect.
        server.stop()
        val result = ApiClient { url }.login("demo", "pw")
        assertEquals("Unable to reach TheHub. Please check your network connection.", result.exceptionOrNull()?.message)
    }
}
