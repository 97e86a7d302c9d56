package com.dalmeria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.dalmeria.app.data.DefaultDataRepository
import com.dalmeria.app.data.local.AuthStore
import com.dalmeria.app.data.remote.ApiClient
import com.dalmeria.app.theme.DalmeRiaTheme
import com.dalmeria.app.theme.basementDark
import com.dalmeria.app.ui.main.MainScreenViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Manual dependency wiring
        val authStore = AuthStore(applicationContext)
        // The URL is read through a lambda rather than once here, so a server address changed in
        // AuthStore later is picked up without rebuilding the client.
        val apiClient = ApiClient { authStore.baseServerUrl } // Base URL supplied by AuthStore
        val repository = DefaultDataRepository(authStore, apiClient)
        val viewModel = MainScreenViewModel(repository)

        enableEdgeToEdge()
        // The view model is created in onCreate, not by a ViewModelProvider, so a configuration
        // change builds a fresh one and its state starts over.
        setContent {
            DalmeRiaTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = basementDark
                ) {
                    MainNavigation(viewModel = viewModel)
                }
            }
        }
    }
}
