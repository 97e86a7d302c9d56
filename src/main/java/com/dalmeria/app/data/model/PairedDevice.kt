/*
 * Immutable record of a paired machine: its identity, hardware and disk figures, status and the
 * projects it manages.
 */
package com.dalmeria.app.data.model

/**
 * Only id and name are required; unknown hardware values stay null, and omitted fields default to
 * WINDOWS, ONLINE and remote management off.
 */
data class PairedDevice(
    val id: String,
    val name: String,
    val platform: String = "WINDOWS",
    val hostname: String? = null,
    val ipAddress: String? = null,
    val cpuModel: String? = null,
    val cpuCores: Int? = null,
    val memoryTotalMb: Int? = null,
    val memoryFreeMb: Int? = null,
    val diskTotalGb: Double? = null,
    val diskFreeGb: Double? = null,
    val status: String = "ONLINE",
    val lastSeenAt: String = "",
    val remoteManagementEnabled: Boolean = false,
    val managedProjects: List<ManagedProjectInfo> = emptyList()
)
