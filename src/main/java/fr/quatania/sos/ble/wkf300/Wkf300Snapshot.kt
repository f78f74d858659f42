/*
 * By default the state is disabled, with no profiles and a DISABLED connection state.
 */
package fr.quatania.sos.ble.wkf300

data class Wkf300Snapshot(
    val enabled: Boolean = false,
    val ajaxPanicEnabled: Boolean = false,
    val profiles: List<Wkf300DeviceProfile> = emptyList(),
    val connectionState: Wkf300ConnectionState = Wkf300ConnectionState.DISABLED,
)
