/*
 * Builds the settings screen over the controller's state. Each setting is read with collectAsState
 * and written back through a controller setter or toggle, so the controls always show the
 * controller's current values. Local state covers only the open colour picker, the update-check
 * result and the in-flight flag. A picked image is copied into app storage off the main thread
 * before the background mode and path are set. Built-in backdrop thumbnails are decoded
 * asynchronously per backdrop. The helpers below parse and format ARGB hex strings so the picker's
 * text field round-trips.
 */
package iris.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import iris.net.ReleaseCheck
import iris.platform.AndroidMediaSingletons
import iris.platform.appDataDir
import iris.platform.decodeImageBytes
import iris.platform.handleSystemBack
import iris.platform.readBackdropBytes
import iris.state.IrisController
import iris.state.ToolDetail
import iris.ui.theme.Backdrop
import iris.ui.theme.BackgroundMode
import iris.ui.theme.IrisColors
import iris.ui.theme.UserTheme
import iris.util.STREAM_SMOOTHNESS_MAX
import iris.util.STREAM_SMOOTHNESS_MIN
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Preset swatches offered by the colour picker, the shipped defaults first. */
private val PRESET_COLORS: List<Int> = listOf(
    UserTheme.DEFAULT_USER_BUBBLE,
    UserTheme.DEFAULT_AGENT_BUBBLE,
    UserTheme.DEFAULT_BACKGROUND,
    0xFF2E7D32.toInt(),
    0xFF6A1B9A.toInt(),
    0xFFC62828.toInt(),
    0xFFEF6C00.toInt(),
    0xFF00838F.toInt(),
    0xFF000000.toInt(),
    0xFFFFFFFF.toInt(),
)

/** "#RRGGBB" or "#AARRGGBB" (the # optional) as an ARGB int; null when it is neither. */
private fun parseHexColor(text: String): Int? {
    // Only one leading "#" is removed, after surrounding whitespace is trimmed.
    val hex = text.trim().removePrefix("#")
    // Six digits get an opaque FF alpha prepended, e.g. "#123456" becomes "FF123456". Eight digits
    // are used as given, and any other length is rejected.
    val full = when (hex.length) {
        6 -> "FF$hex"
        8 -> hex
        else -> return null
    }
    // Parsed as a Long because eight digits with a high alpha exceed Int's range. toInt keeps the
    // low 32 bits, which is the ARGB value. Non-hex characters yield null.
    return full.toLongOrNull(16)?.toInt()
}

/**
 * %08X on an Int prints its 32 bits unsigned, always with alpha and zero-padded, e.g.
 * 0xFF123456.toInt() gives "#FF123456". Output therefore always parses back through parseHexColor.
 */
private fun hexOf(argb: Int): String = "#%08X".format(argb)

/**
 * Settings overlay of the chat screen: behaviour toggles, reveal pacing, font size, tool detail,
 * runtime footer fields, the theme (bubble and background colours, built-in backdrops, an own
 * image), forget pairing, the versions and the update check.
 */
