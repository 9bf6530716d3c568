/*
 * Base64 helpers over Android's Base64 for byte arrays and UTF-8 strings.
 */
package financial.atomic.log

import android.util.Base64

/**
 * By default NO_WRAP keeps the output on one line with no trailing newline.
 */
internal fun ByteArray.b64Encode(flags: Int = Base64.NO_WRAP): String =
    Base64.encode(this, flags).decodeToString()

internal fun String.b64Encode(flags: Int = Base64.NO_WRAP): String =
    this.toByteArray().b64Encode(flags)

internal fun ByteArray.b64Decode(flags: Int = Base64.DEFAULT): ByteArray =
    Base64.decode(this, flags)

/**
 * Both conversions use UTF-8. Malformed input makes Base64.decode throw IllegalArgumentException.
 */
internal fun String.b64Decode(flags: Int = Base64.DEFAULT): String =
    this.toByteArray().b64Decode(flags).decodeToString()
