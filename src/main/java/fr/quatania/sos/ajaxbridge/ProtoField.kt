/*
 * One decoded protobuf field: number, wire type, raw payload and numeric value.
 */
package fr.quatania.sos.ajaxbridge

data class ProtoField(
    val number: Int,
    val wireType: Int,
    val bytes: ByteArray,
    val longValue: Long = 0L,
)
