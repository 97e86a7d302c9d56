/*
 * Keeps a session token, the signed-in user's profile, a notification-prompt flag and a server
 * address in private shared preferences. The first three are also mirrored in state flows that
 * observers can collect. Each write goes to preferences with apply() and then sets the matching
 * flow, so the flow changes at once while the disk write finishes in the background. At
 * construction the flows are seeded from preferences, with the profile parsed back from JSON, so
 * userToJson and loadSavedUser must use the same keys.
 */
package com.dalmeria.app.data.local

import android.content.Context
import com.dalmeria.app.data.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class AuthStore(context: Context) {

    companion object {
        private const val KEY_TOKEN = "thehub_session_token"
        private const val KEY_USER_JSON = "thehub_user_json"
        private const val KEY_NOTIFICATIONS_DISMISSED = "thehub_notifications_dismissed"
        private const val KEY_SERVER_URL = "thehub_server_url"
        const val DEFAULT_SERVER_URL = "https://app-server.example"
    }

    private val prefs = context.getSharedPreferences("thehub_auth_prefs", Context.MODE_PRIVATE)

    /**
     * The stored server address when one is set, else DEFAULT_SERVER_URL.
     */
    var baseServerUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    /**
     * Starts as null when no token was ever saved or it was cleared.
     */
    private val _token = MutableStateFlow<String?>(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token.asStateFlow()

    /**
     * Property initializers run in order, so prefs must stay declared above this line because
     * loadSavedUser reads it.
     */
    private val _user = MutableStateFlow<UserProfile?>(loadSavedUser())
    val user: StateFlow<UserProfile?> = _user.asStateFlow()

    private val _notificationsDismissed = MutableStateFlow<Boolean>(prefs.getBoolean(KEY_NOTIFICATIONS_DISMISSED, false))
    val notificationsDismissed: StateFlow<Boolean> = _notificationsDismissed.asStateFlow()

    /**
     * Token and profile go into one editor, so they are stored together.
     */
    fun saveAuth(token: String, user: UserProfile) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_JSON, userToJson(user))
            .apply()
        _token.value = token
        _user.value = user
    }

    /**
     * Replaces only the profile and leaves the token as it is.
     */
    fun saveUser(user: UserProfile) {
        prefs.edit()
            .putString(KEY_USER_JSON, userToJson(user))
            .apply()
        _user.value = user
    }

    /**
     * Clears only the token and profile; the dismissed flag and the server address survive
     * sign-out.
     */
    fun clearAuth() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_JSON)
            .apply()
        _token.value = null
        _user.value = null
    }

    /**
     * Nothing in this class sets the flag back to false.
     */
    fun dismissNotificationPrompt() {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS_DISMISSED, true).apply()
        _notificationsDismissed.value = true
    }

    fun getToken(): String? = _token.value

    /**
     * A blank token such as "  " counts as logged out, even though getToken still returns it.
     */
    fun isLoggedIn(): Boolean = !_token.value.isNullOrBlank()

    private fun loadSavedUser(): UserProfile? {
        val jsonStr = prefs.getString(KEY_USER_JSON, null) ?: return null
        // Malformed JSON throws, and the catch turns that into a null profile while any saved
        // token stays in place.
        return try {
            val json = JSONObject(jsonStr)
            UserProfile(
                id = json.optString("id", ""),
                username = json.optString("username", ""),
                displayName = json.optString("displayName", ""),
                email = json.optString("email", ""),
                role = json.optString("role", "USER"),
                status = json.optString("status", "ACTIVE"),
                avatarUrl = if (json.isNull("avatarUrl")) null else json.optString("avatarUrl"),
                bio = if (json.isNull("bio")) null else json.optString("bio"),
                websiteUrl = if (json.isNull("websiteUrl")) null else json.optString("websiteUrl"),
                githubUrl = if (json.isNull("githubUrl")) null else json.optString("githubUrl"),
                location = if (json.isNull("location")) null else json.optString("location"),
                skills = if (json.isNull("skills")) null else json.optString("skills"),
                vipRole = json.optBoolean("vipRole", false),
                chatRulesAgreed = json.optBoolean("chatRulesAgreed", false),
                createdAt = json.optString("createdAt", "")
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun userToJson(user: UserProfile): String {
        val json = JSONObject()
        json.put("id", user.id)
        json.put("username", user.username)
        json.put("displayName", user.displayName)
        json.put("email", user.email)
        json.put("role", user.role)
        json.put("status", user.status)
        // org.json drops a key when it is put with a null value, and loadSavedUser reads that
        // missing key back as null.
        json.put("avatarUrl", user.avatarUrl)
        json.put("bio", user.bio)
        json.put("websiteUrl", user.websiteUrl)
        json.put("githubUrl", user.githubUrl)
        json.put("location", user.location)
        json.put("skills", user.skills)
        json.put("vipRole", user.vipRole)
        json.put("chatRulesAgreed", user.chatRulesAgreed)
        json.put("createdAt", user.createdAt)
        return json.toString()
    }
}
