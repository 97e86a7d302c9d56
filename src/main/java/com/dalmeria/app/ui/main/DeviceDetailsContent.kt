/*
 * Draws a read-only summary of one PairedDevice snapshot plus a caller-supplied online flag, then,
 * when the device reports remote management, a list of expandable project cards. Nothing is
 * fetched or changed here; the only local state is one remembered expanded flag per card. User
 * commands leave through onControlProject; the start button calls it directly with the device id,
 * a workflow or process id and the literal START, while the restart and stop handlers come from
 * RestartProjectAction and StopProjectAction, which receive the same callback, device and project.
 * Hardware rows appear only for fields the device supplies.
 */
package com.dalmeria.app.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmeria.app.data.model.PairedDevice
import com.dalmeria.app.theme.amberAccent
import com.dalmeria.app.theme.basementBorder
import com.dalmeria.app.theme.cyanAccent
import com.dalmeria.app.theme.dangerRed
import com.dalmeria.app.theme.greenStatus
import com.dalmeria.app.theme.textMuted
import com.dalmeria.app.theme.textPrimary
import com.dalmeria.app.theme.textSecondary

/**
 * This renders one paired device: its online state, hardware figures, and managed projects with
 * per-workflow start buttons and per-project restart and stop buttons. Each command is handed to
 * onControlProject rather than performed here.
 */
