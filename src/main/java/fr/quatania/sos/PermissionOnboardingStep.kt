/*
 * Names each onboarding screen, declared from intro video through finish.
 */
package fr.quatania.sos

enum class PermissionOnboardingStep {
    INTRO_VIDEO,
    WELCOME,
    LOCATION_WHILE_IN_USE,
    LOCATION_ALWAYS,
    BLUETOOTH,
    MICROPHONE,
    CAMERA,
    NOTIFICATIONS,
    BATTERY,
    FINISH,
}
