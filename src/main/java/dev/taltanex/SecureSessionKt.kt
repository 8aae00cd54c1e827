@file:JvmName("SecureSessionKt")

package dev.taltanex

private const val HEX_DIGITS = "0123456789abcdef"
/**
 * Output is always lowercase, two characters per byte.
 */
fun ByteArray.hex(): String = buildString(size * 2) {
    for (b in this@hex) { val v = b.toInt() and 0xff; append(HEX_DIGITS[v ushr 4]); append(HEX_DIGITS[v and 0x0f]) }
}
private fun Char.hexValue(): Int = when (this) {
    in '0'..'9' -> this - '0'
    in 'a'..'f' -> this - 'a' + 10
    in 'A'..'F' -> this - 'A' + 10
    else -> throw IllegalArgumentException("无效十六进制")
}
/**
 * Either case is accepted; empty, odd-length or non-hex input throws IllegalArgumentException.
 */
fun String.unhex(): ByteArray {
    require(isNotEmpty() && length % 2 == 0)
    return ByteArray(length / 2) { ((this[it * 2].hexValue() shl 4) or this[it * 2 + 1].hexValue()).toByte() }
}
