/*
 * Decodes the image behind a content URI into a bitmap through the activity's content resolver.
 */
package fr.quatania.sos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun MainActivity.decodeProfilePhoto(uri: Uri): Bitmap? {
    // Yields null when no stream can be opened or the data cannot be decoded; use closes the
    // stream afterwards.
    return contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
}
