/*
 * Hashes the UTF-8 bytes of a string with SHA-256 and returns the 32-byte digest as 64 lowercase
 * hex characters.
 */
package app.encoding

import java.security.MessageDigest

object Sha256Utils {
    fun sha256Hex(str: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val result = digest.digest(str.toByteArray())
        val sb = StringBuilder()
        for (b in result) {
            var hex = Integer.toHexString(b.toInt() and 0xFF)
            // toHexString drops leading zeros, so a byte of 0x0a gives "a" and is padded to "0a";
            // without this the result could be shorter than 64 characters.
            if (hex.length == 1) {
                sb.append('0').append(hex)
            } else {
                sb.append(hex)
            }
        }
        return sb.toString()
    }
}
