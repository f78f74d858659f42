/*
 * Forwards a device id to MainActivity.forgetWkf300 as a String callback.
 */
package fr.quatania.sos

internal class ForgetWkf300Action(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(deviceId: String) {
        activity.forgetWkf300(deviceId)
    }
}
