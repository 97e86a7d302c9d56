/*
 * Wraps a control callback as a no-argument function that asks for a restart of one project on one
 * paired device.
 */
package com.dalmeria.app.ui.main

import com.dalmeria.app.data.model.ManagedProjectInfo
import com.dalmeria.app.data.model.PairedDevice

internal class RestartProjectAction(
    private val onControlProject: (String, String, String) -> Unit,
    private val device: PairedDevice,
    private val proj: ManagedProjectInfo,
) : () -> Unit {
    override fun invoke() {
        restart()
    }

    fun restart() {
        // The callback gets the device id, then the project id, then the command string.
        onControlProject(device.id, proj.id, "restart")
    }
}
