/*
 * Writes the bytes to the profile photo file, replacing any earlier content.
 */
package fr.quatania.sos

fun MainActivity.saveProfilePhoto(bytes: ByteArray) {
  profilePhotoFile().writeBytes(bytes)
}
