package app.encoding

object Base64 {
    /**
     * The 64 characters of standard Base64, each at its 6-bit value.
     */
    val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray()
}
