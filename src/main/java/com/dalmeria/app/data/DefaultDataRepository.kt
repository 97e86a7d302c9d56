/*
 * Implements the app's data layer by pairing the locally stored sign-in session with remote
 * ApiClient calls. Most operations first read the stored token and then either pass it to the
 * matching ApiClient call or, when no token is stored, return at once with a failure or a neutral
 * success value, without any network call. Login, profile refresh, profile update and avatar
 * upload write results back into the AuthStore whose flows this class exposes. Logout contacts the
 * server before clearing the store. The repository keeps no state of its own beyond the two
 * injected collaborators.
 */
package com.dalmeria.app.data

import com.dalmeria.app.data.local.AuthStore
import com.dalmeria.app.data.model.ActiveSessionItem
import com.dalmeria.app.data.model.AppReleaseInfo
import com.dalmeria.app.data.model.AuthResult
import com.dalmeria.app.data.model.CardItem
import com.dalmeria.app.data.model.CommunityFeed
import com.dalmeria.app.data.model.CommunityMessage
import com.dalmeria.app.data.model.DiscordGenerateVerifyTokenResponse
import com.dalmeria.app.data.model.DiscordStatus
import com.dalmeria.app.data.model.DiscordVerifyStatusResponse
import com.dalmeria.app.data.model.DownloadHistoryItem
import com.dalmeria.app.data.model.NotificationItem
import com.dalmeria.app.data.model.PairedDevice
import com.dalmeria.app.data.model.ProjectItem
import com.dalmeria.app.data.model.SupportMessage
import com.dalmeria.app.data.model.SupportTicket
import com.dalmeria.app.data.model.UserProfile
import com.dalmeria.app.data.remote.ApiClient
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository combining the local AuthStore session state with remote calls through ApiClient.
 */
