package com.lorradex.kaijubreach

import java.io.InputStream

/** The hidden runtime config is not decoded here: readShellConfigJson then reads www/config.json. */
object ConfigCrypto {
    fun decryptConfig(input: InputStream): ByteArray =
        throw UnsupportedOperationException("www/runtime.cache is not decoded")
}
