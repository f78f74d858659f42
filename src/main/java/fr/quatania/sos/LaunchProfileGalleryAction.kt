package fr.quatania.sos

internal class LaunchProfileGalleryAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The MIME filter lets the picker offer only images, of any subtype.
        activity.profileGalleryLauncher.launch("image/*")
    }
}
