/*
 * Renders one row of a sessions list: the session's IP address and user agent on the left, and a
 * Revoke button on the right. The current session gets a "This device" badge instead of the
 * button. Tapping Revoke passes the session's id to the caller's onRevoke, and the row keeps no
 * state of its own.
 */
package com.dalmeria.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmeria.app.data.model.ActiveSessionItem
import com.dalmeria.app.theme.cyanAccent
import com.dalmeria.app.theme.dangerRed
import com.dalmeria.app.theme.textMuted
import com.dalmeria.app.theme.textPrimary

@Composable
fun ActiveSessionRow(session: ActiveSessionItem, onRevoke: (String) -> Unit) {
    Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column all the width the button leaves, so long text cannot
        // push the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = session.ipAddress ?: "IP Unrecorded", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (session.isCurrent) { Spacer(modifier = Modifier.width(6.dp)); Surface(shape = RoundedCornerShape(4.dp), color = cyanAccent.copy(alpha = 0.2f)) { Text("This device", color = cyanAccent, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) } }
            }
            // take(40) keeps at most the first 40 characters, so a 120-character user agent shows
            // only its start. A null user agent shows "Mobile Client".
            Text(text = session.userAgent?.take(40) ?: "Mobile Client", color = textMuted, fontSize = 11.sp)
        }
        // The current session gets no button, so this row never offers to revoke the session in
        // use.
        if (!session.isCurrent) { TextButton(onClick = { onRevoke(session.id) }) { Text("Revoke", color = dangerRed, fontSize = 12.sp) } }
    }
}
