// The program's start on this machine (Robolectric plays the device): starts the centre stand-in on a loopback port,
// launches MainActivity, activates it with a payload for that centre, prints the screen's semantics tree and writes a
// screenshot PNG (target/start-screen.png, or -Dstart.screenshot=path). Run: mvn -q test -Dtest=StartApp
package fr.quatania.sos.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import fr.quatania.sos.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val centre = CentreStandIn()
    // The alarm receiving centre that the centre's device config names for the mobile SIA relay.
    private val sia = SiaReceiverStandIn(accounts = setOf("1234")).also {
        centre.mobileSia = org.json.JSONObject().put("enabled", true).put("account", "1234")
            .put("primary_host", it.host).put("primary_port", it.port)
    }

    // The Ajax gateway that the WKF300 page's "Associer Ajax" screen logs in to (demo@example.org / demo).
    private val ajax = AjaxGatewayStandIn().apply { addAccount("demo@example.org", "demo").spaces += AjaxGatewayStandIn.Space("space-demo", "Maison", "hub-demo") }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() = centre.use { sia.use { ajax.use {
        println("Centre stand-in: ${centre.baseUrl}; SIA receiver stand-in: ${sia.host}:${sia.port}")
        compose.onNodeWithText("Plus tard").performClick()
        compose.activity.activateFromPayload(centre.payloadFor(centre.mintActivationCode()))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Protection active", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        println(compose.onRoot(useUnmergedTree = true).printToString())
        val png = File(System.getProperty("start.screenshot", "target/start-screen.png"))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    } } }
}
