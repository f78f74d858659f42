/*
 * Tests the Repères tab's safe-zone list, zone editor, map preview and trusted contacts against a
 * centre object whose safeZones and devices maps both seed the screen and record what the app
 * saved. Every test first activates the phone with a minted payload through openReperes, then
 * waits until the zones have been listed once. Map work reaches osmdroid MapView instances inside
 * dialog windows by reflection on WindowManagerGlobal and runs on the UI thread. Contacts are
 * seeded by setting the activity's emergencyContacts JSON and checked on the centre's device
 * record after each save.
 */
package fr.quatania.sos

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fr.quatania.sos.host.CentreStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReperesTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A new centre for each test instance, closed by stopCentre after every test, so zones and
     * devices never carry over.
     */
    private val centre = CentreStandIn()

    @After
    fun stopCentre() = centre.close()

    /**
     * Polls for up to 10 000 ms until some node contains the text as a substring; a timeout throws
     * and fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Builds a zone as the centre stores it: HOME type, a fixed address with its coordinates,
     * radius 200, user source, deletable; the 200 later shows as Rayon 200 m.
     */
    private fun zone(id: String, label: String) = JSONObject().put("id", id).put("zone_type", "HOME").put("label", label)
        .put("address", "10 Rue de la République, 84000 Avignon").put("lat", 43.9466).put("lng", 4.806)
        .put("radius_meters", 200).put("source", "USER").put("system_managed", false).put("can_delete", true)

    /** Activates the phone on the centre, then opens the Repères tab. */
    private fun openReperes() {
        compose.onNodeWithText("Plus tard").performClick()
        compose.onNodeWithText("Paramètres").performClick()
        compose.onNodeWithText("Mes informations").performClick()
        compose.onNodeWithText("Code d'activation").performTextInput(centre.payloadFor(centre.mintActivationCode()))
        compose.onNodeWithText("Activer").performClick()
        waitForText("Se déconnecter")
        compose.onNodeWithText("Repères").performClick()
        // "Ajouter" waits for the zones' first listing.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ajouter") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Each row's options button is described as Options de followed by the label;
     * onNodeWithContentDescription fails on several matches, so labels must be unique among the
     * listed zones.
     */
    private fun openZoneMenu(label: String) = compose.onNodeWithContentDescription("Options de $label").performClick()

    /** The osmdroid maps shown in any window (the editor and the preview are dialogs). */
    private fun maps(): List<MapView> {
        // Compose finders only see the activity's own semantics, so the hidden WindowManagerGlobal
        // singleton's private mViews list is read by reflection to get every window's root view,
        // and the roots are searched for maps.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return roots.flatMap(::views).filterIsInstance<MapView>()
    }

    @Test
    fun zonesAreListedThenRefreshed() {
        openReperes()
        waitForText("Aucun lieu sûr enregistré.")
        // The zone is added on the centre after the first empty listing, so it only shows once
        // Actualiser fetches the list again.
        centre.safeZones["zone-1"] = zone("zone-1", "Maison")
        compose.onNodeWithText("Actualiser").performClick()
        waitForText("Maison")
        compose.onNodeWithText("Rayon 200 m").assertExists()
    }

    @Test
    fun zoneAddedFromAChosenAddressWithTypeAndRadius() {
        openReperes()
        compose.onNodeWithText("Ajouter").performClick()
        compose.onNodeWithText("Nom du lieu").performTextInput("Bureau")
        compose.onNodeWithText("Travail").performClick()
        compose.onNodeWithText("Adresse").performTextInput("Gare Avignon")
        // A typed address is refused until a suggestion (or a map point) gives its coordinates.
        compose.onNodeWithText("Enregistrer").assertIsNotEnabled()
        // The wait lets the suggestions load; performScrollTo brings each item of the scrolling
        // editor into view before it is clicked.
        waitForText("Gare d'Avignon Centre")
        compose.onNodeWithText("Gare d'Avignon Centre, 84000 Avignon").performScrollTo().performClick()
        compose.onNodeWithText("500m").performScrollTo().performClick()
        // An enabled Enregistrer here shows that picking the suggestion supplied coordinates.
        compose.onNodeWithText("Enregistrer").performScrollTo().assertIsEnabled().performClick()
        waitForText("Bureau")
        // The centre must hold Travail as WORK, 500m as 500, the suggestion's latitude 43.9416
        // within 1e-6 and its full address line.
        val saved = centre.safeZones.values.single()
        assertEquals("WORK", saved.getString("zone_type"))
        assertEquals(500, saved.getInt("radius_meters"))
        assertEquals(43.9416, saved.getDouble("lat"), 1e-6)
        assertEquals("Gare d'Avignon Centre, 84000 Avignon", saved.getString("address"))
    }

    @Test
    fun zoneAddedFromAMapPointTakesItsTypeAsNameWhenNoneIsGiven() {
        openReperes()
        compose.onNodeWithText("Ajouter").performClick()
        compose.onNodeWithText("Famille").performClick()
        // A centre-of-map ACTION_UP event goes straight to the MapEventsOverlay's
        // onSingleTapConfirmed on the UI thread rather than through touch dispatch; the point only
        // has to yield finite coordinates.
        compose.runOnUiThread {
            val map = maps().single()
            val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f, 0)
            map.overlays.filterIsInstance<MapEventsOverlay>().single().onSingleTapConfirmed(tap, map)
        }
        compose.onNodeWithText("Enregistrer").performScrollTo().assertIsEnabled().performClick()
        // After saving with no name typed, the centre must have kept Famille as the label and
        // FAMILY as the type.
        waitForText("Position enregistrée")
        val saved = centre.safeZones.values.single()
        assertEquals("Famille", saved.getString("label"))
        assertEquals("FAMILY", saved.getString("zone_type"))
        assertTrue(saved.getDouble("lat").isFinite())
    }

    @Test
    fun editedZoneIsUpdatedOnTheCentre() {
        centre.safeZones["zone-1"] = zone("zone-1", "Maison")
        openReperes()
        waitForText("Maison")
        openZoneMenu("Maison")
        compose.onNodeWithText("Modifier").performClick()
        // The row's label also reads Maison, so the field is found as the editable node holding
        // that text.
        compose.onNode(hasText("Maison") and hasSetTextAction()).performTextReplacement("Maison des parents")
        compose.onNodeWithText("1000m").performScrollTo().performClick()
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        waitForText("Rayon 1000 m")
        // single() with the id still zone-1 shows the edit updated the existing record instead of
        // adding a second one.
        val saved = centre.safeZones.values.single()
        assertEquals("Maison des parents", saved.getString("label"))
        assertEquals("zone-1", saved.getString("id"))
    }

    @Test
    fun deletionIsConfirmedOrCancelled() {
        centre.safeZones["zone-1"] = zone("zone-1", "Maison")
        openReperes()
        waitForText("Maison")
        openZoneMenu("Maison")
        // Sup. opens a confirmation; Annuler must close it and leave the zone on the centre, then
        // the same path with Supprimer removes it and the empty message returns.
        compose.onNodeWithText("Sup.").performClick()
        compose.onNodeWithText("Annuler").performClick()
        compose.onNodeWithText("Supprimer ce lieu sûr ?").assertDoesNotExist()
        assertTrue("zone-1" in centre.safeZones)

        openZoneMenu("Maison")
        compose.onNodeWithText("Sup.").performClick()
        compose.onNodeWithText("Supprimer").performClick()
        waitForText("Aucun lieu sûr enregistré.")
        assertTrue(centre.safeZones.isEmpty())
    }

    @Test
    fun zoneIsShownOnTheMap() {
        centre.safeZones["zone-1"] = zone("zone-1", "Maison")
        openReperes()
        waitForText("Maison")
        openZoneMenu("Maison")
        compose.onNodeWithText("Voir sur carte").performClick()
        // The preview caption joins address and radius with a middle dot, and exactly one MapView
        // exists across all windows while it is open.
        compose.onNodeWithText("10 Rue de la République, 84000 Avignon · rayon 200 m").assertExists()
        compose.runOnUiThread { assertEquals(1, maps().size) }
        compose.onNodeWithText("Fermer").performClick()
        compose.onNodeWithText("Fermer").assertDoesNotExist()
    }

    private fun openContacts(vararg contacts: Pair<String, String>) {
        openReperes()
        // Contacts become a JSON array of name and phone objects, written to the activity on the
        // UI thread before the Contacts de confiance section opens.
        val json = JSONArray(contacts.map { JSONObject().put("name", it.first).put("phone", it.second) }).toString()
        compose.runOnUiThread { compose.activity.emergencyContacts = json }
        compose.onNodeWithText("Contacts de confiance").performClick()
    }

    private fun centreContacts(): JSONArray {
        // Waits until the device record holds a contacts value, then parses that string as a JSON
        // array.
        compose.waitUntil(10_000) { centre.devices.values.single().contacts != null }
        return JSONArray(centre.devices.values.single().contacts)
    }

    @Test
    fun contactAddedAndSavedToTheCentre() {
        openContacts()
        compose.onNodeWithText("Ajouter un contact").performClick()
        compose.onNodeWithText("Nom").performTextInput("Claire")
        compose.onNodeWithText("Téléphone").performTextInput("0611223344")
        compose.onNodeWithText("Lien").performTextInput("Sœur")
        compose.onNodeWithText("Enregistrer").performClick()
        waitForText("0611223344 · Sœur")
        val saved = centreContacts().getJSONObject(0)
        assertEquals("Claire", saved.getString("name"))
        assertEquals("0611223344", saved.getString("phone"))
        // The store's JSON string and the centre's copy must be equal, so the local and remote
        // lists match after the save.
        assertEquals(compose.activity.store.emergencyContacts, centre.devices.values.single().contacts)
    }

    @Test
    fun contactEdited() {
        openContacts("Claire" to "0611223344")
        compose.onNodeWithContentDescription("Modifier Claire").performClick()
        // Selecting the editable field holding the old number avoids the list row showing the same
        // number.
        compose.onNode(hasText("0611223344") and hasSetTextAction()).performTextReplacement("0699887766")
        compose.onNodeWithText("Enregistrer").performClick()
        waitForText("0699887766")
        assertEquals("0699887766", centreContacts().getJSONObject(0).getString("phone"))
    }

    @Test
    fun contactDeleted() {
        openContacts("Claire" to "0611223344", "Paul" to "0655443322")
        compose.onNodeWithContentDescription("Supprimer Claire").performClick()
        // The second Supprimer is the confirmation; Paul is then both the wait condition and the
        // only entry left on the centre.
        compose.onNodeWithText("Supprimer").performClick()
        waitForText("Paul")
        val left = centreContacts()
        assertEquals(1, left.length())
        assertEquals("Paul", left.getJSONObject(0).getString("name"))
    }

    @Test
    fun contactCalledThroughTheDialerOnceConfirmed() {
        openContacts("Claire" to "0611223344")
        // The call needs a confirmation, and yields an ACTION_DIAL intent with a tel: URI, which
        // opens the dialer without placing the call.
        compose.onNodeWithContentDescription("Appeler Claire").performClick()
        compose.onNodeWithText("Appeler").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("tel:0611223344", started.data.toString())
    }
}
