package iris.ui.screens

import iris.data.MessageItem
import iris.state.IrisController
import java.util.Locale

/**
 * One field of a message's runtime footer. [key] is its name in
 * [IrisController.RUNTIME_FIELD_KEYS]; [read] gives the text shown for a message, or null when
 * the message carries no such value.
 */
enum class RuntimeField(val key: String, val read: (MessageItem) -> String?) {
    MODEL("model", { it.runtime?.model ?: it.model }),
    // Without a context percentage the token count stands in.
    CONTEXT_PCT("context_pct", { m -> m.runtime?.contextPct?.let { "ctx $it%" } ?: m.tokens?.let { "$it tok" } }),
    CWD("cwd", { it.runtime?.cwd }),
    LATENCY("latency", { m -> m.runtime?.latency?.let { String.format(Locale.ROOT, "%.1fs", it) } }),
    COST("cost", { m -> m.runtime?.cost?.let { String.format(Locale.ROOT, "$%.4f", it) } });

    companion object {
        /** Unknown keys are dropped. */
        fun fromKeys(keys: List<String>): Set<RuntimeField> =
            keys.mapNotNull { k -> entries.firstOrNull { it.key == k } }.toSet()
    }
}
