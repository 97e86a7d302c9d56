/*
 * Draws the whole app from one MainUiState snapshot and turns each tap into a single
 * MainScreenViewModel call. MainScreen stacks a fixed top area (title and bell, loading bar,
 * banners, push prompt, notifications panel), then the tab body chosen by activeTab, and shows an
 * update dialog over everything when one is pending. The tab composables only read state and
 * receive view-model functions as lambdas, so lists and flags change only when the view-model
 * emits a new state. Typed text is kept here in remember blocks, which reset when their keys
 * change or when their tab leaves the screen.
 */
package com.dalmeria.app.ui.main

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmeria.app.data.model.AppReleaseInfo
import com.dalmeria.app.data.model.UserProfile
import com.dalmeria.app.theme.amberAccent
import com.dalmeria.app.theme.basementBorder
import com.dalmeria.app.theme.basementCard
import com.dalmeria.app.theme.basementDark
import com.dalmeria.app.theme.basementSurface
import com.dalmeria.app.theme.cyanAccent
import com.dalmeria.app.theme.dangerRed
import com.dalmeria.app.theme.greenStatus
import com.dalmeria.app.theme.textMuted
import com.dalmeria.app.theme.textPrimary
import com.dalmeria.app.theme.textSecondary

/** The device token registered for push; MainScreenViewModel.logout unregisters the same one. */
private const val PUSH_TOKEN = "client-token"

/**
 * The order of this list fixes each tab's index. selectTab receives the position, activeTab is
 * compared to it, and the when in MainScreen maps 0 to 3 to their tabs, with any other value
 * falling to Account. TAB_ICONS is read with the same index, so both lists must keep the same
 * length and order.
 */
private val TAB_LABELS = listOf("Projects", "Downloads", "Cards", "PCs", "Account")
private val TAB_ICONS: List<ImageVector> = listOf(
    Icons.Default.Home,
    Icons.Default.KeyboardArrowDown,
    Icons.Default.Star,
    Icons.Default.Settings,
    Icons.Default.Person
)

/**
 * The app's single screen: a top row with the notifications bell, the banners shared by every
 * tab, and one of five tabs chosen by the bottom bar. Everything shown comes from uiState and
 * every control calls one view-model function.
 */
