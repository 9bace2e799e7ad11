/*
 * Compose UI tests on MainActivity under Robolectric, covering the channel drawer and rail, the
 * channel menu, threads, search, the command palette and keyboard shortcuts, all against a
 * GatewayStub started with streaming off. Each test pairs through the pairing screen and then acts
 * either on the controller or on semantics nodes. until waits in a loop because gateway frames
 * land on the main looper. KeystoreStub is installed once per class in @BeforeClass, before the
 * rule launches the activity.
 */
package iris.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.input.ImeAction
import iris.MainActivity
import iris.net.GatewayClient
import iris.platform.AppBridge
import iris.stubs.gateway.GatewayStub
import iris.stubs.keystore.KeystoreStub
import iris.ui.theme.Backdrop
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ChannelsScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun keystore() = KeystoreStub.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * streaming is switched off before the stub starts.
     */
    private val gateway = GatewayStub().apply { streaming = false }.start()

    @After fun stop() = gateway.stop()

    /**
     * Read through AppBridge, so this only works once pairing has made a controller.
     */
    private val controller get() = AppBridge.controller!!
    private val lane get() = controller.chat.currentLane.value

    // Gateway frames land on the main looper, which waitUntil alone does not let run here.
    private fun until(what: String, ok: () -> Boolean) {
        // Checks ok, sleeps 50 ms and lets Compose go idle on each round, for up to 15 s.
        val deadline = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < deadline) { "never: $what" }
            Thread.sleep(50)
            rule.waitForIdle()
        }
    }

    /**
     * Waits until a channel with this name is listed and returns its gateway-assigned chatId.
     */
    private fun channel(name: String): String {
        until("channel $name") { controller.channels.channels.value.any { it.name == name } }
        return controller.channels.channels.value.first { it.name == name }.chatId
    }

    /** The gateway's stored copy of a channel. */
    private fun stored(id: String) = gateway.channels.first { it["chat_id"]!!.jsonPrimitive.content == id }

    /**
     * An editable node whose text semantics contain the label, such as a text field's label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun tap(label: String) = rule.onNodeWithContentDescription(label).performClick()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Types the name into the dialog's Name field and presses the dialog's confirm button.
     */
    private fun named(name: String, confirm: String) {
        field("Name").performTextReplacement(name)
        click(confirm)
    }

    /**
     * Pairs through the UI, then waits until the controller is connected and the home lane
     * "general" is current.
     */
    private fun pair() {
        field("Gateway URL").performTextReplacement(gateway.url)
        field("Token").performTextReplacement(gateway.token)
        click("Test & Connect")
        until("connected") { AppBridge.controller?.client?.state?.value is GatewayClient.State.Connected }
        until("home lane") { lane == "general" }
    }

    /**
     * Each distinct message_id adds one unread to a lane that is not open.
     */
    private fun say(chatId: String, id: String) = gateway.emit("message", chatId, payload = buildJsonObject {
        put("message_id", id); put("role", "assistant"); put("text", "news $id")
    })

    @Test fun drawerListsChannelsWithBadgesAndUnreadAndOpensOne() {
        pair()
        controller.createChannel("Ops")
        val ops = channel("Ops")
        // Marked favourite so the drawer row shows the Favourite badge next to the default
        // channel's badge.
        controller.setChannelFavorite(ops, true)
        say(ops, "a1"); say(ops, "a2")
        // Two messages to a channel that is not open give an unread count of 2.
        until("unread") { controller.chat.unread.value[ops] == 2 }
        tap("Channels")
        rule.onNodeWithContentDescription("Default channel").assertExists()
        rule.onNodeWithContentDescription("Favourite").assertExists()
        rule.onNodeWithContentDescription("2 unread").assertExists()
        // The first "Ops" node is the drawer row.
        rule.onAllNodesWithText("Ops").onFirst().performClick()
        until("ops opened") { lane == ops }
        // Opening the channel clears its unread entry entirely rather than setting it to 0.
        until("ops read") { controller.chat.unread.value[ops] == null }
        // The drawer closed again.
        rule.onNodeWithContentDescription("New channel").assertIsNotDisplayed()
    }

    /**
     * At 1000 dp wide the channels sit in a rail, so no "Channels" button exists.
     */
    @Config(qualifiers = "w1000dp-h800dp")
    @Test fun railListsChannelsAndOpensOne() {
        pair()
        controller.createChannel("Ops")
        val ops = channel("Ops")
        say(ops, "a1")
        until("unread") { controller.chat.unread.value[ops] == 1 }
        rule.onAllNodesWithContentDescription("Channels").assertCountEquals(0)
        rule.onNodeWithContentDescription("1 unread").assertExists()
        click("Ops")
        until("ops opened") { lane == ops }
        rule.onAllNodesWithText("Ops").assertCountEquals(2) // rail row and title
    }

    // The start's screen and graphics: name and icon dialogs must settle there too.
    @Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun channelCreatedRenamedFavouredGivenIconSetDefaultAndDeleted() {
        pair()
        // Creates the channel through the More menu and its name dialog.
        tap("More"); click("New channel"); named("Alpha", "Create")
        val id = channel("Alpha")
        controller.openChannel(id)
        // The title (first of the name's nodes; the closed drawer holds the other) opens the channel's menu.
        fun menu(name: String, item: String) { rule.onAllNodesWithText(name).onFirst().performClick(); click(item) }
        menu("Alpha", "Rename"); named("Beta", "Rename")
        until("renamed") { controller.channels.byId(id)?.name == "Beta" }
        menu("Beta", "Favourite")
        // Favouring is checked on the gateway's stored copy first, then in the local store.
        until("favoured") { stored(id)["favorite"].toString() == "true" }
        assertTrue(controller.channels.byId(id)!!.favorite)

        val picked = File.createTempFile("icon", ".png")
        // Copies a bundled backdrop PNG, read from a path relative to the module folder, so the
        // picker returns a real image.
        picked.writeBytes(File("src/main/assets/backdrops/${Backdrop.ALL[1].id}.png").readBytes())
        menu("Beta", "Change icon")
        // The last "Choose image…" node is the one in the dialog that is open.
        rule.onAllNodesWithText("Choose image…").onLast().performClick()
        // Catches the GET_CONTENT request started for a result and answers it with the temp file's
        // URI.
        rule.activityRule.scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        until("icon") {
            val icon = controller.channels.byId(id)?.icon
            // The icon must be non-trivial (over 16 characters) and identical in the local and
            // stored copies.
            icon != null && icon.length > 16 && stored(id)["icon"]?.jsonPrimitive?.content == icon
        }
        // The avatar shows the decoded image, labelled with the channel's name.
        rule.onAllNodesWithContentDescription("Beta").onFirst().assertExists()

        // Makes Beta the default through the More menu.
        tap("More"); click("Set as default")
        until("default") { stored(id)["is_default"].toString() == "true" }
        controller.openChannel("general")
        menu("General", "Delete channel"); click("Delete")
        // Deleting General, the current lane, must fall back to the new default channel.
        until("fallback") { lane == id }
        assertNull(controller.channels.byId("general"))
    }

    @Test fun threadsCreatedByHandOrByAMessageOpen() {
        pair()
        // Creates the thread with the New thread button in the open channel, General.
        tap("New thread"); named("Plans", "Create")
        val t = channel("Plans")
        tap("Channels")
        rule.onNodeWithContentDescription("Thread").assertExists() // listed under General
        rule.onAllNodesWithText("Plans").onFirst().performClick()
        // A thread lane's key is "general::" followed by the thread id.
        until("thread opened") { lane == "general::$t" }

        controller.openChannel("general")
        // Threads are turned on after returning to General.
        controller.toggleThreads()
        // With threads on, a message to the default channel opens a thread the gateway makes for it.
        field("Message").performTextReplacement("book the flights")
        tap("Send")
        // A thread created automatically must be a new one, not Plans.
        until("auto thread") { lane.startsWith("general::") && lane != "general::$t" }
        val auto = controller.channels.byId(lane.substringAfter("::"))!!
        assertTrue(auto.auto)
        // The thread lane holds the sent message and its reply.
        until("reply in thread") { controller.chat.lanes.value[lane].orEmpty().size == 2 }
    }

    @Test fun searchHitJumpsToItsLaneAndABlankQuerySendsNothing() {
        pair()
        controller.createThread("Plans", "general")
        val t = channel("Plans")
        controller.openThread("general", t)
        controller.send("needle here")
        // The user's message and the reply are both stored on the gateway.
        until("stored") { gateway.messages.size == 2 }
        controller.openChannel("general")
        tap("Search")
        val query = rule.onNode(hasImeAction(ImeAction.Search))
        // A query of spaces only.
        query.performTextReplacement("   ")
        tap("Run search")
        rule.waitForIdle()
        // A blank query must neither start searching nor send a search frame.
        assertFalse(controller.searching.value)
        assertTrue(gateway.frames("search").isEmpty())
        query.performTextReplacement("needle")
        tap("Run search")
        // Both stored messages are expected as hits.
        until("hits") { controller.searchResults.value.size == 2 }
        // Tapping a hit jumps to its thread lane and closes search.
        rule.onAllNodesWithText("needle here").onFirst().performClick()
        until("jumped") { lane == "general::$t" }
        rule.onAllNodesWithContentDescription("Close search").assertCountEquals(0)
        tap("Search"); tap("Clear search")
        // Clear search empties the results.
        assertTrue(controller.searchResults.value.isEmpty())
    }

    @Test fun paletteAndShortcuts() {
        pair()
        val root = rule.onRoot()
        // Holds left Ctrl around one key press.
        fun ctrl(k: Key) = root.performKeyInput { keyDown(Key.CtrlLeft); pressKey(k); keyUp(Key.CtrlLeft) }
        // "/" focuses the composer; Ctrl+F opens search and Escape closes it; Ctrl+N opens the
        // create dialog; Ctrl+K opens the palette.
        root.performKeyInput { pressKey(Key.Slash) }
        field("Message").assertIsFocused()
        ctrl(Key.F)
        rule.onNodeWithContentDescription("Close search").assertExists()
        root.performKeyInput { pressKey(Key.Escape) }
        rule.onAllNodesWithContentDescription("Close search").assertCountEquals(0)
        ctrl(Key.N)
        rule.onNodeWithText("Create").assertExists()
        click("Cancel")
        ctrl(Key.K)
        // Waits for the command catalog to list /help.
        until("catalog") { rule.onAllNodesWithText("/help").fetchSemanticsNodes().isNotEmpty() }
        val palette = rule.onNode(hasImeAction(ImeAction.Go))
        palette.performTextReplacement("hel")
        // Typing "hel" filters out the "Search messages" entry.
        rule.onAllNodesWithText("Search messages").assertCountEquals(0)
        palette.performImeAction()
        // The palette's Go action puts "/help " in the composer and focuses it.
        rule.onNode(hasSetTextAction()).assertTextEquals("/help ").assertIsFocused()
    }
}
