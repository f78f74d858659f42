/*
 * Records which mobile permissions onboarding has granted or checked, all false by default, and
 * derives a critical flag and a degraded flag from them.
 */
package fr.quatania.sos

/** Etat local de l'onboarding permissions mobile. */
data class OnboardingPermissionState(
    val locationWhileInUseGranted: Boolean = false,
    val locationAlwaysGranted: Boolean = false,
    val bluetoothGranted: Boolean = false,
    val microphoneGranted: Boolean = false,
    val cameraGranted: Boolean = false,
    val notificationsGranted: Boolean = false,
    val batteryOptimizationChecked: Boolean = false,
    val completed: Boolean = false,
) {
    /**
     * Both location levels and notifications are required. For example, location "always" without
     * notifications gives false.
     */
    val criticalPermissionsGranted: Boolean
        get() = locationWhileInUseGranted && locationAlwaysGranted && notificationsGranted

    /**
     * This is true if any one of the four optional items is missing. It does not depend on the
     * critical flag, so both can be true together.
     */
    val degraded: Boolean
        get() = !bluetoothGranted || !microphoneGranted || !cameraGranted || !batteryOptimizationChecked
}
