/*
 * Copies each emitted Boolean into the view model's notificationsDismissed UI state.
 */
package com.dalmeria.app.ui.main

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DismissedCollector(private val viewModel: MainScreenViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // update applies the copy atomically, so concurrent changes to other fields are kept.
        viewModel._uiState.update { it.copy(notificationsDismissed = value) }
    }
}
