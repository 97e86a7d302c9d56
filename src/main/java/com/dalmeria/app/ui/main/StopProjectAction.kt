/*
 * Wraps a control callback as a no-argument function that asks to stop one project on one paired
 * device.
 */
package com.dalmeria.app.ui.main

import com.dalmeria.app.data.model.ManagedProjectInfo
import com.dalmeria.app.data.model.PairedDevice

internal class StopProjectAction(
    private val onControlProject: (String, String, String) -> Unit,
    private val device: PairedDevice,
    private val proj: ManagedProjectInfo,
) : () -> Unit {
    /**
     * Calling the object itself takes the same path as calling stop() directly.
     */
    override fun invoke() {
        stop()
    }

    fun stop() {
        onControlProject(device.id, proj.id, "stop")
    }
}
