/*
 * Passes the view model and modifier straight to MainScreen, adding no navigation state of its
 * own.
 */
package com.dalmeria.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalmeria.app.ui.main.MainScreen
import com.dalmeria.app.ui.main.MainScreenViewModel

@Composable
fun MainNavigation(viewModel: MainScreenViewModel, modifier: Modifier = Modifier) {
    MainScreen(viewModel = viewModel, modifier = modifier)
}
