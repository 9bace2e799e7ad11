// Stands for the device: runs MainActivity under Robolectric (the host) and takes a person's commands
// from stdin, one a line (`help` lists them). The gateway stand-in is started beside it by start.sh.
package iris.stubs.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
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
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import iris.MainActivity
import iris.platform.IrisNotifications
import iris.stubs.keystore.KeystoreStub
import java.io.File
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main() {
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val HELP = """commands:
  tree                     the screen's text ([button], [field label] value, ...)
  click <text>             click what shows <text> (or has it as description)
  type <field> <text>      replace the text of the field labelled <field>
  wait <text> [seconds]    wait until <text> shows (default 15 s)
  open <iris://pair?...>   open a link with the app; open <chat_id> [thread_id]: a notification tap
  scan <text>              answer the open QR scanner with <text>
  shot <file.png>          save a screenshot
  quit"""

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    companion object {
        @JvmStatic @BeforeClass fun keystore() = KeystoreStub.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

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
            "click" -> { clickable(arg).performClick(); settle() }
            "type" -> {
                val field = fieldLabels().firstOrNull { arg.startsWith("$it ") || arg == it }
                    ?: error("no field label starts \"$arg\"; fields: ${fieldLabels()}")
                rule.onAllNodes(hasSetTextAction() and hasText(field, substring = true))[0]
                    .performTextReplacement(arg.removePrefix(field).trim())
                settle()
            }
            "wait" -> {
                val seconds = arg.substringAfterLast(' ').toLongOrNull()
                val text = if (seconds != null) arg.substringBeforeLast(' ') else arg
                rule.waitUntil((seconds ?: 15) * 1000) {
                    rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))
                        .fetchSemanticsNodes().isNotEmpty()
                }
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
                rule.activityRule.scenario.onActivity {
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
                }
                settle()
            }
            "scan" -> {
                rule.activityRule.scenario.onActivity {
                    val started = shadowOf(it).nextStartedActivityForResult ?: error("no scanner is open")
                    shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("qr", arg))
                }
                settle()
            }
            "shot" -> {
                val file = File(arg.ifBlank { "iris.png" }).absoluteFile
                file.parentFile?.mkdirs()
                rule.waitForIdle()
                // The window drawn in software (Robolectric's native graphics); dialogs are other windows.
                rule.activityRule.scenario.onActivity {
                    val view = it.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                    println("saved $file (${bitmap.width}x${bitmap.height})")
                }
            }
            "help" -> println(HELP)
            else -> println("unknown command: $cmd (help lists them)")
        }
    }

    /** Lets the gateway's answers (on IO threads) land and the screen recompose. */
    private fun settle() {
        repeat(5) {
            rule.waitForIdle()
            Thread.sleep(100)
        }
        rule.waitForIdle()
    }

    private fun clickable(text: String) = listOf(
        (hasText(text) or hasContentDescription(text)) and hasClickAction(),
        hasText(text) or hasContentDescription(text),
        (hasText(text, substring = true, ignoreCase = true)) and hasClickAction(),
        hasText(text, substring = true, ignoreCase = true),
    ).map { rule.onAllNodes(it) }.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)
        ?: error("nothing shows \"$text\"")

    private fun fieldLabels(): List<String> =
        rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
            .sortedByDescending { it.length }

    private fun printTree() {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printNode(it, 0) }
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
                "[${c.getOrNull(SemanticsProperties.Role)?.toString()?.lowercase() ?: "click"}] ${listOfNotNull(texts, desc).joinToString(" ")}"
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
