package iris.protocol

import kotlinx.serialization.json.Json

/** The one Json configuration shared by every frame and payload. */
object IrisJson {
    /**
     * Keys the client does not know are skipped, since the gateway may send newer fields.
     * Defaults are written out, so every encoded frame carries its version and payload.
     */
    val instance: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
