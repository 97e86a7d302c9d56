package com.dalmeria.app.data.model

/**
 * The process a workflow runs as on its PC; status is e.g. RUNNING or PENDING.
 */
data class WorkflowProcess(
    val id: String,
    val status: String
)
