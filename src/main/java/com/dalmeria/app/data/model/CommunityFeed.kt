/*
 * Bundles community messages with an integer activePresence value; neither field has a default.
 */
package com.dalmeria.app.data.model

data class CommunityFeed(
    val messages: List<CommunityMessage>,
    val activePresence: Int
)
