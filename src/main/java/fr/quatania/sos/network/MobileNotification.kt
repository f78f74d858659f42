/*
 * Immutable notification record in which only createdBy and readAt may be null.
 */
package fr.quatania.sos.network

data class MobileNotification(
    val id: String,
    val title: String,
    val message: String,
    val level: String,
    val createdBy: String?,
    val createdAt: String,
    val readAt: String?
)
