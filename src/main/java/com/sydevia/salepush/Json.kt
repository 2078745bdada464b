/*
 * Writes JSON numbers and string literals by hand, and reads back one JSON object through a small
 * recursive-descent Reader. All the Reader's methods share one cursor, `i`, over the text. `value`
 * calls `read`, which looks at the next character and hands off to `obj`, `arr`, `str`, `lit` or
 * `num`; `obj` and `arr` call `read` again for each element they hold. Every parse error is
 * thrown, either explicitly or as an index past the end, and `obj` catches it and returns null.
 * Numbers stay BigDecimal, so callers see amounts exactly as written.
 */
package com.sydevia.salepush

import java.math.BigDecimal

/** Minimal JSON helpers: writing numbers and strings, and reading one object. */
object Json {

    /** Plain decimal string, trailing zeros dropped, no exponent; never "-0". */
    fun num(v: BigDecimal): String =
        v.stripTrailingZeros().toPlainString().let { if (it == "-0") "0" else it }

    /** A JSON string literal, or `null` for null. */
    fun quote(s: String?): String {
        // Null gives the bare literal, not a quoted string, so nullable fields written this way
        // read back as JSON null.
        if (s == null) return "null"
        val b = StringBuilder(s.length + 2).append('"')
        for (c in s) {
            when (c) {
                '"' -> b.append("\\\"")
                '\\' -> b.append("\\\\")
                '\n' -> b.append("\\n")
                '\r' -> b.append("\\r")
                '\t' -> b.append("\\t")
                '\b' -> b.append("\\b")
                '\u000C' -> b.append("\\f")
                else -> if (c < ' ') b.append("\\u%04x".format(c.code)) else b.append(c)
            }
        }
        return b.append('"').toString()
    }

    /**
     * Parses [s] as one JSON object. Numbers become BigDecimal, arrays List,
     * objects Map. Null when [s] is not a well-formed object.
     */
    fun obj(s: String): Map<String, Any?>? =
        runCatching { Reader(s).value() as? Map<String, Any?> }.getOrNull()

    /** Mini JSON reader. */
    private class Reader(private val s: String) {
        // The shared read position; each helper leaves it just past what it consumed, and the next
        // helper starts there.
        private var i = 0

        fun value(): Any? {
            ws()
            val v = read()
            ws()
            // The input must be exactly one value with only whitespace after it.
            if (i != s.length) throw IllegalArgumentException("json: trailing text at $i")
            return v
        }

        private fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        // The leading whitespace skip lets `obj` and `arr` call this straight after a colon or
        // comma.
        private fun read(): Any? {
            ws()
            if (i >= s.length) throw IllegalArgumentException("json: unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> lit("true", true)
                'f' -> lit("false", false)
                'n' -> lit("null", null)
                else -> if (c == '-' || c.isDigit()) num() else
                    throw IllegalArgumentException("json: bad character '$c' at $i")
            }
        }

        private fun lit(w: String, v: Any?): Any? {
            // The whole word must match at `i`, so "tru" fails here; text glued on after a full
            // word, as in "truex", is caught later by the caller's next character check.
            if (!s.startsWith(w, i)) throw IllegalArgumentException("json: bad literal at $i")
            i += w.length
            return v
        }

        private fun num(): BigDecimal {
            val start = i
            // Scans greedily over digits, signs, dots and exponent letters, and leaves checking to
            // the BigDecimal constructor, which throws on runs such as "1-2"; "12.50" keeps its
            // scale and reads as 12.50.
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            return BigDecimal(s.substring(start, i))
        }

        private fun obj(): Map<String, Any?> {
            // Keys keep their input order; a repeated key keeps only its last value.
            val m = LinkedHashMap<String, Any?>()
            i++
            ws()
            // On input cut off after the brace, `s[i]` throws an index error, which `obj` turns
            // into null like any other parse error.
            if (s[i] == '}') {
                i++
                return m
            }
            while (true) {
                ws()
                // Keys must be quoted strings; `str` throws on anything else.
                val k = str()
                ws()
                if (s[i] != ':') throw IllegalArgumentException("json: expected ':' at $i")
                i++
                m[k] = read()
                ws()
                val c = s[i]
                if (c == ',') {
                    i++
                    continue
                }
                if (c == '}') {
                    i++
                    return m
                }
                throw IllegalArgumentException("json: bad object at $i")
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            ws()
            if (s[i] == ']') {
                i++
                return l
            }
            while (true) {
                l += read()
                ws()
                val c = s[i]
                if (c == ',') {
                    i++
                    continue
                }
                if (c == ']') {
                    i++
                    return l
                }
                throw IllegalArgumentException("json: bad array at $i")
            }
        }

        private fun str(): String {
            if (s[i] != '"') throw IllegalArgumentException("json: expected string at $i")
            i++
            val b = StringBuilder()
            while (i < s.length) {
                val c = s[i++]
                if (c == '"') return b.toString()
                if (c == '\\') {
                    // A backslash at the very end of the text makes this index throw, which again
                    // ends in null.
                    when (val e = s[i++]) {
                        'n' -> b.append('\n')
                        't' -> b.append('\t')
                        'r' -> b.append('\r')
                        'b' -> b.append('\b')
                        'f' -> b.append('\u000C')
                        'u' -> {
                            b.append(s.substring(i, i + 4).toInt(16).toChar())
                            i += 4
                        }
                        else -> b.append(e) // \" \\ \/
                    }
                } else b.append(c)
            }
            // Reached only when the text ends before a closing quote.
            throw IllegalArgumentException("json: unterminated string")
        }
    }
}
