/*
 * Parses a JSON element with Gson into an object that exposes one read-only message string, which
 * may be null.
 */
package com.melvovio.app.utils

import com.google.gson.Gson
import com.google.gson.JsonElement

class JsonPayload {
    // must match field name in json
    var message: String? = null
        private set

    companion object{

        fun fromJson2(jsonElement: JsonElement): JsonPayload{
            // If the JSON has no message key, message stays null.
            return Gson().fromJson<JsonPayload>(
                jsonElement.toString(),
                JsonPayload::class.java)
        }

    }
}
