// Stands for the device: runs MainActivity under Robolectric (the host) and takes a person's commands
// from stdin, one a line (`help` lists them). The gateway stand-in is started beside it by start.sh.
package iris.stubs.start

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import iris.MainActivity
import iris.net.ReleaseCheck
import iris.platform.IrisFirebaseMessagingService
import iris.platform.IrisNotifications
import iris.stubs.keystore.KeystoreStub
import iris.stubs.releasefeed.ReleaseFeedStub
import java.io.File
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

fun main() {
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val HELP = """commands (click, press and type act on what is seen on top):
  tree                     the screen's text ([button], [switch] (on), [field label] value, ...)
  click <text>             click what shows <text> (or has it as description)
  press <text>             long-press what shows <text>
  type <field> <text>      replace the text of the field labelled <field> (label or placeholder)
  key <keys>               keys on what has focus, e.g. key ctrl+k, key escape
  wait <text> [seconds]    wait until <text> shows (default 15 s)
  open <iris://pair?...>   open a link with the app; open <chat_id> [thread_id]: a notification tap
  scan <text>              answer the open QR scanner with <text>
  pick <file>              answer the open file or image chooser with <file>
  allow | deny             answer the open permission request
  background | foreground  the app's activity stopped / started again
  notifications            the posted notifications; tap <n> fires notification n's own intent
  push token <t>           a new FCM token; push <key>=<value> ...: an FCM data message
  restart                  the app relaunched over the same storage
  shot <file.png>          save a screenshot
  quit"""

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    companion object {
        // The update check reads the release-feed stand-in; its latest tag from IRIS_LATEST_TAG.
        private val feed = ReleaseFeedStub(System.getenv("IRIS_LATEST_TAG") ?: "v1.1.0")

        @JvmStatic @BeforeClass fun keystore() {
            KeystoreStub.install()
            ReleaseCheck.latestReleaseUrl = feed.url()
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var answered: ShadowActivity.PermissionsRequest? = null
    private val fieldNames = HashMap<Int, List<String>>() // field node id -> labels and placeholders seen on it
    private var clockCaughtUp = System.nanoTime() // when the screen's clock last took up this machine's time

    private val current get() = scenario ?: rule.activityRule.scenario
    private fun onActivity(block: (MainActivity) -> Unit) = current.onActivity { block(it) }

    @Test fun session() {
        println(HELP)
        settle()
        printTree()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            if (cmd == "quit" || cmd == "exit") break
            try {
                run(cmd, arg)
            } catch (e: Throwable) {
                println("error: ${e.message?.lineSequence()?.firstOrNull() ?: e}")
            }
        }
    }

    private fun run(cmd: String, arg: String) {
        when (cmd) {
            "tree", "text" -> { settle(); printTree() }
            "click" -> { shown(onTop(arg, hasClickAction())).performClick(); settle() }
            "press" -> { shown(onTop(arg, SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))).performTouchInput { longClick() }; settle() }
            "type" -> {
                val fields = visible(hasSetTextAction()).map { it.id to names(it) }
                val (id, label) = fields.flatMap { (id, names) -> names.map { id to it } }.sortedByDescending { it.second.length }
                    .firstOrNull { arg.startsWith("${it.second} ") || arg == it.second }
                    ?: error("no field label starts \"$arg\"; fields: ${fields.map { it.second }}")
                shown(id).performTextReplacement(arg.removePrefix(label).trim())
                settle()
            }
            "key" -> {
                val codes = arg.split('+').map { name ->
                    val alias = mapOf("ctrl" to "CTRL_LEFT", "shift" to "SHIFT_LEFT", "alt" to "ALT_LEFT", "esc" to "ESCAPE",
                        "up" to "DPAD_UP", "down" to "DPAD_DOWN", "left" to "DPAD_LEFT", "right" to "DPAD_RIGHT")
                    KeyEvent.keyCodeFromString("KEYCODE_" + (alias[name.lowercase()] ?: name.uppercase())).also { require(it > 0) { "unknown key $name" } }
                }
                val metaOf = mapOf(KeyEvent.KEYCODE_CTRL_LEFT to (KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON),
                    KeyEvent.KEYCODE_SHIFT_LEFT to (KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON),
                    KeyEvent.KEYCODE_ALT_LEFT to (KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON))
                // Through the top window, as the system delivers keys: its focused view first, then the dialog or activity.
                val window = (topRoot().root as ViewRootForTest).view.rootView
                val time = SystemClock.uptimeMillis()
                var meta = 0
                // Every key event here carries the same down and event time and a repeat count of
                // 0, where a device gives each press and release its own time stamps.
                fun send(action: Int, code: Int) = window.dispatchKeyEvent(KeyEvent(time, time, action, code, 0, meta))
                for (c in codes.dropLast(1)) { meta = meta or (metaOf[c] ?: 0); send(KeyEvent.ACTION_DOWN, c) }
                send(KeyEvent.ACTION_DOWN, codes.last()); send(KeyEvent.ACTION_UP, codes.last())
                for (c in codes.dropLast(1).reversed()) { send(KeyEvent.ACTION_UP, c); meta = meta and (metaOf[c] ?: 0).inv() }
                settle()
            }
            "wait" -> {
                val seconds = arg.substringAfterLast(' ').toLongOrNull()
                val text = if (seconds != null) arg.substringBeforeLast(' ') else arg
                rule.waitUntil((seconds ?: 15) * 1000) {
                    rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))
                        .fetchSemanticsNodes().isNotEmpty()
                }
                clockCaughtUp = System.nanoTime() // waitUntil moved the screen's clock itself
                println("shown: $text")
            }
            "open" -> {
                val intent = if (arg.startsWith("iris://")) {
                    Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                } else {
                    Intent(IrisNotifications.ACTION_OPEN_CHAT)
                        .putExtra("chat_id", arg.substringBefore(' '))
                        .apply { arg.substringAfter(' ', "").ifBlank { null }?.let { putExtra("thread_id", it) } }
                }
                deliver(intent)
            }
            "scan" -> {
                onActivity {
                    val started = opened(it) { i -> i.component?.className?.endsWith("QrScanActivity") == true } ?: error("no scanner is open")
                    shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("qr", arg))
                }
                settle()
            }
            "pick" -> {
                val file = File(arg).absoluteFile
                require(file.isFile) { "no file $file" }
                onActivity {
                    val started = opened(it) { i -> i.action == Intent.ACTION_GET_CONTENT } ?: error("no chooser is open")
                    // The answer is a file: address for the chosen file, where a device's chooser
                    // usually hands back a content: address.
                    shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
                settle()
            }
            "allow", "deny" -> {
                onActivity {
                    val request = shadowOf(it).lastRequestedPermission?.takeIf { r -> r !== answered }
                        ?: error("no permission request is open")
                    answered = request
                    val perms = request.requestedPermissions
                    if (cmd == "allow") shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
                    val result = if (cmd == "allow") 0 else -1 // PERMISSION_GRANTED / PERMISSION_DENIED
                    @Suppress("DEPRECATION")
                    it.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { result })
                    println("${if (cmd == "allow") "allowed" else "denied"}: ${perms.joinToString()}")
                }
                settle()
            }
            "background", "foreground" -> {
                // Only the activity's lifecycle moves, between stopped and resumed; the process,
                // its services and posted notifications stay as they are, where a device could
                // also stop or kill them.
                current.moveToState(if (cmd == "background") Lifecycle.State.CREATED else Lifecycle.State.RESUMED)
                settle()
            }
            "notifications" -> {
                settle()
                posted().forEachIndexed { i, n ->
                    val e = n.extras
                    println("$i  ${n.channelId}  ${e.getCharSequence("android.title")}: ${e.getCharSequence("android.text")}")
                }
            }
            "tap" -> {
                val n = posted().getOrNull(arg.toIntOrNull() ?: -1) ?: error("no notification $arg")
                // Only an activity the intent starts is picked up; an intent that starts a service
                // or sends a broadcast ends in "the notification started nothing", where a device
                // would run it.
                n.contentIntent.send()
                val fired = shadowOf(app).nextStartedActivity ?: error("the notification started nothing")
                current.moveToState(Lifecycle.State.RESUMED)
                // The fired intent always reaches the running activity through onNewIntent,
                // whatever its flags or launch mode, where a device may build a new activity
                // instead.
                deliver(fired)
            }
            "push" -> {
                val fcm = service(Intent(app, IrisFirebaseMessagingService::class.java)).get() as IrisFirebaseMessagingService
                if (arg.startsWith("token ")) {
                    fcm.onNewToken(arg.removePrefix("token ").trim())
                } else {
                    // key=value pairs; words without '=' go on with the value before them.
                    val data = LinkedHashMap<String, String>()
                    var last: String? = null
                    for (word in arg.split(' ').filter { it.isNotEmpty() }) {
                        if ('=' in word) { last = word.substringBefore('='); data[last] = word.substringAfter('=') }
                        else data[last ?: error("push wants key=value")] += " $word"
                    }
                    // The message holds only the given key=value pairs as its bundle, with no
                    // sender, id or other fields a delivered FCM message carries.
                    fcm.onMessageReceived(RemoteMessage(bundleOf(*data.toList().toTypedArray())))
                }
                settle()
            }
            "shot" -> {
                val file = File(arg.ifBlank { "iris.png" }).absoluteFile
                file.parentFile?.mkdirs()
                rule.waitForIdle()
                // The window drawn in software (Robolectric's native graphics); dialogs are other windows.
                onActivity {
                    // Only the activity's own window is drawn, so an open dialog or menu is
                    // missing from the picture, unlike a device screenshot.
                    val view = it.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                    println("saved $file (${bitmap.width}x${bitmap.height})")
                }
            }
            "restart" -> restart()
            "help" -> println(HELP)
            else -> println("unknown command: $cmd (help lists them)")
        }
    }

    /**
     * Lets the gateway's answers (on IO threads) land and the screen recompose; runs the services the app starts.
     * The screen's clock runs as a device's does: the time that passed here since it last caught up passes for it
     * too, so what waits on delay() (stream reveal, toasts) goes on while a person reads.
     */
    private fun settle() {
        repeat(6) {
            // A stopped activity's screen is not drawn, so in the background only the main looper runs
            // (the screen's clock takes up the time passed there once the activity is started again).
            if (current.state == Lifecycle.State.CREATED) shadowOf(Looper.getMainLooper()).idle() else {
                val now = System.nanoTime()
                // The screen's clock is moved forward by the machine's time passed since the last
                // catch-up, e.g. 2.5 s of reading gives advanceTimeBy(2500), instead of running on
                // its own as on a device.
                rule.mainClock.advanceTimeBy((now - clockCaughtUp) / 1_000_000)
                clockCaughtUp = now
                rule.waitForIdle()
            }
            runServices()
            // Six passes with 100 ms sleeps between them, about 0.5 s in all, are all the time
            // given here for answers from other threads to land.
            if (it < 5) Thread.sleep(100)
        }
    }

    /** Creates and starts the services the app starts, and destroys those it stops, as the system does. */
    private fun runServices() {
        // The start id given is the number of live services plus one, counted after this one is
        // created, not a per-service count of starts as on a device; the start flags are always 0.
        while (true) service(shadowOf(app).nextStartedService ?: break).startCommand(0, services.size + 1)
        // A service is destroyed as soon as a stop for it is seen, without the checks for bound
        // clients a device makes.
        while (true) services.remove((shadowOf(app).nextStoppedService ?: break).component!!.className)?.destroy()
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(intent: Intent) = services.getOrPut(intent.component!!.className) {
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
    }.withIntent(intent)

    /** The newest open request for a result that [wanted] takes (the permission dialog's among them). */
    private fun opened(activity: Activity, wanted: (Intent) -> Boolean): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }.toList().lastOrNull(wanted)

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun deliver(intent: Intent) {
        onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        settle()
    }

    /** The app relaunched: the activity (and with it the controller) built anew over the same storage. */
    private fun restart() {
        current.close()
        fieldNames.clear()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        printTree()
    }

    private fun node(id: Int) = rule.onNode(SemanticsMatcher("node $id") { it.id == id })

    /** The window on top: an open dialog or menu before the activity's own. */
    private fun topRoot() = rule.onAllNodes(isRoot()).fetchSemanticsNodes().last()

    /**
     * The nodes matching [matcher] that a person sees: in the top window, on screen, and not under
     * a surface or scrim that a later sibling of theirs (or of an ancestor) spreads over them.
     */
    private fun visible(matcher: SemanticsMatcher): List<SemanticsNode> {
        val root = topRoot()
        val screen = root.boundsInRoot
        return rule.onAllNodes(matcher).fetchSemanticsNodes().filter { n ->
            var top = n
            while (top.parent != null) top = top.parent!!
            // Scrolled out of sight, a node counts as seen where its scrolling container is (it is scrolled to).
            val seen = if (onScreen(n, screen) != null) n
                else generateSequence(n.parent) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.ScrollBy) } ?: n
            val b = onScreen(seen, screen)
            top.id == root.id && n.layoutInfo.isPlaced && b != null && !covered(seen, b)
        }
    }

    private fun onScreen(n: SemanticsNode, screen: Rect) = n.boundsInRoot.intersect(screen).takeIf { it.width > 0 && it.height > 0 }

    /** The node with [id], scrolled into sight when it lies in a scrolling container. */
    private fun shown(id: Int) = node(id).apply { runCatching { performScrollTo() } }

    private fun covered(n: SemanticsNode, b: Rect): Boolean {
        var child = n
        while (true) {
            val parent = child.parent ?: return false
            val later = parent.children.dropWhile { it.id != child.id }.drop(1)
            if (later.any { takesTap(it, b.center) }) return true
            child = parent
        }
    }

    /** Whether a tap at [at] lands on [s] or what it holds: a surface or something clickable. */
    private fun takesTap(s: SemanticsNode, at: Offset): Boolean = s.boundsInRoot.contains(at) &&
        (s.config.getOrNull(SemanticsProperties.IsTraversalGroup) == true || s.config.contains(SemanticsActions.OnClick) ||
            s.children.any { takesTap(it, at) })

    /** The first node on top that shows [text] (or has it as description), those with [action] first. */
    private fun onTop(text: String, action: SemanticsMatcher): Int = listOf(
        (hasText(text) or hasContentDescription(text)) and action,
        hasText(text) or hasContentDescription(text),
        (hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true)) and action,
        hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true),
    ).firstNotNullOfOrNull { visible(it).firstOrNull() }?.id ?: error("nothing on top shows \"$text\"")

    /** A field's label and placeholder, remembered while it lives: a placeholder goes once the field holds text. */
    private fun names(field: SemanticsNode): List<String> {
        val shown = field.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        return fieldNames.merge(field.id, shown) { old, new -> (old + new).distinct() }!!
    }

    private fun printTree() {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printNode(it, 0) }
        visible(hasSetTextAction()).forEach { names(it) }
    }

    private fun printNode(node: SemanticsNode, depth: Int) {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val line = when {
            c.contains(SemanticsProperties.EditableText) ->
                "[field ${texts.orEmpty()}] " +
                    c[SemanticsProperties.EditableText].text.let { if (c.contains(SemanticsProperties.Password)) "•".repeat(it.length) else it }
            SemanticsMatcher.keyIsDefined(SemanticsProperties.Role).matches(node) || hasClickAction().matches(node) ->
                "[${c.getOrNull(SemanticsProperties.Role)?.toString()?.lowercase() ?: "click"}] ${listOfNotNull(texts, desc).joinToString(" ")}" +
                    ((c.getOrNull(SemanticsProperties.ToggleableState)?.name?.lowercase()
                        ?: c.getOrNull(SemanticsProperties.Selected)?.takeIf { c.contains(SemanticsProperties.Role) }?.let { if (it) "on" else "off" })
                        ?.let { " ($it)" } ?: "")
            else -> listOfNotNull(texts, desc).joinToString(" ")
        }
        var next = depth
        if (line.isNotBlank()) {
            println("  ".repeat(depth) + line.trim())
            next = depth + 1
        }
        node.children.forEach { printNode(it, next) }
    }
}
