/*
 * Holds one immutable snapshot of what the main screen shows: navigation, loading and error flags,
 * the signed-in user, the content lists, download progress, and Discord linking. Every property
 * has a default, so MainUiState() with no arguments is a complete starting state with empty lists,
 * null optional items and false flags. Being a data class, it gets generated equals and copy, so a
 * new state is made by copying with only the changed fields.
 */
package com.dalmeria.app.ui.main

import com.dalmeria.app.data.model.ActiveSessionItem
import com.dalmeria.app.data.model.AppReleaseInfo
import com.dalmeria.app.data.model.CardItem
import com.dalmeria.app.data.model.CommunityMessage
import com.dalmeria.app.data.model.DiscordAccountInfo
import com.dalmeria.app.data.model.DiscordStatus
import com.dalmeria.app.data.model.DiscordVerificationTokenInfo
import com.dalmeria.app.data.model.DownloadHistoryItem
import com.dalmeria.app.data.model.NotificationItem
import com.dalmeria.app.data.model.PairedDevice
import com.dalmeria.app.data.model.ProjectItem
import com.dalmeria.app.data.model.SupportMessage
import com.dalmeria.app.data.model.SupportTicket
import com.dalmeria.app.data.model.UserProfile

/**
 * The class does not tie related fields together, such as selectedTicket with ticketMessages or
 * isDownloading with downloadProgress and activeDownloadFilename. Any copy that changes one of
 * these must also set the others, or the state will disagree with itself. errorMessage and
 * successMessage are independent too, so both can be non-null at once.
 */
data class MainUiState(
    val activeTab: Int = 0,
    val isLoading: Boolean = false,
    val isNetworkError: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val userProfile: UserProfile? = null,
    val isLoggedIn: Boolean = false,
    val projects: List<ProjectItem> = emptyList(),
    val chatMessages: List<CommunityMessage> = emptyList(),
    val activePresence: Int = 1,
    val isSubmitting: Boolean = false,
    val cards: List<CardItem> = emptyList(),
    val tickets: List<SupportTicket> = emptyList(),
    val selectedTicket: SupportTicket? = null,
    val ticketMessages: List<SupportMessage> = emptyList(),
    val isLoadingTicketMessages: Boolean = false,
    val notifications: List<NotificationItem> = emptyList(),
    val unreadNotifications: Int = 0,
    val showNotificationsSheet: Boolean = false,
    val notificationsDismissed: Boolean = false,
    val isPushEnabled: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val updateInfo: AppReleaseInfo? = null,
    val updatePromptDismissed: Boolean = false,
    val pairedDevices: List<PairedDevice> = emptyList(),
    val isControllingDevice: Boolean = false,
    val downloads: List<DownloadHistoryItem> = emptyList(),
    val isDownloading: Boolean = false,
    val downloadProgress: Float = 0f,
    val activeDownloadFilename: String? = null,
    val activeSessions: List<ActiveSessionItem> = emptyList(),
    val discordStatus: DiscordStatus = DiscordStatus(),
    val discordVerificationToken: DiscordVerificationTokenInfo? = null,
    val isGeneratingDiscordCode: Boolean = false,
    val discordAccount: DiscordAccountInfo? = null,
    val discordVerifyErrorMessage: String? = null,
    val discordVerifySuccessMessage: String? = null
)
