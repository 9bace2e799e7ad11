/*
 * Checks the settings overlay against a paired GatewayStub under Robolectric: behaviour options,
 * theme colours and backdrops, forgetting the pairing, and the update check. Each test pairs
 * through the form and opens Settings by its icon. It taps options by their text after scrolling
 * them into view, then checks the controller's state, the persisted store or drawn pixels. The
 * keystore stub is installed once before the first activity starts, and the gateway is stopped
 * after each test.
 */
package iris.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import iris.MainActivity
import iris.net.GatewayClient
import iris.net.ReleaseCheck
import iris.platform.AndroidSecureStore
import iris.platform.AppBridge
import iris.state.IrisController
import iris.state.ToolDetail
import iris.stubs.gateway.GatewayStub
import iris.stubs.keystore.KeystoreStub
import iris.stubs.releasefeed.ReleaseFeedStub
import iris.ui.theme.Backdrop
import iris.ui.theme.BackgroundMode
import iris.ui.theme.UserTheme
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SettingsOverlayTest {
    companion object {
        @JvmStatic @BeforeClass fun keystore() = KeystoreStub.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val gateway = GatewayStub().start()

    @After fun stop() = gateway.stop()

    private val controller get() = AppBridge.controller!!

    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun say(id: String, text: String) = gateway.emit("message", "general", payload = buildJsonObject {
        put("message_id", id); put("role", "assistant"); put("text", text)
    })

    /**
     * Scrolls first because the option may lie outside the visible part of the overlay; the text
     * must match exactly one node.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun pairAndOpenSettings() {
        rule.onNode(hasSetTextAction() and hasText("Gateway URL")).performTextReplacement(gateway.url)
        rule.onNode(hasSetTextAction() and hasText("Token")).performTextReplacement(gateway.token)
        rule.onNodeWithText("Test & Connect").performClick()
        rule.waitUntil(15_000) { AppBridge.controller?.client?.state?.value is GatewayClient.State.Connected }
        rule.onNodeWithContentDescription("Settings").performClick()
    }

    /**
     * Height of the first node containing the text, used to see the font scale take effect.
     */
    private fun textHeight(text: String) =
        rule.onAllNodes(hasText(text, substring = true)).onFirst().fetchSemanticsNode().size.height

    /** Closes the overlay and reads the window's pixel in the middle of the (empty) message list. */
    private fun chatPixel(): Int {
        click("Close")
        rule.waitForIdle()
        // onActivity runs the block on the main thread before returning, so the pixel is set by
        // the time it is returned.
        var pixel = 0
        rule.activityRule.scenario.onActivity { a ->
            val v = a.window.decorView
            // The decor view is drawn into an ARGB_8888 bitmap, whose centre pixel is sampled.
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            pixel = b.getPixel(v.width / 2, v.height / 2)
        }
        // Reopens Settings so the caller carries on inside the overlay.
        rule.onNodeWithContentDescription("Settings").performClick()
        return pixel
    }

    /**
     * Changes three settings, checks their visible effect, then recreates the activity and checks
     * that all three were restored.
     */
    @Test fun behaviourSettingsTakeEffectAndSurviveARestart() {
        say("m0", "hello there")
        pairAndOpenSettings()
        waitFor("hello there")
        val before = textHeight("hello there")
        // Turns streaming off, so the start and update frames emitted below must not be drawn.
        click("Streaming")
        // Sets the font slider straight to its maximum through the semantics progress action.
        rule.onNodeWithContentDescription("Font size").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(IrisController.FONT_SCALE_MAX) }
        // Picks the tool-detail option that leaves tool rows undrawn, as the grep_tool check below
        // shows.
        click("nothing")
        click("Close")
        rule.waitForIdle()
        assertTrue(textHeight("hello there") > before)

        gateway.emit("message.start", "general", payload = buildJsonObject { put("message_id", "m1"); put("role", "assistant") })
        gateway.emit("message.update", "general", payload = buildJsonObject { put("message_id", "m1"); put("text", "partial words") })
        gateway.emitLive("tool.start", "general", payload = buildJsonObject { put("index", 0); put("name", "grep_tool") })
        // The stub delivers its log in cursor order, so once this whole message shows, the earlier
        // frames have been delivered too.
        say("m2", "marker text")
        waitFor("marker text")
        rule.onAllNodes(hasText("partial words", substring = true)).assertCountEquals(0)
        rule.onAllNodes(hasText("grep_tool", substring = true)).assertCountEquals(0)

        val old = controller
        // Recreation builds a new controller. Waiting until AppBridge holds a different instance
        // makes the reads below come from the restored state.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(15_000) { AppBridge.controller.let { it != null && it !== old } }
        assertFalse(controller.streamingEnabled.value)
        assertEquals(IrisController.FONT_SCALE_MAX, controller.fontSizeScale.value)
        assertEquals(ToolDetail.NOTHING, controller.toolDetail.value)
    }

    /**
     * Native graphics mode makes Canvas drawing produce real pixels, which chatPixel reads.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun themeColourBackdropOwnImageAndReset() {
        pairAndOpenSettings()
        click("User bubble colour")
        // Colour swatches are found by their ARGB hex description.
        rule.onNodeWithContentDescription("#FF2E7D32").performScrollTo().performClick()
        val backdrop = Backdrop.ALL[1]
        // The assertions assume the backdrop's pixel at (0,0) is what the chat's centre shows once
        // the backdrop is applied.
        val colour = BitmapFactory.decodeFile("src/main/assets/backdrops/${backdrop.id}.png").getPixel(0, 0)
        // Differs before the backdrop is chosen, so the later equality shows the change.
        assertNotEquals(colour, chatPixel())
        click(backdrop.name)
        rule.waitForIdle()
        assertEquals(colour, chatPixel())
        assertEquals(0xFF2E7D32.toInt(), controller.theme.value.userBubbleColor)
        assertEquals(BackgroundMode.Image, controller.theme.value.backgroundMode)
        assertEquals(backdrop.path, controller.theme.value.backgroundImagePath)

        val picked = File.createTempFile("own", ".png")
        picked.writeBytes(File("src/main/assets/backdrops/${Backdrop.ALL[2].id}.png").readBytes())
        // The composer's attach button (behind the overlay) carries the same label.
        rule.onAllNodesWithText("Choose image…").onLast().performScrollTo().performClick()
        // Answers the image picker with a temp copy of another backdrop.
        rule.activityRule.scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // The path changes once the app has stored the pick; the copy lies under filesDir and
        // keeps the same bytes.
        rule.waitUntil(15_000) { controller.theme.value.backgroundImagePath != backdrop.path }
        val own = File(controller.theme.value.backgroundImagePath!!)
        assertTrue(own.path.startsWith(rule.activity.filesDir.path))
        assertArrayEquals(picked.readBytes(), own.readBytes())

        // Removing the image returns to colour mode. Reset then restores the default UserTheme and
        // writes the default bubble colour back to the secure store.
        click("Remove image")
        rule.waitForIdle()
        assertEquals(BackgroundMode.Color, controller.theme.value.backgroundMode)
        assertEquals(null, controller.theme.value.backgroundImagePath)
        click("Reset theme")
        rule.waitForIdle()
        assertEquals(UserTheme(), controller.theme.value)
        assertEquals(UserTheme.DEFAULT_USER_BUBBLE, AndroidSecureStore(rule.activity).userBubbleColor)
    }

    @Test fun forgetReturnsToPairingWithTheCacheEmptied() {
        say("m0", "cached line")
        pairAndOpenSettings()
        // Waits until the chat cache holds a lane, so finding it empty after forgetting shows a
        // real change.
        rule.waitUntil(15_000) { controller.chatDb.loadLanes().isNotEmpty() }
        click("Forget pairing")
        waitFor("Test & Connect")
        assertTrue(controller.chatDb.loadLanes().isEmpty())
        assertTrue(controller.chat.lanes.value.values.all { it.isEmpty() })
        // The saved pairing token is cleared as well.
        assertEquals("", AndroidSecureStore(rule.activity).token)
    }

    @Test fun updateCheckSaysNewerOnlyForAHigherTag() {
        val running = rule.activity.packageManager.getPackageInfo(rule.activity.packageName, 0).versionName!!
        // The feed stub serves a set latest tag. Pointing the global ReleaseCheck URL at it
        // affects later tests, hence the restore in finally.
        ReleaseFeedStub("v99.0.0").use { feed ->
            ReleaseCheck.latestReleaseUrl = feed.url()
            try {
                pairAndOpenSettings()
                click("Check for updates")
                waitFor("Newer version available: 99.0.0")
                // With the tag equal to the running versionName, the check reports up to date; the
                // v prefix is dropped in both messages.
                feed.setLatestTag("v$running")
                click("Check for updates")
                waitFor("Up to date ($running)")
            } finally {
                ReleaseCheck.latestReleaseUrl = ReleaseCheck.LATEST_RELEASE_URL
            }
        }
    }
}