@Composable
internal fun SettingsOverlay(controller: IrisController, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val threadsEnabled by controller.threadsEnabled.collectAsState()
    val streamingEnabled by controller.streamingEnabled.collectAsState()
    val streamSmoothness by controller.streamSmoothness.collectAsState()
    val reasoningAutoCollapse by controller.reasoningAutoCollapse.collectAsState()
    val runtimeFooterEnabled by controller.runtimeFooterEnabled.collectAsState()
    val runtimeFooterFields by controller.runtimeFooterFields.collectAsState()
    val toolDetail by controller.toolDetail.collectAsState()
    val fontSizeScale by controller.fontSizeScale.collectAsState()
    val theme by controller.theme.collectAsState()
    val gatewayVersion by controller.gatewayVersion.collectAsState()
    // versionName can be null, which becomes "" and is later shown as "unknown" and passed to
    // isNewer as is.
    val appVersion = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    // null means no picker is open. A single variable keeps at most one picker open at a time.
    var pickerTarget by remember { mutableStateOf<PickerTarget?>(null) }
    // null until the first check finishes; afterwards it keeps the latest message.
    var updateResult by remember { mutableStateOf<String?>(null) }
    // Set before the check starts and cleared when it ends, to disable the button while a request
    // is in flight.
    var checking by remember { mutableStateOf(false) }

    // The picked image is copied into the app's own storage, so the path stays readable after the
    // picker's grant ends.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The copy runs in the overlay's composition scope, so leaving the screen cancels an
        // unfinished copy.
        scope.launch {
            // File I/O runs on Dispatchers.IO, keeping the copy off the main thread.
            val path = withContext(Dispatchers.IO) {
                // Any failure while creating or copying the file becomes null, and then nothing is
                // applied.
                runCatching {
                    val dir = File(appDataDir(), "backgrounds").apply { mkdirs() }
                    // The millisecond timestamp gives each pick its own file name.
                    val file = File(dir, "background_${System.currentTimeMillis()}")
                    // A null stream from the resolver means nothing was copied, so the result is
                    // null.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    } ?: return@runCatching null
                    file.absolutePath
                }.getOrNull()
            } ?: return@launch
            // Both writes are needed: the mode switches the backdrop to an image, and the path
            // says which one.
            controller.setBackgroundMode(BackgroundMode.Image)
            controller.setBackgroundImagePath(path)
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize().handleSystemBack(onDismiss),
        color = IrisColors.panel,
        contentColor = IrisColors.onSurface,
    ) {
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // framing a fixed viewport.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Settings", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Close") }
            }

            SectionTitle("Chat")
            SwitchRow("Threads", threadsEnabled) { controller.toggleThreads() }
            SwitchRow("Streaming", streamingEnabled) { controller.toggleStreaming() }
            // Two decimals keep the label steady while the slider moves.
            Text("Stream smoothness: ${"%.2f".format(streamSmoothness)}")
            // Each drag step goes straight to the controller, and the thumb position comes back
            // from the controller's state. Any clamping the controller applies is what the user
            // sees.
            Slider(
                value = streamSmoothness,
                onValueChange = { controller.setStreamSmoothness(it) },
                valueRange = STREAM_SMOOTHNESS_MIN..STREAM_SMOOTHNESS_MAX,
                modifier = Modifier.semantics { contentDescription = "Stream smoothness" },
            )
            SwitchRow("Auto-collapse reasoning", reasoningAutoCollapse) { controller.toggleReasoningAutoCollapse() }
            Text("Font size: ${"%.2f".format(fontSizeScale)}")
            Slider(
                value = fontSizeScale,
                onValueChange = { controller.setFontSizeScale(it) },
                valueRange = IrisController.FONT_SCALE_MIN..IrisController.FONT_SCALE_MAX,
                modifier = Modifier.semantics { contentDescription = "Font size" },
            )
            Text("Tool detail")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per ToolDetail value, labelled with the lowercased enum name. Exactly
                // the matching value is selected.
                for (detail in ToolDetail.entries) {
                    FilterChip(
                        selected = detail == toolDetail,
                        onClick = { controller.setToolDetail(detail) },
                        label = { Text(detail.name.lowercase()) },
                    )
                }
            }
            SwitchRow("Runtime footer", runtimeFooterEnabled) { controller.toggleRuntimeFooter() }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each key toggles its own membership in the field set. Chips are disabled while
                // the footer is off, but their selection stays visible.
                for (field in IrisController.RUNTIME_FIELD_KEYS) {
                    FilterChip(
                        selected = field in runtimeFooterFields,
                        onClick = { controller.toggleRuntimeField(field) },
                        label = { Text(field) },
                        enabled = runtimeFooterEnabled,
                    )
                }
            }

            HorizontalDivider(color = IrisColors.divider)
            SectionTitle("Theme")
            for (target in PickerTarget.entries) {
                // Maps each picker target to its label and the theme colour it edits.
                val (label, argb) = when (target) {
                    PickerTarget.UserBubble -> "User bubble colour" to theme.userBubbleColor
                    PickerTarget.AgentBubble -> "Agent bubble colour" to theme.agentBubbleColor
                    PickerTarget.Background -> "Background colour" to theme.backgroundColor
                }
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { pickerTarget = if (pickerTarget == target) null else target }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, modifier = Modifier.weight(1f))
                    Text(hexOf(argb), color = IrisColors.textDim)
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(24.dp).clip(CircleShape).background(Color(argb)))
                }
                if (pickerTarget == target) {
                    // The picker opens inline under its row and starts from that row's current
                    // colour.
                    ColorPicker(current = argb) { picked ->
                        when (target) {
                            PickerTarget.UserBubble -> controller.setUserBubbleColor(picked)
                            PickerTarget.AgentBubble -> controller.setAgentBubbleColor(picked)
                            PickerTarget.Background -> controller.setBackgroundColor(picked)
                        }
                    }
                }
            }
            Text("Background")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips mirror backgroundMode. Choosing Image does not require a path to
                // be set.
                FilterChip(
                    selected = theme.backgroundMode == BackgroundMode.Color,
                    onClick = { controller.setBackgroundMode(BackgroundMode.Color) },
                    label = { Text("Colour") },
                )
                FilterChip(
                    selected = theme.backgroundMode == BackgroundMode.Image,
                    onClick = { controller.setBackgroundMode(BackgroundMode.Image) },
                    label = { Text("Image") },
                )
            }
            Text("Backdrops")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (backdrop in Backdrop.ALL) {
                    // A backdrop is highlighted when the theme's image path equals its path, so a
                    // user-picked file highlights none.
                    BackdropThumb(backdrop, selected = theme.backgroundImagePath == backdrop.path) {
                        // Choosing a backdrop also forces Image mode, so the choice shows at once.
                        controller.setBackgroundImagePath(backdrop.path)
                        controller.setBackgroundMode(BackgroundMode.Image)
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { imageLauncher.launch("image/*") }, content = AndroidMediaSingletons.chooseImageLabel)
                OutlinedButton(
                    onClick = { controller.removeBackgroundImage() },
                    enabled = theme.backgroundImagePath != null,
                ) { Text("Remove image") }
            }
            OutlinedButton(onClick = { controller.resetTheme() }) { Text("Reset theme") }

            HorizontalDivider(color = IrisColors.divider)
            SectionTitle("About")
            // ifBlank covers both an empty string and whitespace.
            Text("Gateway version: ${gatewayVersion.ifBlank { "unknown" }}")
            Text("App version: ${appVersion.ifBlank { "unknown" }}")
            Button(
                onClick = {
                    checking = true
                    scope.launch {
                        val latest = ReleaseCheck.latestVersion()
                        // A null latest version means the check failed. Otherwise isNewer compares
                        // it with this app's versionName to choose between the two messages.
                        updateResult = when {
                            latest == null -> "Update check failed"
                            ReleaseCheck.isNewer(latest, appVersion) -> "Newer version available: $latest"
                            else -> "Up to date ($latest)"
                        }
                        checking = false
                    }
                },
                enabled = !checking,
            ) { Text("Check for updates") }
            // The last result stays shown until a new check replaces it.
            updateResult?.let { Text(it) }

            HorizontalDivider(color = IrisColors.divider)
            Button(onClick = {
                controller.forget()
                onDismiss()
            }) { Text("Forget pairing") }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = IrisColors.primary)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // The whole row toggles, not only the switch.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // The switch's new value is ignored and the controller toggles instead. The shown state
        // always comes from checked.
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}

