/*
 * Exposes the mobile SIA transmission test under a shorter name and returns its result.
 */
package fr.quatania.sos

internal suspend fun MainActivity.runMobileSiaTest(): Boolean = runMobileSiaTransmissionTest()
