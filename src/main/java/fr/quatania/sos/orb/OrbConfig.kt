/*
 * Holds fixed tuning values and lookup tables for the orb. GlOrb reads details by state.quality,
 * so details has one entry for each quality level 0, 1 and 2, as scales and rates do. Each row of
 * colors, and unknown, holds nine floats, the same count GlOrb uploads as three three-component
 * palette uniforms.
 */
package fr.quatania.sos.orb

internal object OrbConfig {
    const val UNAVAILABLE_URGENCY = 0.65
    const val RESPONSE_SECONDS = 0.45
    const val CALM_BPM = 48.0
    const val URGENT_BPM = 120.0
    const val MOTION = 1f
    const val MAX_MOTION = 4.2
    const val TRANSITION = 0.6f
    /**
     * anchors has eight entries, one for each row of colors.
     */
    val anchors = intArrayOf(0, 39, 40, 69, 70, 89, 90, 100)
    val colors = arrayOf(
            floatArrayOf(1f, 0.051269457f, 0.09084171f, 0.3662526f, 0.008568126f, 0.07227185f, 1f, 0.3231432f, 0.26225066f),
            floatArrayOf(1f, 0.051269457f, 0.09084171f, 0.3662526f, 0.008568126f, 0.07227185f, 1f, 0.3231432f, 0.26225066f),
            floatArrayOf(1f, 0.4125426f, 0.035601314f, 0.5647115f, 0.104616486f, 0.030713445f, 1f, 0.7454042f, 0.3515326f),
            floatArrayOf(1f, 0.4125426f, 0.035601314f, 0.5647115f, 0.104616486f, 0.030713445f, 1f, 0.7454042f, 0.3515326f),
            floatArrayOf(0.039546236f, 0.39675522f, 1f, 0.016807375f, 0.08650046f, 0.55201143f, 0.37626213f, 0.7758222f, 1f),
            floatArrayOf(0.039546236f, 0.39675522f, 1f, 0.016807375f, 0.08650046f, 0.55201143f, 0.37626213f, 0.7758222f, 1f),
            floatArrayOf(0.009721217f, 0.7156935f, 0.3515326f, 0.00699541f, 0.14702727f, 0.28744084f, 0.43415365f, 0.9301109f, 0.7454042f),
            floatArrayOf(0.009721217f, 0.7156935f, 0.3515326f, 0.00699541f, 0.14702727f, 0.28744084f, 0.43415365f, 0.9301109f, 0.7454042f)
    )
    val unknown = floatArrayOf(0.1651322f, 0.23455058f, 0.31398872f, 0.0409152f, 0.07227185f, 0.13013647f, 0.4072402f, 0.49102086f, 0.58407843f)
    val scales = floatArrayOf(1f, 0.8f, 0.65f)
    val rates = intArrayOf(60, 60, 30)
    /**
     * Uploaded as uQuality: quality 0 gives 2, quality 2 gives 0.
     */
    val details = floatArrayOf(2f, 1f, 0f)
}
