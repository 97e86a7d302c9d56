package com.dalmeria.app.data.model

/**
 * Status defaults to RUNNING, drawn GREEN; port, path and description stay null when not set.
 */
data class ManagedProjectInfo(
    val id: String,
    val title: String,
    val slug: String,
    val status: String = "RUNNING",
    val port: Int? = null,
    val path: String? = null,
    val statusColor: String = "GREEN",
    val description: String? = null,
    val workflows: List<ProjectWorkflow> = emptyList(),
)
