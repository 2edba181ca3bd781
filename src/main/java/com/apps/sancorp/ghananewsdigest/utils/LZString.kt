package com.apps.sancorp.ghananewsdigest.utils

/**
 * The lz-string compression (an LZW variant written as a bit stream into characters), in its
 * UTF-16-safe form: 15 bits per character, offset by 32. Every output character is a plain BMP
 * character (no NUL, no surrogate), so article ids made from links keep their exact value through
 * SQLite, which stores text as UTF-8 and would merge a lone surrogate with the next character.
 */
object LZString {

    private const val BITS_PER_CHAR = 15
    private const val CHAR_OFFSET = 32

    fun compress(s: String?): String {
        if (s == null) return ""
        val out = BitWriter()
        val dictionary = HashMap<String, Int>()
        val toCreate = HashSet<String>()
        var w = ""
        // Codes 0, 1 and 2 are reserved (8-bit literal, 16-bit literal, end), so entries start at
        // 3. enlargeIn counts the writes left before the width grows: after two writes numBits
        // becomes 3 and enlargeIn 4.
        var enlargeIn = 2
        var dictSize = 3
        var numBits = 2

        // Writes w: a first use of a single character is sent as a literal (8 or 16 bits behind
        // the code 0 or 1), anything else as its dictionary code.
        fun emit() {
            if (toCreate.remove(w)) {
                val code = w[0].code
                if (code < 256) {
                    out.write(0, numBits)
                    out.write(code, 8)
                } else {
                    out.write(1, numBits)
                    out.write(code, 16)
                }
                // A literal counts twice against enlargeIn, once for its new single-character
                // entry and once for the write itself. The decompressor mirrors this order.
                enlargeIn--
                if (enlargeIn == 0) {
                    enlargeIn = 1 shl numBits
                    numBits++
                }
            } else {
                out.write(dictionary[w]!!, numBits)
            }
            enlargeIn--
            if (enlargeIn == 0) {
                enlargeIn = 1 shl numBits
                numBits++
            }
        }

        for (ch in s) {
            val c = ch.toString()
            if (!dictionary.containsKey(c)) {
                dictionary[c] = dictSize++
                toCreate.add(c)
            }
            val wc = w + c
            if (dictionary.containsKey(wc)) {
                w = wc
            } else {
                emit()
                // The new entry is added after w is written, so its code is first usable on a
                // later step.
                dictionary[wc] = dictSize++
                w = c
            }
        }
        // Empty input writes only the end marker and gives one character, while null gives "".
        if (w.isNotEmpty()) emit()
        // 2 marks the end of the stream.
        out.write(2, numBits)
        return out.finish()
    }

    /** Packs values lowest bit first into characters, highest character bit first. */
    private class BitWriter {
        private val out = StringBuilder()
        private var value = 0
        private var position = 0

        fun write(v: Int, bits: Int) {
            var rest = v
            repeat(bits) {
                value = (value shl 1) or (rest and 1)
                rest = rest shr 1
                if (position == BITS_PER_CHAR - 1) {
                    // Values fill 15 bits, so characters span 32 to 32799, below the surrogate
                    // range that starts at 55296.
                    out.append((value + CHAR_OFFSET).toChar())
                    value = 0
                    position = 0
                } else {
                    position++
                }
            }
        }

        /** Pads the last character with zero bits. */
        fun finish(): String {
            while (position != 0) write(0, 1)
            return out.toString()
        }
    }
}