@Composable
    internal fun DeviceDetailsContent(
        device: PairedDevice,
        isOnline: Boolean,
        onControlProject: (String, String, String) -> Unit
    ) {
        // Sections stack top to bottom in a fixed order: header, hardware telemetry, then the
        // remote management panel, each group separated by a spacer, divider and spacer.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header info
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Name sits above hostname on the left; SpaceBetween on the parent row pushes the
                // status indicator to the right edge.
                Column {
                    Text(device.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // A null hostname shows the fixed text windows-host, so this line always
                    // renders.
                    Text(device.hostname ?: "windows-host", color = textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                // Dot colour and label both switch on isOnline alone; no field of device is
                // consulted, so the caller decides what counts as online.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(if (isOnline) greenStatus else Color.Gray)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = if (isOnline) "ONLINE" else "OFFLINE",
                        color = if (isOnline) greenStatus else Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Twelve dp above and ten dp below the divider; the same pattern separates telemetry
            // from the management panel.
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = basementBorder)
            Spacer(modifier = Modifier.height(10.dp))

            // System metrics
            Text("HARDWARE TELEMETRY", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Spacer(modifier = Modifier.height(6.dp))
            // isNullOrBlank covers both null and whitespace, so an empty model hides the whole CPU
            // row even when a core count exists.
            if (!device.cpuModel.isNullOrBlank()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("CPU:", color = textSecondary, fontSize = 12.sp)
                    // A missing core count shows as 0 Cores rather than hiding the row.
                    Text("${device.cpuModel} (${device.cpuCores ?: 0} Cores)", color = textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
            // The RAM row depends only on the total being present; a missing free figure is
            // treated as 0, so used then equals total.
            if (device.memoryTotalMb != null) {
                // With whole-number fields each division truncates, and used is derived from the
                // rounded figures: 16384 MB total and 6000 MB free give totalGb 16, freeGb 5 and
                // usedGb 11.
                val totalGb = device.memoryTotalMb / 1024
                val freeGb = (device.memoryFreeMb ?: 0) / 1024
                val usedGb = totalGb - freeGb
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("RAM Usage:", color = textSecondary, fontSize = 12.sp)
                    Text("$usedGb GB / $totalGb GB", color = cyanAccent, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
            // The disk row needs only a known total; a missing free figure falls back to 0.
            if (device.diskTotalGb != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Disk Storage:", color = textSecondary, fontSize = 12.sp)
                    // toInt truncates toward zero, so 237.9 GB free is shown as 237 and a total of
                    // 511.6 as 511.
                    Text("${device.diskFreeGb?.toInt() ?: 0} GB Free of ${device.diskTotalGb.toInt()} GB", color = textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = basementBorder)
            Spacer(modifier = Modifier.height(10.dp))

            // Remote management panel (if listener is activated)
            if (device.remoteManagementEnabled) {
                // The banner text is fixed; apart from the enabled flag checked just above, it
                // reads no field of the device.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    color = greenStatus.copy(alpha = 0.12f)
                ) {
                    Text(
                        text = "💡 WINDOWS AGENT IS RUNNING IN MANAGED MODE (PORT 9000). Scanning local networks...",
                        modifier = Modifier.padding(10.dp),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        color = greenStatus,
                        fontWeight = FontWeight.Bold
                    )
                }

                // The heading and cards appear only with at least one project; an empty list
                // leaves just the banner.
                if (device.managedProjects.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("MANAGED PROJECTS", color = textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    Spacer(modifier = Modifier.height(6.dp))
                    for (proj in device.managedProjects) {
                        // Card background is a fixed colour literal rather than one of the
                        // imported theme values.
                        val cardBg = Color(0xFF131B24)
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            shape = RoundedCornerShape(6.dp),
                            color = cardBg,
                            border = BorderStroke(1.dp, basementBorder)
                        ) {
                            // Each card starts collapsed and keeps its own flag; remember ties it
                            // to the card's position in the composition, and it is not stored on
                            // the device or project.
                            var expanded by remember { mutableStateOf(false) }
                            // clickable comes before padding, so the whole padded card area, title
                            // row included, toggles expansion.
                            Column(
                                modifier = Modifier
                                    .clickable { expanded = !expanded }
                                    .padding(10.dp)
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(proj.title, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    // Only the exact strings GREEN and AMBER get their own
                                    // colours; any other value, including different casing, falls
                                    // to dangerRed.
                                    val statusColor = when (proj.statusColor) {
                                        "GREEN" -> greenStatus
                                        "AMBER" -> amberAccent
                                        else -> dangerRed
                                    }
                                    Surface(
                                        shape = RoundedCornerShape(4.dp),
                                        color = statusColor.copy(alpha = 0.2f)
                                    ) {
                                        Text(proj.status, color = statusColor, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                                    }
                                }
                                // A null description shows a fixed placeholder sentence instead.
                                Text(proj.description ?: "Automated workspace tracking process.", color = textMuted, fontSize = 11.sp)
                                Row {
                                    // Restart and Stop stay visible and enabled whether the card
                                    // is expanded or not and whatever the workflow states are.
                                    TextButton(onClick = RestartProjectAction(onControlProject, device, proj)) { Text("Restart", color = cyanAccent, fontSize = 11.sp) }
                                    TextButton(onClick = StopProjectAction(onControlProject, device, proj)) { Text("Stop", color = dangerRed, fontSize = 11.sp) }
                                }

                                // Workflow rows are composed only while expanded, so a collapsed
                                // card builds none of them.
                                if (expanded) {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // Loop through micro-tasks
                                    for (workflow in proj.workflows) {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(2.dp),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // weight(1f) gives the label column the remaining
                                            // width, keeping the button at its own size on the
                                            // right.
                                            Column(Modifier.weight(1f)) {
                                                Text(workflow.label, color = textSecondary, fontSize = 11.sp)
                                                // The last-run line is omitted when its text is
                                                // null.
                                                if (workflow.lastRunText != null) {
                                                    Text("Last Run: ${workflow.lastRunText}", color = textMuted, fontSize = 9.sp)
                                                }
                                            }

                                            Spacer(modifier = Modifier.width(8.dp))

                                            // A workflow counts as busy when its process status is
                                            // RUNNING or PENDING, or its current run is RUNNING; a
                                            // null process or run never matches, so process null
                                            // with currentRun RUNNING is busy, while any other
                                            // process status with no current run is idle.
                                            val isWorkflowRunning = workflow.process?.status == "RUNNING" ||
                                                    workflow.process?.status == "PENDING" ||
                                                    workflow.currentRun?.status == "RUNNING"

                                            // Disabled while busy, so START is offered only for
                                            // idle workflows; the click sends the device id, the
                                            // process id when a process exists or else the
                                            // workflow id, and START.
                                            Button(
                                                enabled = !isWorkflowRunning,
                                                onClick = {
                                                    val wfId = workflow.process?.id ?: workflow.id
                                                    onControlProject(device.id, wfId, "START")
                                                },
                                                contentPadding = PaddingValues(0.dp),
                                                modifier = Modifier.height(26.dp),
                                                colors = ButtonDefaults.buttonColors(containerColor = cyanAccent.copy(alpha = 0.15f), contentColor = cyanAccent)
                                            ) {
                                                // The label mirrors the enabled state, reading
                                                // RUNNING... whenever the button is disabled and
                                                // EXEC otherwise.
                                                Text(if (isWorkflowRunning) "RUNNING..." else "EXEC", fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp))
                                            }
                                        }
                                        // A faint divider follows every workflow row, the last one
                                        // included.
                                        HorizontalDivider(thickness = 0.dp, color = basementBorder.copy(alpha = 0.3f))
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // With remote management off, no projects are listed even if managedProjects has
                // entries; only this amber notice appears.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    color = amberAccent.copy(alpha = 0.12f)
                ) {
                    Text(
                        text = "⚠️ REMOTE MANAGER LISTENER IS DISABLED ON THIS PC. " +
                                "Toggle 'Remote Management' under Service Settings in your desktop agent.",
                        modifier = Modifier.padding(10.dp),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        color = amberAccent
                    )
                }
            }
        }
    }
