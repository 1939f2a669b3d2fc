/*
 * Returns the shell config JSON text by decrypting www/runtime.cache first, falling back to plain
 * www/config.json on any exception.
 */
package com.lorradex.kaijubreach

import android.content.Context

fun readShellConfigJson(context: Context): String {
    return try {
        context.assets.open("www/runtime.cache").use { inputStream -> ConfigCrypto.decryptConfig(inputStream).toString(Charsets.UTF_8) }
    } catch (_: Exception) {
        context.assets.open("www/config.json").bufferedReader().use { it.readText() }
    }
}
