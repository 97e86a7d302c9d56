/*
 * Holds the main screen's state as one immutable MainUiState inside a StateFlow, and changes it
 * only through copy-based updates made by the public actions below. Each action launches a
 * coroutine in viewModelScope, calls the repository, and folds the returned Result into the state:
 * result fields on success, and an error message or network flag on failure. The success and
 * failure branches never both run, because exceptionOrNull is null whenever isSuccess holds.
 * Construction starts two repository collections, then loads data and checks for updates. Many
 * loaders return early unless the repository reports a signed-in user, and logout clears the
 * account-specific fields again.
 */
package com.dalmeria.app.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalmeria.app.data.DataRepository
import com.dalmeria.app.data.model.DiscordStatus
import com.dalmeria.app.data.model.DiscordVerificationTokenInfo
import com.dalmeria.app.data.model.SupportTicket

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val repository: DataRepository
) : ViewModel() {

    /**
     * Mutable source of truth. Every write goes through update, which applies each change to the
     * latest value; this matters because several launched coroutines may finish in any order. It
     * is internal rather than private, so code in the same module can also write it.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    /**
     * Read-only view that the UI collects.
     */
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // Version of this client, compared against the latest published release
    companion object {
        // Compared with the versionCode of the latest release; only a strictly greater code leads
        // to an update prompt.
        const val CURRENT_VERSION_CODE = 2
        const val CURRENT_VERSION_NAME = "2.0.0"
    }

    init {
        // Each collection runs until viewModelScope is cancelled when the ViewModel is cleared.
        // Because launch returns at once, the data loads below start without waiting for any
        // collected value.
        viewModelScope.launch { repository.currentUser.collect(UserProfileCollector(this@MainScreenViewModel)) }
        viewModelScope.launch { repository.notificationsDismissed.collect(DismissedCollector(this@MainScreenViewModel)) }
        loadAllData()
        checkForUpdates()
    }

    /**
     * Checks in the background whether a newer release is available.
     */
    fun checkForUpdates() {
        // Every failure is swallowed: an unsuccessful Result is ignored and a thrown exception is
        // caught, so the prompt simply stays hidden. For example, a release with versionCode 3
        // exceeds CURRENT_VERSION_CODE 2 and is placed in updateInfo, while versionCode 2 or lower
        // leaves the state unchanged.
        viewModelScope.launch {
            try {
                val result = repository.checkLatestRelease()
                if (result.isSuccess) {
                    val latest = result.getOrNull()
                    if (latest != null && latest.versionCode > CURRENT_VERSION_CODE) {
                        // Only prompt if user hasn't dismissed it
                        if (!_uiState.value.updatePromptDismissed) {
                            _uiState.update { it.copy(updateInfo = latest) }
                        }
                    }
                }
            } catch (e: Exception) {
                // fail silently
            }
        }
    }

    fun dismissUpdatePrompt() {
        // Clearing updateInfo hides the prompt now, and the flag stops later checkForUpdates calls
        // on this ViewModel from showing it again.
        _uiState.update { it.copy(updateInfo = null, updatePromptDismissed = true) }
    }

    /**
     * Registers push notification token with backend.
     */
    fun registerPushToken(token: String) {
        viewModelScope.launch {
            // The flag is set once registerPushToken returns, whatever it returned; only an
            // exception thrown from the call keeps the flag from being set.
            repository.registerPushToken(token)
            _uiState.update { it.copy(isPushEnabled = true) }
        }
    }

    fun setPushNotificationsEnabled(enabled: Boolean) {
        // Changes only the local flag; no repository call is made.
        _uiState.update { it.copy(isPushEnabled = enabled) }
    }

    fun selectTab(tabIndex: Int) {
        // Switching tabs also clears both banners, so a message from one tab does not carry over
        // to another.
        _uiState.update { 
            it.copy(
                activeTab = tabIndex,
                successMessage = null,
                errorMessage = null
            ) 
        }
        // Each tab index refreshes only the data that tab shows, and tab 4 reloads account,
        // community, support and Discord data together. An index outside 0 to 4 loads nothing.
        // Loaders with their own sign-in check return early when the user is signed out.
        when (tabIndex) {
            0 -> loadProjects()
            1 -> loadDownloads()
            2 -> loadCards()
            3 -> loadPairedDevices()
            4 -> {
                refreshProfile()
                loadCommunityChat()
                loadSupportTickets()
                loadNotifications()
                loadActiveSessions()
                loadDiscordStatus()
                loadDiscordVerifyStatus()
            }
        }
    }

    fun clearMessages() {
        // Does not touch the separate Discord verify messages.
        _uiState.update { it.copy(errorMessage = null, successMessage = null) }
    }

    fun toggleNotificationsSheet(show: Boolean) {
        _uiState.update { it.copy(showNotificationsSheet = show) }
        // Opening the sheet refetches notifications so the sheet is current; closing it loads
        // nothing.
        if (show) {
            loadNotifications()
        }
    }

    fun dismissNotificationPrompt() {
        repository.dismissNotificationPrompt()
    }

    /**
     * Loads all data; account-specific data only when signed in.
     */
    fun loadAllData() {
        // Projects, community chat and cards load whether or not anyone is signed in; the rest
        // load only when isLoggedIn is true. Discord verify status is not loaded here and is
        // loaded only from tab 4.
        loadProjects()
        loadCommunityChat()
        loadCards()
        if (repository.isLoggedIn()) {
            loadPairedDevices()
            loadDownloads()
            loadSupportTickets()
            refreshProfile()
            loadNotifications()
            loadActiveSessions()
            loadDiscordStatus()
        }
    }

    fun loadProjects() {
        viewModelScope.launch {
            // isLoading is shared with createSupportTicket, updateProfile and login, so whichever
            // of them finishes last decides whether the spinner is showing.
            _uiState.update { it.copy(isLoading = true) }
            val result = repository.getProjects()
            if (result.isSuccess) {
                // getOrThrow cannot throw here, because isSuccess was checked just before.
                val projects = result.getOrThrow()
                _uiState.update { it.copy(isLoading = false, isNetworkError = false, projects = projects) }
            }
            // A message containing "network" or "connect", in any case, counts as a network error
            // and shows no error text; any other message is shown. For example, "Unable to
            // connect" gives isNetworkError true and errorMessage null, while "HTTP 500" gives
            // false and shows "HTTP 500". A null message gives false and clears errorMessage.
            result.exceptionOrNull()?.let { error ->
                val isNetworkErr = error.message?.contains("network", ignoreCase = true) == true || 
                                   error.message?.contains("connect", ignoreCase = true) == true
                _uiState.update { 
                    it.copy(
                        isLoading = false, 
                        isNetworkError = isNetworkErr,
                        errorMessage = if (!isNetworkErr) error.message else null 
                    ) 
                }
            }
        }
    }

    fun loadCommunityChat() {
        viewModelScope.launch {
            // isNetworkError is shared by every loader, so its value reflects whichever load
            // finished last. A success here also clears a flag that another load set.
            val result = repository.getCommunityFeed()
            if (result.isSuccess) {
                val feed = result.getOrThrow()
                _uiState.update { 
                    it.copy(
                        isNetworkError = false,
                        chatMessages = feed.messages,
                        activePresence = feed.activePresence
                    ) 
                }
            }
            // Unlike loadProjects, only "network" is matched and no error text is shown. On
            // failure, the messages and presence already shown are kept.
            result.exceptionOrNull()?.let { error ->
                val isNetworkErr = error.message?.contains("network", ignoreCase = true) == true
                _uiState.update { 
                    it.copy(
                        isNetworkError = isNetworkErr
                    ) 
                }
            }
        }
    }

    fun sendChatMessage(content: String, onComplete: () -> Unit = {}) {
        // Blank input returns without launching or touching the state. The text is trimmed before
        // sending, so "  hi " is sent as "hi".
        if (content.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true) }
            val result = repository.sendChatMessage(content.trim())
            if (result.isSuccess) {
                val msg = result.getOrThrow()
                // The message returned by the repository, not the local text, is appended to the
                // end of the list.
                _uiState.update { 
                    it.copy(
                        isSubmitting = false,
                        chatMessages = it.chatMessages + msg
                    ) 
                }
                // onComplete runs only on success; on failure the caller is not called back.
                onComplete()
            }
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(
                        isSubmitting = false,
                        errorMessage = error.message ?: "Could not send message."
                    ) 
                }
            }
        }
    }

    fun loadCards() {
        viewModelScope.launch {
            val result = repository.getCards()
            if (result.isSuccess) {
                val cards = result.getOrThrow()
                _uiState.update { it.copy(isNetworkError = false, cards = cards) }
            }
            // Only a message that mentions network is classified, and the cards already shown are
            // kept on failure.
            result.exceptionOrNull()?.let { error ->
                val isNetworkErr = error.message?.contains("network", ignoreCase = true) == true
                _uiState.update { 
                    it.copy(
                        isNetworkError = isNetworkErr
                    ) 
                }
            }
        }
    }

    fun loadSupportTickets() {
        // The sign-in check happens before launching, so a call made while signed out does nothing
        // at all.
        if (!repository.isLoggedIn()) return
        viewModelScope.launch {
            val result = repository.getSupportTickets()
            if (result.isSuccess) {
                val tickets = result.getOrThrow()
                _uiState.update { it.copy(isNetworkError = false, tickets = tickets) }
            }
            result.exceptionOrNull()?.let { error ->
                val isNetworkErr = error.message?.contains("network", ignoreCase = true) == true
                _uiState.update { 
                    it.copy(
                        isNetworkError = isNetworkErr
                    ) 
                }
            }
        }
    }

    fun createSupportTicket(category: String, subject: String, desc: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val result = repository.createSupportTicket(category, subject, desc)
            if (result.isSuccess) {
                val ticket = result.getOrThrow()
                // The created ticket is prepended instead of reloading the list, so it appears at
                // the top at once.
                _uiState.update { 
                    it.copy(
                        isLoading = false,
                        tickets = listOf(ticket) + it.tickets,
                        successMessage = "Ticket ${ticket.ticketNumber} opened successfully."
                    ) 
                }
                // onDone runs only after the ticket was created.
                onDone()
            }
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Failed to open ticket."
                    ) 
                }
            }
        }
    }

    fun openTicketDetails(ticket: SupportTicket) {
        viewModelScope.launch {
            // The old messages are cleared and the passed ticket is shown at once, so the previous
            // ticket's conversation never appears under the new one while loading.
            _uiState.update { it.copy(isLoadingTicketMessages = true, selectedTicket = ticket, ticketMessages = emptyList()) }
            val result = repository.getTicketDetails(ticket.ticketNumber)
            if (result.isSuccess) {
                // The result is destructured into the repository's copy of the ticket, which
                // replaces the one passed in, and that ticket's messages.
                val (fullTicket, messages) = result.getOrThrow()
                _uiState.update { 
                    it.copy(
                        isLoadingTicketMessages = false,
                        selectedTicket = fullTicket,
                        ticketMessages = messages
                    ) 
                }
            }
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(
                        isLoadingTicketMessages = false,
                        errorMessage = error.message ?: "Could not load ticket."
                    ) 
                }
            }
        }
    }

    fun closeTicketDetails() {
        _uiState.update { it.copy(selectedTicket = null, ticketMessages = emptyList()) }
    }

    fun sendSupportReply(text: String, onDone: () -> Unit = {}) {
        // The ticket is captured before launching, so the reply goes to the ticket that was open
        // at call time even if the user switches tickets while it is sending. Nothing happens when
        // no ticket is open or the text is blank.
        val ticket = _uiState.value.selectedTicket ?: return
        if (text.isBlank()) return
        viewModelScope.launch {
            val result = repository.sendSupportReply(ticket.ticketNumber, text.trim())
            if (result.isSuccess) {
                val msg = result.getOrThrow()
                _uiState.update { 
                    // The reply joins the list only while its ticket is still the one shown.
                    it.copy(
                        ticketMessages = if (it.selectedTicket?.ticketNumber == ticket.ticketNumber) it.ticketMessages + msg else it.ticketMessages
                    ) 
                }
                // onDone still runs when the reply was not added because another ticket is now
                // shown.
                onDone()
            }
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(errorMessage = error.message ?: "Failed to send reply.") 
                }
            }
        }
    }

    fun login(identifier: String, pass: String, onComplete: () -> Unit = {}) {
        // Empty or whitespace-only fields are rejected before any request is made, and an error is
        // shown.
        if (identifier.isBlank() || pass.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter your username/email and password.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // The identifier is trimmed but the password is sent exactly as given, so leading or
            // trailing spaces in a password are kept.
            val result = repository.login(identifier.trim(), pass)
            if (result.isSuccess) {
                val authRes = result.getOrThrow()
                // A successful call can still be a refused sign-in. success, then requires2FA,
                // then the remaining case are checked in that order, so a response with both flags
                // set counts as signed in.
                if (authRes.success) {
                    _uiState.update { it.copy(activeTab = 0, isLoading = false, successMessage = "Signed in to TheHub.") }
                    // loadAllData runs after the state update, so the account-only loaders it
                    // gates on isLoggedIn get to run for the new session; onComplete follows.
                    loadAllData()
                    onComplete()
                } else if (authRes.requires2FA) {
                    _uiState.update { 
                        it.copy(
                            isLoading = false, 
                            errorMessage = "Two-factor authentication required. Please verify via web browser."
                        ) 
                    }
                } else {
                    _uiState.update { 
                        it.copy(
                            isLoading = false, 
                            errorMessage = authRes.error ?: "Sign in failed."
                        ) 
                    }
                }
            }
            // Reached when the request itself failed. The exception's message is shown, or a
            // default when the exception has none.
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(
                        isLoading = false, 
                        errorMessage = error.message ?: "Connection error. Please try again."
                    ) 
                }
            }
        }
    }

    fun refreshProfile() {
        // Failures are ignored and the profile shown stays as it was.
        if (!repository.isLoggedIn()) return
        viewModelScope.launch {
            val result = repository.refreshProfile()
            if (result.isSuccess) {
                val profile = result.getOrThrow()
                _uiState.update { it.copy(userProfile = profile) }
            }
        }
    }

    fun updateProfile(displayName: String, bio: String, location: String, skills: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // All four fields are passed as given, with no trimming and no blank check.
            val result = repository.updateProfile(displayName, bio, location, skills)
            if (result.isSuccess) {
                // The returned value is not used; the profile shown is not refreshed from it
                // here.
                _uiState.update { 
                    it.copy(
                        isLoading = false, 
                        successMessage = "Profile updated."
                    ) 
                }
            }
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(
                        isLoading = false, 
                        errorMessage = error.message ?: "Update failed."
                    ) 
                }
            }
        }
    }

    fun uploadAvatar(base64DataUri: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isUploadingAvatar = true) }
            // The data URI is passed through unchanged. isUploadingAvatar is kept apart from
            // isLoading, so this progress does not mix with other loads.
            val result = repository.uploadAvatar(base64DataUri)
            if (result.isSuccess) {
                _uiState.update { 
                    it.copy(
                        isUploadingAvatar = false, 
                        successMessage = "Profile avatar updated."
                    ) 
                }
            }
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(
                        isUploadingAvatar = false, 
                        errorMessage = error.message ?: "Failed to upload avatar."
                    ) 
                }
            }
        }
    }

    fun loadNotifications() {
        if (!repository.isLoggedIn()) return
        viewModelScope.launch {
            val result = repository.getNotifications()
            if (result.isSuccess) {
                // The unread count comes from the repository together with the list and is stored
                // as given, not counted from the list. Failures leave both values unchanged.
                val (notifications, unreadCount) = result.getOrThrow()
                _uiState.update { 
                    it.copy(
                        notifications = notifications, 
                        unreadNotifications = unreadCount
                    ) 
                }
            }
        }
    }

    fun markNotificationsRead() {
        viewModelScope.launch {
            // Once this call returns, the local state marks every notification read and sets the
            // count to zero, without checking what the call returned.
            repository.markNotificationsRead(null)
            _uiState.update { 
                it.copy(
                    unreadNotifications = 0,
                    notifications = it.notifications.map { n -> n.copy(read = true) }
                ) 
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Unregister push notification device token
            try {
                // A thrown error here is caught, so sign-out still proceeds.
                repository.unregisterPushToken("client-token")
            } catch (e: Exception) {}
            
            repository.logout()
            // Only account-specific fields are reset; projects, chat, cards, downloads and the
            // active tab stay as they were. discordStatus goes back to a default instance rather
            // than null.
            _uiState.update { 
                it.copy(
                    successMessage = "Signed out of TheHub.",
                    userProfile = null,
                    isLoggedIn = false,
                    tickets = emptyList(),
                    selectedTicket = null,
                    ticketMessages = emptyList(),
                    notifications = emptyList(),
                    unreadNotifications = 0,
                    isPushEnabled = false,
                    pairedDevices = emptyList(),
                    activeSessions = emptyList(),
                    discordStatus = DiscordStatus(),
                    discordAccount = null,
                    discordVerificationToken = null,
                    discordVerifyErrorMessage = null,
                    discordVerifySuccessMessage = null
                ) 
            }
        }
    }

    fun loadPairedDevices() {
        if (!repository.isLoggedIn()) return
        viewModelScope.launch {
            val result = repository.getPairedDevices()
            if (result.isSuccess) {
                val devices = result.getOrThrow()
                _uiState.update { it.copy(isNetworkError = false, pairedDevices = devices) }
            }
            result.exceptionOrNull()?.let { error ->
                val isNetworkErr = error.message?.contains("network", ignoreCase = true) == true
                _uiState.update { 
                    it.copy(
                        isNetworkError = isNetworkErr
                    ) 
                }
            }
        }
    }

    fun controlDeviceProject(deviceId: String, projectId: String, action: String) {
        viewModelScope.launch {
            // isControllingDevice is a separate flag, so device commands show their own progress.
            _uiState.update { it.copy(isControllingDevice = true) }
            val result = repository.controlDevice(deviceId, projectId, action)
            if (result.isSuccess) {
                _uiState.update { 
                    it.copy(
                        isControllingDevice = false,
                        successMessage = "Project command ($action) executed on remote device."
                    ) 
                }
                // The device list is reloaded afterwards, so it shows what the repository reports
                // after the command instead of being changed locally.
                loadPairedDevices()
            }
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(
                        isControllingDevice = false,
                        errorMessage = error.message ?: "Failed to execute remote action."
                    ) 
                }
            }
        }
    }

    fun loadDownloads() {
        // There is no sign-in check and no failure handling: a failed load leaves the list and the
        // flags unchanged.
        viewModelScope.launch {
            val result = repository.getDownloads()
            if (result.isSuccess) {
                val items = result.getOrThrow()
                _uiState.update { it.copy(isNetworkError = false, downloads = items) }
            }
        }
    }

    fun recordDownload(filename: String, sizeBytes: Long, category: String, sourceUrl: String?) {
        viewModelScope.launch {
            // On success the recorded item is prepended; a failure is ignored and no message is
            // shown.
            val result = repository.recordDownload(filename, sizeBytes, category, sourceUrl)
            if (result.isSuccess) {
                val item = result.getOrThrow()
                _uiState.update { 
                    it.copy(downloads = listOf(item) + it.downloads) 
                }
            }
        }
    }

    fun clearDownloads() {
        viewModelScope.launch {
            // The list is emptied once the call returns, without checking its result.
            repository.clearDownloads()
            _uiState.update { it.copy(downloads = emptyList()) }
        }
    }

    // --- Active Sessions ---

    fun loadActiveSessions() {
        // Failures are ignored and the previous sessions list remains.
        if (!repository.isLoggedIn()) return
        viewModelScope.launch {
            val result = repository.getActiveSessions()
            if (result.isSuccess) {
                val sessions = result.getOrThrow()
                _uiState.update { it.copy(activeSessions = sessions) }
            }
        }
    }

    fun revokeSession(sessionId: String) {
        viewModelScope.launch {
            val result = repository.revokeSession(sessionId)
            // A refused revoke (non-2xx) comes back as success(false), so only true counts as done.
            if (result.getOrNull() == true) {
                // Remove from active sessions list
                _uiState.update { 
                    // filter drops every session with this id, and the others keep their order.
                    it.copy(
                        activeSessions = it.activeSessions.filter { s -> s.id != sessionId },
                        successMessage = "Session revoked successfully."
                    ) 
                }
            } else {
                _uiState.update { 
                    // Covers both an outright failure and success(false). The exception's message
                    // is shown when there is one, otherwise the default, so success(false) shows
                    // "Could not revoke session."
                    it.copy(errorMessage = result.exceptionOrNull()?.message ?: "Could not revoke session.") 
                }
            }
        }
    }

    // --- Discord Integration ---

    fun loadDiscordStatus() {
        if (!repository.isLoggedIn()) return
        viewModelScope.launch {
            // Failures are ignored and the current Discord status stays in place.
            val result = repository.getDiscordStatus()
            if (result.isSuccess) {
                val status = result.getOrThrow()
                _uiState.update { it.copy(discordStatus = status) }
            }
        }
    }

    fun loadDiscordVerifyStatus() {
        if (!repository.isLoggedIn()) return
        viewModelScope.launch {
            val result = repository.getDiscordVerifyStatus()
            if (result.isSuccess) {
                val verifyStatus = result.getOrThrow()
                _uiState.update { 
                    // Verify status is merged into discordStatus: linked and the username are
                    // replaced, while any other fields of the current status are kept. With no
                    // linked account, discordUsername becomes null, and the active token, which
                    // may also be null, replaces any code currently shown.
                    it.copy(
                        discordAccount = verifyStatus.discordAccount,
                        discordStatus = it.discordStatus.copy(
                            linked = verifyStatus.linked,
                            discordUsername = verifyStatus.discordAccount?.username
                        ),
                        discordVerificationToken = verifyStatus.activeToken
                    ) 
                }
            }
        }
    }

    fun generateDiscordVerifyCode() {
        if (!repository.isLoggedIn()) return
        viewModelScope.launch {
            // Clears only the Discord messages. These are separate from errorMessage and
            // successMessage, so clearMessages and tab switches leave them untouched.
            _uiState.update { it.copy(isGeneratingDiscordCode = true, discordVerifyErrorMessage = null, discordVerifySuccessMessage = null) }
            val result = repository.generateDiscordVerifyCode()
            if (result.isSuccess) {
                val res = result.getOrThrow()
                // Both the success flag and a token are needed. A success without a token falls
                // into the else branch and shows res.error or the default text.
                if (res.success && res.token != null) {
                    _uiState.update { 
                        it.copy(
                            isGeneratingDiscordCode = false,
                            discordVerificationToken = DiscordVerificationTokenInfo(token = res.token, expiresAt = res.expiresAt ?: ""),
                            discordVerifySuccessMessage = "Verification code generated! Run /verify on Discord."
                        ) 
                    }
                } else {
                    _uiState.update { 
                        it.copy(
                            isGeneratingDiscordCode = false,
                            discordVerifyErrorMessage = res.error ?: "Failed to generate Discord code."
                        ) 
                    }
                }
            }
            // Reached only when the request itself failed. The exception's message, or a default
            // when it has none, goes to the Discord error field rather than errorMessage.
            result.exceptionOrNull()?.let { error ->
                _uiState.update { 
                    it.copy(
                        isGeneratingDiscordCode = false,
                        discordVerifyErrorMessage = error.message ?: "Failed to reach server."
                    ) 
                }
            }
        }
    }
}
