/*
 * Immutable summary of a project with its owner's username and display name, all fields required.
 */
package com.dalmeria.app.data.model

data class ProjectItem(
    val id: String,
    val title: String,
    val slug: String,
    val tagline: String,
    val category: String,
    val ownerUsername: String,
    val ownerDisplayName: String
)
