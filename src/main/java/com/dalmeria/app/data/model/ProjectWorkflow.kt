package com.dalmeria.app.data.model

/**
 * A workflow a managed project can run on its PC; process and currentRun stay null while nothing has
 * been started.
 */
data class ProjectWorkflow(
    val id: String,
    val label: String,
    val lastRunText: String? = null,
    val process: WorkflowProcess? = null,
    val currentRun: WorkflowRun? = null,
)
