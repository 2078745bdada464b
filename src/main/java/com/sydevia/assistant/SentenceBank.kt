package com.sydevia.assistant

/**
 * A bank of sentence templates, grouped by situation and parsed from JSON.
 *
 * Each situation may carry an "A" and a "B" line, an "extra" map of further
 * lines, a default "audience" and the list of "placeholders" its lines may use.
 *
 * A template either renders every {placeholder} to non-blank text from the
 * caller's values, or it does not render at all.
 */
class SentenceBank private constructor(private val situations: Map<String, Map<String, Any?>>) {

    /** A template line and who it is spoken to: cashier, customer or mixed. */
    data class Line(val text: String, val audience: String, val names: Set<String>)

    /** The template, or null. Keys: "A", "B", or an extra name. */
    fun template(situation: String, key: String): Line? {
        val s = situations[situation] ?: return null
        /**
         * Only "A" and "B" are read from the situation itself; every other key is looked up in
         * "extra", so an extra entry named "A" or "B" can never be reached.
         */
        val line = if (key == "A" || key == "B") s[key] else (s["extra"] as? Map<*, *>)?.get(key)
        val m = line as? Map<*, *> ?: return null
        val text = m["text"] as? String ?: return null
        /**
         * The line's own audience wins, then the situation's default, then "cashier".
         */
        val audience = m["audience"] as? String ?: (s["audience"] as? String ?: "cashier")
        return Line(text, audience, names(text))
    }

    /**
     * The sentence, rendered, or null. Null when the key does not exist, when the
     * text is blank, when the caller did not supply every {placeholder} the
     * template uses, or when a supplied value is blank.
     */
    fun line(situation: String, key: String, vars: Map<String, String> = emptyMap()): String? {
        val t = template(situation, key) ?: return null
        // Blank text is refused even when it has no placeholders to fill.
        if (t.text.isBlank()) return null
        var out = t.text
        // Names come from findAll in order of first appearance, so each one is filled left to
        // right across the whole text.
        for (n in t.names) {
            val v = vars[n]
            // One missing or blank value aborts the whole line; a half-filled sentence is never
            // returned.
            if (v.isNullOrBlank()) return null
            out = out.replace("{$n}", v)
        }
        return out
    }

    /** who a template is spoken to; null if it does not exist. */
    fun audience(situation: String, key: String): String? = template(situation, key)?.audience

    /**
     * Every coherence failure in the bank, as readable strings. Empty is good.
     */
    fun problems(): List<String> {
        val out = mutableListOf<String>()
        for ((id, s) in situations) {
            // Entries are compared by toString, and the reader turns every number into a Double,
            // so a declared 1 becomes "1.0" and never matches {1}.
            val declared = ((s["placeholders"] as? List<*>) ?: emptyList<Any?>()).map { it.toString() }.toSet()
            @Suppress("UNCHECKED_CAST")
            val extras = (s["extra"] as? Map<String, *>)?.keys ?: emptySet()
            // A and B are listed only when present and non-null, but every extra key is listed, so
            // an extra with no usable text is reported below.
            val keys = buildList { if (s["A"] != null) add("A"); if (s["B"] != null) add("B"); addAll(extras) }
            for (k in keys) {
                // Null here means the entry is not an object or its text is not a string; blank
                // text passes and is not reported.
                val t = template(id, k)
                if (t == null) {
                    out += "$id.$k has no text"
                    continue
                }
                for (n in t.names) {
                    if (n !in declared) {
                        out += "$id.$k uses {$n} which the situation does not declare"
                    }
                }
                if (t.audience !in setOf("cashier", "customer", "mixed")) {
                    out += "$id.$k has audience ${t.audience}"
                }
            }
        }
        return out
    }

    /** Every situation id present. */
    fun situationNames(): Set<String> = situations.keys

    companion object {
        /** {name} references in a template. */
        fun names(text: String): Set<String> =
            Regex("""\{([A-Za-z0-9_]+)\}""").findAll(text).map { it.groupValues[1] }.toSet()

        /** Parse the shared bank. Throws on malformed input. */
        fun parse(json: String): SentenceBank {
            val root = Json(json).value() as? Map<String, Any?>
                ?: throw IllegalArgumentException("sentence bank: root is not an object")
            val sits = root["situations"] as? Map<String, Any?>
                ?: throw IllegalArgumentException("sentence bank: no situations")
            // LinkedHashMap keeps file order, so situationNames() and problems() follow the JSON.
            val out = LinkedHashMap<String, Map<String, Any?>>()
            for ((id, v) in sits) {
                out[id] = (v as? Map<String, Any?>)
                    ?: throw IllegalArgumentException("sentence bank: $id is not an object")
            }
            return SentenceBank(out)
        }
    }

    /** Mini JSON reader. */
    private class Json(private val s: String) {
        private var i = 0

        fun value(): Any? {
            ws()
            val v = read()
            ws()
            // The input must be exactly one value with only whitespace after it.
            if (i != s.length) throw IllegalArgumentException("sentence bank: trailing text at $i")
            return v
        }

        private fun ws() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        private fun read(): Any? {
            ws()
            if (i >= s.length) throw IllegalArgumentException("sentence bank: unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> lit("true", true)
                'f' -> lit("false", false)
                'n' -> lit("null", null)
                else -> if (c == '-' || c.isDigit()) num() else
                    throw IllegalArgumentException("sentence bank: bad character '$c' at $i")
            }
        }

        private fun lit(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) throw IllegalArgumentException("sentence bank: bad literal at $i")
            i += w.length
            return v
        }

        private fun num(): Any {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            return s.substring(start, i).toDouble()
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            ws()
            // Input that ends right after '{' fails here with an index exception, not an
            // IllegalArgumentException.
            if (s[i] == '}') {
                i++
                return m
            }
            while (true) {
                ws()
                val k = str()
                ws()
                if (s[i] != ':') throw IllegalArgumentException("sentence bank: expected ':' at $i")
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
                throw IllegalArgumentException("sentence bank: bad object at $i")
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
                throw IllegalArgumentException("sentence bank: bad array at $i")
            }
        }

        private fun str(): String {
            if (s[i] != '"') throw IllegalArgumentException("sentence bank: expected string at $i")
            i++
            val b = StringBuilder()
            while (i < s.length) {
                val c = s[i++]
                if (c == '"') return b.toString()
                if (c == '\\') {
                    when (val e = s[i++]) {
                        'n' -> b.append('\n')
                        't' -> b.append('\t')
                        'r' -> b.append('\r')
                        'b' -> b.append('\b')
                        'f' -> b.append('\u000C')
                        'u' -> {
                            // Exactly four hex digits are read. A surrogate pair arrives as two
                            // escapes, and the two halves appended in turn form the pair.
                            b.append(s.substring(i, i + 4).toInt(16).toChar())
                            i += 4
                        }
                        else -> b.append(e) // \" \\ \/
                    }
                } else b.append(c)
            }
            throw IllegalArgumentException("sentence bank: unterminated string")
        }
    }
}
