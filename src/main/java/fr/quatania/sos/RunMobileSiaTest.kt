package fr.quatania.sos

/**
 * Returns the result of runMobileSiaTransmissionTest directly.
 */
private suspend fun MainActivity.runMobileSiaTest(): Boolean = runMobileSiaTransmissionTest()