@Composable
fun MainScreen(viewModel: MainScreenViewModel, modifier: Modifier = Modifier) {
    // collectAsState recomposes on each new uiState value, so every read of state below sees one
    // consistent snapshot.
    val state by viewModel.uiState.collectAsState()

    Scaffold(
        modifier = modifier,
        containerColor = basementDark,
        bottomBar = {
            NavigationBar(containerColor = basementSurface) {
                // Each item takes its label and icon from the two lists at the same index. A tap
                // only asks the view-model to switch; the highlight moves once state.activeTab
                // changes.
                TAB_LABELS.forEachIndexed { index, label ->
                    NavigationBarItem(
                        selected = state.activeTab == index,
                        onClick = { viewModel.selectTab(index) },
                        icon = { Icon(TAB_ICONS[index], contentDescription = null) },
                        label = { Text(label, fontSize = 10.sp, maxLines = 1, softWrap = false) }
                    )
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The bell only opens the notifications panel; closing it is left to the panel's Close
            // button, which calls toggleNotificationsSheet(false).
            TopRow(
                unread = state.unreadNotifications,
                onBell = { viewModel.toggleNotificationsSheet(true) }
            )
            if (state.isLoading) {
                // Shown for as long as isLoading is true, above every banner.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = cyanAccent)
            }
            if (state.isNetworkError) {
                // Passing a null onDismiss hides the Dismiss button, so this banner stays until
                // the view-model clears isNetworkError.
                Banner(text = "Offline: TheHub can't be reached.", color = amberAccent, onDismiss = null)
            }
            // The error and success banners can both show at once, and each one's Dismiss calls
            // clearMessages.
            state.errorMessage?.let { Banner(text = it, color = dangerRed, onDismiss = viewModel::clearMessages) }
            state.successMessage?.let { Banner(text = it, color = greenStatus, onDismiss = viewModel::clearMessages) }
            // All three conditions must hold: signed in, push off, and the prompt not dismissed
            // before. Enable registers the same PUSH_TOKEN that the Account tab's switch uses.
            if (state.isLoggedIn && !state.isPushEnabled && !state.notificationsDismissed) {
                PushPrompt(
                    onEnable = { viewModel.registerPushToken(PUSH_TOKEN) },
                    onNotNow = viewModel::dismissNotificationPrompt
                )
            }
            if (state.showNotificationsSheet) {
                // An inline panel placed between the banners and the tab body, not a modal sheet,
                // so the tab below stays usable but gets less height while it is open.
                NotificationsSection(
                    state = state,
                    onMarkAllRead = viewModel::markNotificationsRead,
                    onClose = { viewModel.toggleNotificationsSheet(false) }
                )
            }
            // weight(1f) gives the tab body all the height left after the rows above, which gives
            // the LazyColumn tabs a bounded height to fill and scroll in.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Indices match TAB_LABELS. An activeTab of 4, or any value outside 0 to 3, shows
                // the Account tab.
                when (state.activeTab) {
                    0 -> ProjectsTab(state)
                    1 -> DownloadsTab(state, onClear = viewModel::clearDownloads)
                    2 -> CardsTab(state)
                    3 -> DevicesTab(state, onControlProject = viewModel::controlDeviceProject)
                    else -> AccountTab(state, viewModel)
                }
            }
        }
    }

    // Composed after the Scaffold, so the dialog appears over whichever tab is open whenever
    // updateInfo is not null.
    state.updateInfo?.let { info ->
        UpdateDialog(info = info, viewModel = viewModel)
    }
}

// ---------------------------------------------------------------------------------------------
// Shared pieces
// ---------------------------------------------------------------------------------------------

@Composable
private fun TopRow(unread: Int, onBell: () -> Unit) {
    // Title on the left, bell on the right. The unread count appears beside the bell only when it
    // is above zero: 0 shows nothing, and 3 shows 3.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("TheHub", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBell) {
                Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = textPrimary)
            }
            if (unread > 0) {
                Text("$unread", color = cyanAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A full-width strip tinted with its own colour at 15% alpha, with text in the full colour. A null
 * onDismiss drops the Dismiss button, which is how the offline banner stays put.
 */
@Composable
private fun Banner(text: String, color: Color, onDismiss: (() -> Unit)?) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(6.dp),
        color = color.copy(alpha = 0.15f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets long messages wrap while keeping room for the Dismiss button at the
            // end of the row.
            Text(text, color = color, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(vertical = 8.dp))
            if (onDismiss != null) {
                TextButton(onClick = onDismiss) { Text("Dismiss", color = color) }
            }
        }
    }
}

/** A bordered card used for every list item and section. */
@Composable
private fun ItemCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier is applied before fillMaxWidth and the 4dp vertical padding. Padding
    // the caller adds, such as the ticket card's 12dp top, therefore sits outside and on top of
    // that gap. Content is stacked in a Column with 12dp inner padding.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        color = basementCard,
        border = BorderStroke(1.dp, basementBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp)) { content() }
    }
}

/**
 * Section title with 16dp above it, which separates the stacked sections of the Account tab.
 */
@Composable
private fun Heading(text: String) {
    Text(
        text,
        color = textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp)
    )
}

/**
 * Muted placeholder line, shown by the lists and panels when they have nothing to display.
 */