class DefaultDataRepository(
    private val authStore: AuthStore,
    private val apiClient: ApiClient
) : DataRepository {

    /**
     * These flows are the store's own flows, not copies, so observers see whatever the store
     * publishes after saveAuth, saveUser or clearAuth.
     */
    override val currentUser: StateFlow<UserProfile?> = authStore.user
    override val authToken: StateFlow<String?> = authStore.token
    override val notificationsDismissed: StateFlow<Boolean> = authStore.notificationsDismissed

    override fun isLoggedIn(): Boolean = authStore.isLoggedIn()

    /**
     * The API result is returned unchanged in every branch. The store is written only when the
     * call succeeded, auth.success is true and the token is not blank, so a successful Result with
     * success false leaves the session untouched.
     */
    override suspend fun login(identifier: String, pass: String): Result<AuthResult> {
        val loginResult = apiClient.login(identifier, pass)
        if (loginResult.isSuccess) {
            val auth = loginResult.getOrThrow()
            if (auth.success && !auth.token.isNullOrBlank()) {
                // Fetch user profile details using the new token
                val profileRes = apiClient.getProfile(auth.token)
                val finalProfile = profileRes.getOrNull()
                    // Fallback to basic record if detail fetch fails
                    ?: UserProfile(
                        id = "",
                        username = identifier,
                        displayName = identifier,
                        email = identifier
                    )
                // Token and profile are saved in a single call after the profile step, so a
                // successful login stores both together.
                authStore.saveAuth(auth.token, finalProfile)
            }
        }
        return loginResult
    }

    /**
     * Without a stored token this fails before any request. A failed fetch leaves the previously
     * stored user in place.
     */
    override suspend fun refreshProfile(): Result<UserProfile> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Not signed in"))
        val res = apiClient.getProfile(token)
        if (res.isSuccess) {
            authStore.saveUser(res.getOrThrow())
        }
        return res
    }

    /**
     * The returned value is the update's result, not the refresh's. A failed refresh is ignored,
     * so a successful update can leave a stale stored profile.
     */
    override suspend fun updateProfile(displayName: String, bio: String, location: String, skills: String): Result<Boolean> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Not signed in"))
        val res = apiClient.updateProfile(token, displayName, bio, location, skills)
        if (res.isSuccess) {
            refreshProfile()
        }
        return res
    }

    /**
     * Same pattern as updateProfile: the String returned comes from the upload, and the refresh
     * result is discarded.
     */
    override suspend fun uploadAvatar(base64DataUri: String): Result<String> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Not signed in"))
        val res = apiClient.uploadAvatar(token, base64DataUri)
        if (res.isSuccess) {
            refreshProfile()
        }
        return res
    }

    /**
     * The server logout is attempted only for a non-blank token, and its returned value is
     * discarded. The local session is cleared afterwards.
     */
    override suspend fun logout() {
        val token = authStore.getToken()
        if (!token.isNullOrBlank()) {
            apiClient.logout(token)
        }
        authStore.clearAuth()
    }

    /**
     * No token is read, so the feed is requested the same way whether or not the user is signed
     * in.
     */
    override suspend fun getCommunityFeed(): Result<CommunityFeed> {
        return apiClient.getCommunityMessages()
    }

    override suspend fun sendChatMessage(content: String): Result<CommunityMessage> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Please sign in to send messages."))
        return apiClient.sendCommunityMessage(token, content)
    }

    override suspend fun getCards(): Result<List<CardItem>> {
        // The token may be null here and is passed through as is, so cards are requested for
        // signed-out users too.
        return apiClient.getCards(authStore.getToken())
    }

    override suspend fun getSupportTickets(): Result<List<SupportTicket>> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Sign in required for support tickets."))
        return apiClient.getSupportTickets(token)
    }

    override suspend fun createSupportTicket(category: String, subject: String, desc: String): Result<SupportTicket> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Sign in required for support tickets."))
        return apiClient.createSupportTicket(token, category, subject, desc)
    }

    override suspend fun getTicketDetails(ticketNumber: String): Result<Pair<SupportTicket, List<SupportMessage>>> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Sign in required."))
        return apiClient.getSupportTicketDetails(token, ticketNumber)
    }

    override suspend fun sendSupportReply(ticketNumber: String, text: String): Result<SupportMessage> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Sign in required."))
        return apiClient.sendSupportMessage(token, ticketNumber, text)
    }

    override suspend fun getProjects(): Result<List<ProjectItem>> {
        return apiClient.getProjects()
    }

    /**
     * When signed out this reports success(false) rather than a failure, so callers see "not
     * registered" without an error path. unregisterPushToken follows the same rule.
     */
    override suspend fun registerPushToken(token: String): Result<Boolean> {
        val userToken = authStore.getToken() ?: return Result.success(false)
        return apiClient.registerDevicePushToken(userToken, token)
    }

    override suspend fun unregisterPushToken(token: String): Result<Boolean> {
        val userToken = authStore.getToken() ?: return Result.success(false)
        return apiClient.unregisterDevicePushToken(userToken, token)
    }

    override suspend fun checkLatestRelease(): Result<AppReleaseInfo?> {
        return apiClient.checkLatestRelease()
    }

    override suspend fun getNotifications(): Result<Pair<List<NotificationItem>, Int>> {
        // When signed out this yields an empty list with a count of 0 instead of an error.
        val token = authStore.getToken() ?: return Result.success(Pair(emptyList(), 0))
        return apiClient.getNotifications(token)
    }

    override suspend fun markNotificationsRead(id: String?): Result<Boolean> {
        val token = authStore.getToken() ?: return Result.success(false)
        return apiClient.markNotificationRead(token, id)
    }

    /**
     * This is purely local and makes no network call.
     */
    override fun dismissNotificationPrompt() {
        authStore.dismissNotificationPrompt()
    }

    /**
     * Device listing and control fail with "Not signed in" when no token is stored, so a caller
     * can tell this apart from an empty device list.
     */
    override suspend fun getPairedDevices(): Result<List<PairedDevice>> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Not signed in"))
        return apiClient.getPairedDevices(token)
    }

    override suspend fun controlDevice(deviceId: String, projectId: String, action: String): Result<Boolean> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Not signed in"))
        return apiClient.controlDeviceProject(token, deviceId, projectId, action)
    }

    override suspend fun getDownloads(): Result<List<DownloadHistoryItem>> {
        // When signed out, history reads as an empty list, but recordDownload below fails instead.
        val token = authStore.getToken() ?: return Result.success(emptyList())
        return apiClient.getDownloads(token)
    }

    override suspend fun recordDownload(filename: String, sizeBytes: Long, category: String, sourceUrl: String?): Result<DownloadHistoryItem> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Not signed in"))
        return apiClient.recordDownload(token, filename, sizeBytes, category, sourceUrl)
    }

    override suspend fun clearDownloads(): Result<Boolean> {
        // When signed out this reports success(true), treating an absent session as nothing left
        // to clear.
        val token = authStore.getToken() ?: return Result.success(true)
        return apiClient.clearDownloads(token)
    }

    override suspend fun getActiveSessions(): Result<List<ActiveSessionItem>> {
        // Signed-out users get an empty session list. revokeSession below fails instead, because
        // it targets a specific session.
        val token = authStore.getToken() ?: return Result.success(emptyList())
        return apiClient.getActiveSessions(token)
    }

    override suspend fun revokeSession(sessionId: String): Result<Boolean> {
        val token = authStore.getToken() ?: return Result.failure(Exception("Not signed in"))
        return apiClient.revokeSession(token, sessionId)
    }

    override suspend fun getDiscordStatus(): Result<DiscordStatus> {
        // When signed out this builds a DiscordStatus from false instead of calling the server.
        // getDiscordVerifyStatus follows the same rule.
        val token = authStore.getToken() ?: return Result.success(DiscordStatus(false))
        return apiClient.getDiscordStatus(token)
    }

    override suspend fun getDiscordVerifyStatus(): Result<DiscordVerifyStatusResponse> {
        val token = authStore.getToken() ?: return Result.success(DiscordVerifyStatusResponse(false))
        return apiClient.getDiscordVerifyStatus(token)
    }

    override suspend fun generateDiscordVerifyCode(): Result<DiscordGenerateVerifyTokenResponse> {
        // Generating a code needs a session, so the signed-out case is a failure rather than a
        // default value.
        val token = authStore.getToken() ?: return Result.failure(Exception("Not signed in"))
        return apiClient.generateDiscordVerifyCode(token)
    }
}
