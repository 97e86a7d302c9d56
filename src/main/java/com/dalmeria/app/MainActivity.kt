/*
 * Builds the app's main screen. On first use, a view model factory creates AuthStore, an ApiClient
 * that reads its base URL from that store, a DefaultDataRepository combining the two, and a
 * MainScreenViewModel on top. The UI is then composed: MainNavigation drawn inside DalmeRiaTheme
 * over a full-size dark Surface.
 */
package com.dalmeria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalmeria.app.data.DefaultDataRepository
import com.dalmeria.app.data.local.AuthStore
import com.dalmeria.app.data.remote.ApiClient
import com.dalmeria.app.theme.DalmeRiaTheme
import com.dalmeria.app.theme.basementDark
import com.dalmeria.app.ui.main.MainScreenViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Manual dependency wiring, run only when the view model is first created: a
        // ViewModelProvider keeps it, so a configuration change reuses it and its state.
        val viewModel: MainScreenViewModel by viewModels {
            viewModelFactory {
                initializer {
                    val authStore = AuthStore(applicationContext)
                    // A lambda is passed instead of the current string, so baseServerUrl is read
                    // each time ApiClient calls it. A URL stored in AuthStore after this point can
                    // still be picked up.
                    val apiClient = ApiClient { authStore.baseServerUrl } // Base URL supplied by AuthStore
                    val repository = DefaultDataRepository(authStore, apiClient)
                    MainScreenViewModel(repository)
                }
            }
        }

        // Called before setContent so that the composed content is laid out edge to edge, behind
        // the system bars.
        enableEdgeToEdge()
        setContent {
            DalmeRiaTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = basementDark
                ) {
                    // The viewModels delegate is lazy, so the factory block above first runs when
                    // this read happens during composition.
                    MainNavigation(viewModel = viewModel)
                }
            }
        }
    }
}