@Composable
private fun EmptyText(text: String) {
    Text(text, color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
}

/**
 * Callers own the text state and pass it in. isPassword swaps in dot masking only on screen;
 * onValueChange still receives the plain text.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    )
}

// ---------------------------------------------------------------------------------------------
// Prompts
// ---------------------------------------------------------------------------------------------

@Composable
private fun UpdateDialog(info: AppReleaseInfo, viewModel: MainScreenViewModel) {
    // Read during composition because a composition local's current value cannot be read inside
    // the click lambda.
    val uriHandler = LocalUriHandler.current
    // Tapping outside and Later both only call dismissUpdatePrompt. Download opens downloadUrl
    // inside runCatching, so a device with nothing to open the link does not throw, and the
    // download is recorded and the prompt dismissed either way. The recorded name is the URL's
    // last path segment, so .../files/app.apk gives app.apk, recorded with size 0L and category
    // APP.
    AlertDialog(
        onDismissRequest = viewModel::dismissUpdatePrompt,
        title = { Text("Update available: ${info.versionName}") },
        text = { Text(info.releaseNotes) },
        confirmButton = {
            Button(onClick = {
                runCatching { uriHandler.openUri(info.downloadUrl) }
                viewModel.recordDownload(info.downloadUrl.substringAfterLast('/'), 0L, "APP", info.downloadUrl)
                viewModel.dismissUpdatePrompt()
            }) { Text("Download") }
        },
        dismissButton = {
            TextButton(onClick = viewModel::dismissUpdatePrompt) { Text("Later") }
        },
        containerColor = basementSurface
    )
}

/**
 * Laid out like Banner but offers a choice. Not now and Enable call whatever MainScreen passes in,
 * and MainScreen shows this row only while the three conditions around its call hold.
 */
@Composable
private fun PushPrompt(onEnable: () -> Unit, onNotNow: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(6.dp),
        color = cyanAccent.copy(alpha = 0.12f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Turn on push notifications?", color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onNotNow) { Text("Not now", color = textSecondary) }
            Button(onClick = onEnable) { Text("Enable") }
        }
    }
}

/**
 * Lists every notification and tags the unread ones. Mark all read and Close are always shown,
 * even when the list is empty.
 */