/** Preset swatches plus a hex field; a swatch or a valid hex value is applied at once. */
@Composable
private fun ColorPicker(current: Int, onPick: (Int) -> Unit) {
    // Keyed on current, so the field resets to the new colour's hex after a swatch or an apply.
    // Otherwise the typed text is kept across recompositions.
    var hex by remember(current) { mutableStateOf(hexOf(current)) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The swatch equal to the current colour gets the primary-coloured border.
            for (argb in PRESET_COLORS) {
                Box(
                    Modifier.size(32.dp)
                        .clip(CircleShape)
                        .background(Color(argb))
                        .border(2.dp, if (argb == current) IrisColors.primary else IrisColors.divider, CircleShape)
                        .semantics { contentDescription = hexOf(argb) }
                        .clickable { onPick(argb) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = hex,
                onValueChange = { hex = it },
                label = { Text("Hex") },
                singleLine = true,
                isError = parseHexColor(hex) == null,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // Apply does nothing for unparseable text; a valid value is picked at once.
            TextButton(onClick = { parseHexColor(hex)?.let(onPick) }) { Text("Apply") }
        }
    }
}

/** A built-in backdrop as a thumbnail drawn from its bundled bytes, with its name beneath. */
@Composable
private fun BackdropThumb(backdrop: Backdrop, selected: Boolean, onClick: () -> Unit) {
    // Starts as null and is keyed on backdrop.id. Missing bytes keep it null, leaving just the
    // chip-coloured box. The decode is capped at 256 for thumbnails.
    val thumb by produceState<ImageBitmap?>(null, backdrop.id) {
        value = readBackdropBytes(backdrop.id)?.let { decodeImageBytes(it, maxSize = 256) }
    }
    Column(
        modifier = Modifier.width(96.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val shape = RoundedCornerShape(8.dp)
        Box(
            Modifier.size(96.dp, 64.dp)
                .clip(shape)
                .background(IrisColors.chip)
                .border(2.dp, if (selected) IrisColors.primary else IrisColors.divider, shape),
        ) {
            // The image appears only once decoding has produced a bitmap. Crop fills the 96×64
            // frame without letterboxing.
            thumb?.let {
                Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Text(backdrop.name, style = MaterialTheme.typography.labelSmall)
    }
}
