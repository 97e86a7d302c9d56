/*
 * Declares the data contract the UI layer works against: sign-in state, profile, devices, projects
 * and cards, community and notifications, support tickets, Discord linking, sessions and download
 * history. Most operations are suspend functions returning a Result, so callers check success or
 * failure on the returned value. The auth token, current user and notification-dismissed flag are
 * exposed as StateFlows for observers to collect, while everything else is fetched on demand. Only
 * isLoggedIn and dismissNotificationPrompt are plain, non-suspending calls.
 */
package com.dalmeria.app.data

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
import kotlinx.coroutines.flow.StateFlow

interface DataRepository {
    // Auth State
    fun isLoggedIn(): Boolean
    /**
     * Held as a StateFlow of the session token, null while signed out.
     */
    val authToken: StateFlow<String?>
    suspend fun login(identifier: String, pass: String): Result<AuthResult>
    suspend fun logout()
    /**
     * The Result can succeed with null, which is an outcome distinct from a failed check.
     */
    suspend fun checkLatestRelease(): Result<AppReleaseInfo?>

    // User Profile
    val currentUser: StateFlow<UserProfile?>
    suspend fun refreshProfile(): Result<UserProfile>
    suspend fun updateProfile(displayName: String, bio: String, location: String, skills: String): Result<Boolean>
    /**
     * Expects the image already encoded as a base64 data URI string rather than raw bytes.
     */
    suspend fun uploadAvatar(base64DataUri: String): Result<String>

    // Remote Devices
    suspend fun getPairedDevices(): Result<List<PairedDevice>>
    suspend fun controlDevice(deviceId: String, projectId: String, action: String): Result<Boolean>

    // Projects & Cards
    suspend fun getProjects(): Result<List<ProjectItem>>
    suspend fun getCards(): Result<List<CardItem>>

    // Community & Notifications
    suspend fun getCommunityFeed(): Result<CommunityFeed>
    /**
     * The pair carries the notification items and the unread count.
     */
    suspend fun getNotifications(): Result<Pair<List<NotificationItem>, Int>>
    /**
     * Observable flag exposed alongside dismissNotificationPrompt, the non-suspending call
     * declared next to it.
     */
    val notificationsDismissed: StateFlow<Boolean>
    fun dismissNotificationPrompt()
    suspend fun sendChatMessage(content: String): Result<CommunityMessage>
    /**
     * The id defaults to null, so callers can omit it when no single notification is named.
     */
    suspend fun markNotificationsRead(id: String? = null): Result<Boolean>
    suspend fun registerPushToken(token: String): Result<Boolean>
    suspend fun unregisterPushToken(token: String): Result<Boolean>

    // Support
    suspend fun getSupportTickets(): Result<List<SupportTicket>>
    suspend fun createSupportTicket(category: String, subject: String, desc: String): Result<SupportTicket>
    /**
     * Looked up by ticket number, and returns the ticket together with its message list in one
     * pair.
     */
    suspend fun getTicketDetails(ticketNumber: String): Result<Pair<SupportTicket, List<SupportMessage>>>
    suspend fun sendSupportReply(ticketNumber: String, text: String): Result<SupportMessage>

    // External Integrations (Discord Linking)
    suspend fun getDiscordStatus(): Result<DiscordStatus>
    suspend fun generateDiscordVerifyCode(): Result<DiscordGenerateVerifyTokenResponse>
    suspend fun getDiscordVerifyStatus(): Result<DiscordVerifyStatusResponse>

    // Sessions
    suspend fun getActiveSessions(): Result<List<ActiveSessionItem>>
    suspend fun revokeSession(sessionId: String): Result<Boolean>

    // Download History
    suspend fun recordDownload(filename: String, sizeBytes: Long, category: String, sourceUrl: String?): Result<DownloadHistoryItem>
    suspend fun getDownloads(): Result<List<DownloadHistoryItem>>
    suspend fun clearDownloads(): Result<Boolean>
}
