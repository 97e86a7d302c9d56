/*
 * Mirrors each emitted profile into the UI state, then starts ticket and notification loading
 * whenever a profile exists.
 */
package com.dalmeria.app.ui.main

import com.dalmeria.app.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class UserProfileCollector(private val viewModel: MainScreenViewModel) : FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        // A null profile means logged out; any non-null profile means logged in.
        viewModel._uiState.update { it.copy(userProfile = value, isLoggedIn = value != null) }
        // A null emission clears the state but starts no loading.
        if (value != null) {
            viewModel.loadSupportTickets()
            viewModel.loadNotifications()
        }
    }
}