@Composable
private fun NotificationsSection(state: MainUiState, onMarkAllRead: () -> Unit, onClose: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        color = basementSurface,
        border = BorderStroke(1.dp, basementBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Notifications", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The list is capped at 240dp and scrolls within that height, so a long history cannot
            // crowd out the tab body below the panel.
            Column(
                modifier = Modifier
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The empty line and the loop below both run; with no notifications the loop draws
                // nothing, so only the placeholder shows.
                if (state.notifications.isEmpty()) {
                    EmptyText("No notifications.")
                }
                state.notifications.forEach { n ->
                    Column(modifier = Modifier.padding(vertical = 6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(n.title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            if (!n.read) {
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Unread", color = cyanAccent, fontSize = 11.sp)
                            }
                        }
                        Text(n.message, color = textSecondary, fontSize = 12.sp)
                    }
                }
            }
            Row {
                Button(onClick = onMarkAllRead) { Text("Mark all read") }
                Spacer(modifier = Modifier.width(8.dp))
                TextButton(onClick = onClose) { Text("Close") }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Tabs 0-3
// ---------------------------------------------------------------------------------------------

private val listPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)

/**
 * Items are keyed by id, and LazyColumn throws on duplicate keys, so project ids in state must be
 * unique. The empty message is a separate item, added only when the list is empty.
 */
@Composable
private fun ProjectsTab(state: MainUiState) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = listPadding) {
        if (state.projects.isEmpty()) {
            item { EmptyText("No projects yet.") }
        }
        items(state.projects, key = { it.id }) { project ->
            ItemCard {
                Text(project.title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(project.tagline, color = textSecondary, fontSize = 13.sp)
                Text(project.category, color = cyanAccent, fontSize = 11.sp)
                Text("by ${project.ownerDisplayName}", color = textMuted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The Clear history button is always the first item, even when there is nothing to clear.
 * Downloads are keyed by id, which must be unique for the same reason as in ProjectsTab.
 */
@Composable
private fun DownloadsTab(state: MainUiState, onClear: () -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = listPadding) {
        item {
            Button(onClick = onClear) { Text("Clear history") }
        }
        if (state.downloads.isEmpty()) {
            item { EmptyText("No downloads yet.") }
        }
        items(state.downloads, key = { it.id }) { download ->
            ItemCard {
                Text(download.filename, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // A null size shows a dash. Otherwise the raw count is printed without formatting,
                // so 1048576 shows as 1048576 bytes.
                Text(download.fileSizeBytes?.let { "$it bytes" } ?: "—", color = textSecondary, fontSize = 12.sp)
                Text(download.category, color = cyanAccent, fontSize = 11.sp)
                Text(download.status, color = textSecondary, fontSize = 11.sp)
                Text(download.createdAt, color = textMuted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Same pattern as ProjectsTab with id keys. viewsCount is printed as is, so a count of 1 reads 1
 * views.
 */
@Composable
private fun CardsTab(state: MainUiState) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = listPadding) {
        if (state.cards.isEmpty()) {
            item { EmptyText("No cards yet.") }
        }
        items(state.cards, key = { it.id }) { card ->
            ItemCard {
                Text(card.title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(card.bio, color = textSecondary, fontSize = 13.sp)
                Text(card.theme, color = cyanAccent, fontSize = 11.sp)
                Text("${card.viewsCount} views", color = textMuted, fontSize = 11.sp)
                Text("by ${card.displayName}", color = textMuted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The when checks sign-in first, so a signed-out user sees the sign-in line even if pairedDevices
 * still holds entries. A device counts as online only when its status equals ONLINE exactly, so
 * online or Online would not match.
 */
@Composable
private fun DevicesTab(state: MainUiState, onControlProject: (String, String, String) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = listPadding) {
        when {
            !state.isLoggedIn -> item { EmptyText("Sign in to see your paired PCs.") }
            state.pairedDevices.isEmpty() -> item { EmptyText("No paired PCs.") }
            else -> items(state.pairedDevices, key = { it.id }) { device ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = basementCard,
                    border = BorderStroke(1.dp, basementBorder)
                ) {
                    // Each device gets the same border and colours as ItemCard but without
                    // ItemCard's padded inner Column. The three-string callback is passed through
                    // unchanged.
                    DeviceDetailsContent(
                        device = device,
                        isOnline = device.status == "ONLINE",
                        onControlProject = onControlProject
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Tab 4: Account
// ---------------------------------------------------------------------------------------------

@Composable
private fun AccountTab(state: MainUiState, viewModel: MainScreenViewModel) {
    // One scrolling Column, so every section below is composed at once. Signed out, it shows only
    // the sign-in form and a read-only chat. Signed in, it stacks the profile, push switch, chat,
    // support, sessions, linking and sign-out.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        if (!state.isLoggedIn) {
            SignInForm(onSignIn = { identifier, password -> viewModel.login(identifier, password) })
            ChatSection(state, onSend = null)
        } else {
            // The profile block is skipped entirely while userProfile is null, even when the user
            // is signed in.
            state.userProfile?.let { profile ->
                ProfileSection(
                    profile = profile,
                    isUploadingAvatar = state.isUploadingAvatar,
                    onSave = viewModel::updateProfile,
                    onUploadAvatar = viewModel::uploadAvatar
                )
            }
            // Switching on goes through registerPushToken with the same token as the prompt, while
            // switching off calls setPushNotificationsEnabled(false). The switch only moves after
            // isPushEnabled changes in state.
            PushRow(
                enabled = state.isPushEnabled,
                onChange = { on ->
                    if (on) viewModel.registerPushToken(PUSH_TOKEN) else viewModel.setPushNotificationsEnabled(false)
                }
            )
            ChatSection(state, onSend = viewModel::sendChatMessage)
            SupportSection(state, viewModel)
            Heading("Active sessions")
            // One row per session, each revoking through revokeSession. With no sessions, only the
            // heading shows.
            state.activeSessions.forEach { session ->
                ActiveSessionRow(session, onRevoke = viewModel::revokeSession)
            }
            DiscordSection(state, onGenerate = viewModel::generateDiscordVerifyCode)
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = viewModel::logout) { Text("Sign out") }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

@Composable
private fun SignInForm(onSignIn: (String, String) -> Unit) {
    // The identifier and password live in remember, not in the view-model, so leaving the Account
    // tab discards them. Sign in passes them exactly as typed, empty or not, with no trimming.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Field("Username or email", identifier, { identifier = it })
    Field("Password", password, { password = it }, isPassword = true)
    Button(onClick = { onSignIn(identifier, password) }) { Text("Sign in") }
}

@Composable
private fun ProfileSection(
    profile: UserProfile,
    isUploadingAvatar: Boolean,
    onSave: (String, String, String, String) -> Unit,
    onUploadAvatar: (String) -> Unit
) {
    val context = LocalContext.current
    // GetContent returns null when the user backs out, and then nothing happens. If
    // openInputStream returns null, nothing is uploaded either. Otherwise the whole file is read
    // into memory at once.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val resolver = context.contentResolver
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                // The resolver's MIME type is used when it is known, otherwise image/jpeg. A PNG
                // thus becomes data:image/png;base64, followed by the encoded bytes, and NO_WRAP
                // keeps that text free of line breaks.
                val mime = resolver.getType(uri) ?: "image/jpeg"
                onUploadAvatar("data:$mime;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
            }
        }
    }

    ItemCard {
        // Shows only whether an avatar URL exists, not the image itself.
        if (profile.avatarUrl != null) {
            Text("Photo set", color = textMuted, fontSize = 11.sp)
        }
        Text(profile.displayName, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("@${profile.username}", color = cyanAccent, fontSize = 13.sp)
        Text(profile.email, color = textSecondary, fontSize = 12.sp)
        Text(profile.role, color = textMuted, fontSize = 11.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // The picker accepts any image type. The button is disabled while an upload runs, so a
        // second pick cannot start alongside it.
        Button(onClick = { picker.launch("image/*") }, enabled = !isUploadingAvatar) { Text("Change photo") }
        if (isUploadingAvatar) {
            Text("Uploading photo…", color = textSecondary, fontSize = 12.sp)
        }
    }

    // Keyed on profile, so every new profile object from state replaces unsaved edits with its own
    // values. A null bio, location or skills starts as an empty string.
    var displayName by remember(profile) { mutableStateOf(profile.displayName) }
    var bio by remember(profile) { mutableStateOf(profile.bio ?: "") }
    var location by remember(profile) { mutableStateOf(profile.location ?: "") }
    var skills by remember(profile) { mutableStateOf(profile.skills ?: "") }
    Heading("Profile")
    Field("Display name", displayName, { displayName = it })
    Field("Bio", bio, { bio = it })
    Field("Location", location, { location = it })
    Field("Skills", skills, { skills = it })
    // All four fields are sent on every save, edited or not, and an empty string goes where the
    // profile had null.
    Button(onClick = { onSave(displayName, bio, location, skills) }) { Text("Save profile") }
}

/**
 * Holds no state of its own: checked comes straight from the caller, and each toggle is only
 * reported through onChange.
 */
@Composable
private fun PushRow(enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Push notifications", color = textPrimary, fontSize = 14.sp)
        Switch(checked = enabled, onCheckedChange = onChange)
    }
}

/** Community chat; onSend is null when signed out, which leaves the feed read-only. */
@Composable
private fun ChatSection(state: MainUiState, onSend: ((String, () -> Unit) -> Unit)?) {
    Heading("Community chat")
    // activePresence is printed as is, so a count of 12 reads 12 online.
    Text("${state.activePresence} online", color = greenStatus, fontSize = 12.sp)
    state.chatMessages.forEach { msg ->
        Text(
            "${msg.displayName}: ${msg.content}",
            color = textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 2.dp)
        )
    }
    // The draft's remember sits inside this branch, so the typed text is dropped whenever the
    // section turns read-only.
    if (onSend != null) {
        var text by remember { mutableStateOf("") }
        Field("Message", text, { text = it })
        // onSend gets the text and a callback that empties the field, so the field clears only if
        // the view-model calls it. Send stays disabled while isSubmitting is true.
        Button(onClick = { onSend(text) { text = "" } }, enabled = !state.isSubmitting) { Text("Send") }
    }
}

/**
 * Tapping a ticket row calls openTicketDetails with that ticket. The details card at the end
 * appears whenever selectedTicket is set, below the new-ticket form.
 */
@Composable
private fun SupportSection(state: MainUiState, viewModel: MainScreenViewModel) {
    Heading("Support tickets")
    state.tickets.forEach { ticket ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewModel.openTicketDetails(ticket) }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("${ticket.ticketNumber} ${ticket.subject}", color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(ticket.status, color = amberAccent, fontSize = 11.sp)
        }
    }

    var category by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    Field("Category", category, { category = it })
    Field("Subject", subject, { subject = it })
    Field("Description", description, { description = it })
    // The three drafts are cleared only through the callback given to createSupportTicket, so they
    // stay filled until the view-model calls it.
    Button(onClick = {
        viewModel.createSupportTicket(category, subject, description) {
            category = ""
            subject = ""
            description = ""
        }
    }) { Text("Open ticket") }

    // The reply draft is remembered per ticket.id, so opening another ticket starts with an empty
    // reply.
    state.selectedTicket?.let { ticket ->
        var reply by remember(ticket.id) { mutableStateOf("") }
        ItemCard(modifier = Modifier.padding(top = 12.dp)) {
            Text("Ticket ${ticket.ticketNumber}", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(ticket.subject, color = textSecondary, fontSize = 13.sp)
            Text(ticket.status, color = amberAccent, fontSize = 11.sp)
            // Messages already in state keep showing under the loading line while it is visible.
            if (state.isLoadingTicketMessages) {
                Text("Loading messages…", color = textMuted, fontSize = 12.sp)
            }
            state.ticketMessages.forEach { m ->
                Text("${m.senderName}: ${m.message}", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp))
            }
            Field("Reply", reply, { reply = it })
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The reply is cleared only through the callback that sendSupportReply receives.
                Button(onClick = { viewModel.sendSupportReply(reply) { reply = "" } }) { Text("Send reply") }
                Spacer(modifier = Modifier.width(8.dp))
                TextButton(onClick = viewModel::closeTicketDetails) { Text("Close ticket") }
            }
        }
    }
}

/**
 * The linked name falls back from discordStatus.discordUsername to discordAccount's username to an
 * empty string, so with neither set the line ends right after Linked as.
 */
@Composable
private fun DiscordSection(state: MainUiState, onGenerate: () -> Unit) {
    Heading("Discord")
    val status = state.discordStatus
    if (status.linked) {
        Text("Linked as ${status.discordUsername ?: state.discordAccount?.username ?: ""}", color = greenStatus, fontSize = 13.sp)
    } else {
        Text("Not linked", color = textMuted, fontSize = 13.sp)
    }
    // Disabled while isGeneratingDiscordCode is true, and shown whether or not the account is
    // already linked.
    Button(onClick = onGenerate, enabled = !state.isGeneratingDiscordCode) { Text("Generate code") }
    // The code and its expiry show whenever a token is in state, whatever the linked status.
    state.discordVerificationToken?.let { token ->
        Text("Code: ${token.token}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("Expires: ${token.expiresAt}", color = textMuted, fontSize = 11.sp)
    }
    // The error and success lines are independent, so both can show at once.
    state.discordVerifyErrorMessage?.let { Text(it, color = dangerRed, fontSize = 12.sp) }
    state.discordVerifySuccessMessage?.let { Text(it, color = greenStatus, fontSize = 12.sp) }
}
