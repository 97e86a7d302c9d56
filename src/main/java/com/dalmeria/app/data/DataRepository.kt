package com.dalmeria.app.data

import kotlinx.coroutines.flow.StateFlow

interface DataRepository {
    // Auth State
    fun isLoggedIn(): Boolean
    /**
     * Held as a StateFlow of the session token, null while signed out.
     */
    val authToken: StateFlow<String?>
    /**
     * Failures come back inside Result rather than as thrown exceptions, and the same holds for
     * every suspend call below.
     */
    suspend fun login(identifier: String, pass: String): Result<com.dalmeria.app.data.model.AuthResult>
    suspend fun logout()
    /**
     * A successful result may still hold null, so callers must tell "request failed" apart from
     * "nothing returned".
     */
    suspend fun checkLatestRelease(): Result<com.dalmeria.app.data.model.AppReleaseInfo?>

    // User Profile
    val currentUser: StateFlow<com.dalmeria.app.data.model.UserProfile?>
    suspend fun refreshProfile(): Result<com.dalmeria.app.data.model.UserProfile>
    suspend fun updateProfile(displayName: String, bio: String, location: String, skills: String): Result<Boolean>
    suspend fun uploadAvatar(base64DataUri: String): Result<String>

    // Remote Devices
    suspend fun getPairedDevices(): Result<List<com.dalmeria.app.data.model.PairedDevice>>
    suspend fun controlDevice(deviceId: String, projectId: String, action: String): Result<Boolean>

    // Projects & Cards
    suspend fun getProjects(): Result<List<com.dalmeria.app.data.model.ProjectItem>>
    suspend fun getCards(): Result<List<com.dalmeria.app.data.model.CardItem>>

    // Community & Notifications
    suspend fun getCommunityFeed(): Result<com.dalmeria.app.data.model.CommunityFeed>
    /**
     * Besides the list, the pair carries an Int alongside the notification items.
     */
    suspend fun getNotifications(): Result<Pair<List<com.dalmeria.app.data.model.NotificationItem>, Int>>
    /**
     * Exposed as a StateFlow so the UI can collect it and re-render after
     * dismissNotificationPrompt changes it.
     */
    val notificationsDismissed: StateFlow<Boolean>
    fun dismissNotificationPrompt()
    suspend fun sendChatMessage(content: String): Result<com.dalmeria.app.data.model.CommunityMessage>
    /**
     * The id defaults to null, so callers can omit it; which notifications that marks read is left
     * to the implementation.
     */
    suspend fun markNotificationsRead(id: String? = null): Result<Boolean>
    suspend fun registerPushToken(token: String): Result<Boolean>
    suspend fun unregisterPushToken(token: String): Result<Boolean>

    // Support
    suspend fun getSupportTickets(): Result<List<com.dalmeria.app.data.model.SupportTicket>>
    suspend fun createSupportTicket(category: String, subject: String, desc: String): Result<com.dalmeria.app.data.model.SupportTicket>
    suspend fun getTicketDetails(ticketNumber: String): Result<Pair<com.dalmeria.app.data.model.SupportTicket, List<com.dalmeria.app.data.model.SupportMessage>>>
    suspend fun sendSupportReply(ticketNumber: String, text: String): Result<com.dalmeria.app.data.model.SupportMessage>

    // External Integrations (Discord Linking)
    suspend fun getDiscordStatus(): Result<com.dalmeria.app.data.model.DiscordStatus>
    suspend fun generateDiscordVerifyCode(): Result<com.dalmeria.app.data.model.DiscordGenerateVerifyTokenResponse>
    suspend fun getDiscordVerifyStatus(): Result<com.dalmeria.app.data.model.DiscordVerifyStatusResponse>

    // Sessions
    suspend fun getActiveSessions(): Result<List<com.dalmeria.app.data.model.ActiveSessionItem>>
    suspend fun revokeSession(sessionId: String): Result<Boolean>

    // Download History
    suspend fun recordDownload(filename: String, sizeBytes: Long, category: String, sourceUrl: String?): Result<com.dalmeria.app.data.model.DownloadHistoryItem>
    suspend fun getDownloads(): Result<List<com.dalmeria.app.data.model.DownloadHistoryItem>>
    suspend fun clearDownloads(): Result<Boolean>
}
