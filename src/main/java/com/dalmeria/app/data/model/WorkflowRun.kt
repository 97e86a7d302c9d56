package com.dalmeria.app.data.model

/**
 * The workflow's current run; only its status is read.
 */
data class WorkflowRun(
    val status: String
)
