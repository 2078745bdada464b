/*
 * Turns an uploaded product list into catalog writes in two steps. dryRun inspects the bytes and
 * turns them into Xlsx.Row records. It checks, in order, for the size cap, old binary Excel,
 * zip-based Excel read by Xlsx, an HTML table, and otherwise delimited text. process then finds
 * the header row, maps columns to FIELDS through ALIAS_INDEX, and turns each data row into a Row
 * or a Rejection, looking the row up in an Existing catalog. The resulting DryRun changes nothing;
 * commit then copies the database file, saves the referenced categories and writes every row
 * inside one engine.inTransaction block, applying the duplicate policy to matched rows. Header,
 * total-word and product-name matching all go through normHeader, so Arabic spelling variants
 * compare equal.
 */
package com.sydevia.cashier

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Product import: CSV, HTML-table or Excel bytes in, validated rows out (dryRun),
 * then one transaction that writes them (commit).
 *
 * Nothing is changed until commit.
 */
object ProductImport {
    // ── caps (explicit, never a silent truncation) ────────────────────
    const val MAX_BYTES = 100L * 1048576L
    /**
     * Compared in process with every row after the header row. A file above the cap yields no rows
     * at all, only one file-level rejection.
     */
    const val MAX_ROWS = 100_000
    /**
     * Only the first 20 non-blank lines or rows are tried as a header. If none maps both name and
     * price, the first non-blank one is used as the header, and the column checks in process then
     * reject the file.
     */
    const val HEADER_SCAN_LINES = 20

    /**
     * Given to rows whose category cell is empty. commit skips this name when it saves categories.
     */
    const val DEFAULT_CATEGORY = "غير مصنف"
    /**
     * Returned as Commit.error when the database file exists but could not be copied after two
     * attempts.
     */
    const val NO_SAFETY_COPY = "تعذر أخذ نسخة أمان من قاعدة البيانات، فلم يتم استيراد أي منتج." +
        " اقفل أي برنامج تاني شغال على قاعدة البيانات وحاول تاني."

    // ── fields ────────────────────────────────────────────────────────
    val FIELDS = listOf(
        "name", "price", "barcode", "code", "cost", "quantity", "category",
        "unit", "alertQuantity", "maxDiscount"
    )

    /** Duplicate policies: skip (safe default) / priceOnly / addStock / setStock. */
    val POLICIES = listOf("skip", "priceOnly", "addStock", "setStock")

    /**
     * Insertion order matters: ALIAS_INDEX walks this map in order, so if two fields list aliases
     * that normalize alike, the earlier field keeps the alias.
     */
    val ALIASES: Map<String, List<String>> = linkedMapOf(
        "name" to listOf("الاسم", "اسم المنتج", "اسم الصنف", "المنتج", "الصنف", "البيان",
            "اسم المادة", "name", "product", "product name", "item", "item name", "description"),
        "price" to listOf("سعر البيع", "سعر الوحدة", "سعر المنتج", "السعر", "سعر البيع للجمهور",
            "سعر التجزئة", "price", "sale price", "selling price", "unit price", "retail price"),
        "barcode" to listOf("الباركود", "باركود", "الكود الدولي", "باركود المنتج",
            "barcode", "bar code", "ean", "upc"),
        "code" to listOf("كود", "كود المنتج", "رقم المنتج", "الكود",
            "code", "product code", "sku", "item code", "id"),
        "cost" to listOf("سعر الشراء", "التكلفة", "سعر الجملة", "سعر التكلفة",
            "cost", "purchase price", "buy price", "wholesale", "wholesale price"),
        "quantity" to listOf("الكمية", "الرصيد", "المخزون", "الكمية المتاحة", "الرصيد الحالي",
            "العدد", "quantity", "qty", "stock", "balance", "on hand", "inventory"),
        "category" to listOf("القسم", "التصنيف", "المجموعة", "النوع",
            "category", "group", "department", "type"),
        "alertQuantity" to listOf("حد التنبيه", "الحد الأدنى", "أقل كمية",
            "alert", "min stock", "reorder level"),
        "maxDiscount" to listOf("أقصى خصم", "حد الخصم", "max discount", "discount limit")
    )

    /** normHeader ALIAS → canonical field, built once. */
    private val ALIAS_INDEX: Map<String, String> = run {
        // Keys are aliases already passed through normHeader, so every lookup must normalize its
        // text the same way first.
        val m = HashMap<String, String>()
        for ((canon, list) in ALIASES) for (a in list) {
            val k = normHeader(a)
            // containsKey keeps the first field that claimed a normalized alias and ignores later
            // claims.
            if (!m.containsKey(k)) m[k] = canon
        }
        m
    }

    /**
     * Display names used by labelOf in user messages. A field without an entry is shown under its
     * own key.
     */
    val LABELS: Map<String, String> = linkedMapOf(
        "name" to "الاسم", "price" to "سعر البيع", "barcode" to "الباركود", "code" to "الكود",
        "cost" to "سعر الشراء", "quantity" to "الكمية", "category" to "التصنيف",
        "unit" to "الوحدة", "alertQuantity" to "حد التنبيه", "maxDiscount" to "أقصى خصم"
    )

    // ── totals-line detection ────────────────────────────────────────
    // A footer row's name is a total word, alone or with one qualifier before or after it.
    val TOTAL_WORDS = setOf(
        "الإجمالي", "الاجمالي", "إجمالي", "اجمالي", "الإجمالى", "الاجمالى",
        "المجموع", "مجموع", "توتال", "total", "totals",
        "sum", "subtotal", "grand total", "sub total"
    )
    /**
     * Words that may sit directly before or after a total word on a footer row. isTotalsLine tries
     * each one at both ends of the key.
     */
    val TOTAL_QUALIFIERS = setOf(
        "الكلي", "كلي", "العام", "عام", "النهائي", "grand", "sub"
    )

    // ── decimal-string arithmetic ────────────────────────────────────
    private val INT_MAX = BigDecimal(Int.MAX_VALUE)
    /**
     * Bounds used by roundIntOrNull, so a value outside the Int range becomes null instead of
     * being converted by toInt.
     */
    private val INT_MIN = BigDecimal(Int.MIN_VALUE)

    /**
     * True for a numeric string in scientific notation, such as "1E+10" or
     * ".384E+16" (a barcode that a spreadsheet has already mangled).
     */
    fun looksLikeExponent(s: String): Boolean {
        val t = s.trim()
        if (t.length < 3) return false
        var i = 0
        // A leading sign is stepped over, and the scan starts after it.
        if (t[0] == '+' || t[0] == '-') i = 1
        // expAt stays 0 until an exponent letter is seen. It can never be set at index 0, because
        // an E needs a digit before it, so 0 reliably means no exponent.
        var digits = 0; var dots = 0; var expAt = 0
        while (i < t.length) {
            val c = t[i]
            // Dots count only before the exponent. Any other character, such as a letter, space or
            // second sign, makes the string not scientific notation.
            when {
                c in '0'..'9' -> digits++
                c == '.' && expAt == 0 -> dots++
                (c == 'e' || c == 'E') && digits > 0 && dots <= 1 -> {
                    // The sign after E is consumed here. An E or a sign that ends the string, as
                    // in "12E" or "12E+", returns false.
                    expAt = i
                    if (i + 1 < t.length && (t[i + 1] == '+' || t[i + 1] == '-')) i++
                    if (i + 1 >= t.length) return false
                }
                else -> return false
            }
            i++
        }
        // At least two digits are needed in all. For "1E5", digits reaches 2 and expAt is 1, so it
        // passes; a plain "123" fails because expAt stays 0.
        return expAt > 0 && digits > 1
    }

    // ── header normalization + mapping ────────────────────────────────
    fun normHeader(h: String): String {
        val sb = StringBuilder(h.length)
        // Folding maps Arabic spelling variants to one form, so headers, total words and product
        // names match however they were typed.
        for (ch in h) {
            val c = when {
                // A continue inside the when skips the character entirely, dropping the elongation
                // mark.
                ch == 'ـ' -> continue // tatweel
                // U+064B..U+0652 are the Arabic short-vowel and related marks. They are dropped so
                // a voweled header still matches its bare alias.
                ch.code in 0x064B..0x0652 -> continue // harakat
                // Alef with hamza or madda folds to bare alef, so "إجمالي" and "اجمالي" give the
                // same key.
                ch == 'أ' || ch == 'إ' || ch == 'آ' -> 'ا'
                // Final alef maqsura becomes ya, and ta marbuta below becomes ha, so the two
                // common spellings of a word's ending compare equal.
                ch == 'ى' -> 'ي'
                ch == 'ة' -> 'ه'
                else -> ch
            }
            sb.append(c)
        }
        // Trimming happens after folding. Lowercasing makes the English aliases case-insensitive.
        return sb.toString().trim().lowercase()
    }

    /** Field → column index (-1 = unmapped). First header hit wins. */
    fun mapHeaders(headers: List<String>): MutableMap<String, Int> {
        val map = LinkedHashMap<String, Int>()
        // Every field is present in the result, with -1 when unmapped, so callers can read map[f]
        // ?: -1 without missing keys.
        for (f in FIELDS) map[f] = -1
        headers.forEachIndexed { i, h ->
            val canon = ALIAS_INDEX[normHeader(h)] ?: return@forEachIndexed
            // Only the first column for a field is kept. For example, headers [السعر, price] map
            // price to column 0.
            if ((map[canon] ?: -1) < 0) map[canon] = i
        }
        return map
    }

    // ── encoding: a UTF-16 BOM wins; a UTF-8 BOM is skipped; text that is
    // not valid UTF-8 falls back to windows-1256 (Arabic). ──────────────
    fun decode(bytes: ByteArray): String {
        // UTF-16 is recognized only by its BOM. UTF-16 text without a BOM goes to the UTF-8
        // attempt and then to the fallback.
        if (bytes.size >= 2) {
            val b0 = bytes[0].toInt() and 0xFF
            val b1 = bytes[1].toInt() and 0xFF
            // The two BOM bytes are sliced off, so the result does not start with U+FEFF.
            if (b0 == 0xFF && b1 == 0xFE) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            if (b0 == 0xFE && b1 == 0xFF) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        }
        // start skips a three-byte UTF-8 BOM for both the strict UTF-8 attempt and the
        // windows-1256 fallback.
        var start = 0
        if (bytes.size >= 3 &&
            (bytes[0].toInt() and 0xFF) == 0xEF &&
            (bytes[1].toInt() and 0xFF) == 0xBB &&
            (bytes[2].toInt() and 0xFF) == 0xBF
        ) start = 3
        // A decoder set to REPORT throws on any invalid byte sequence, instead of substituting
        // replacement characters as String(bytes, UTF_8) would. That exception is what selects the
        // fallback.
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, start, bytes.size - start))
                .toString()
        } catch (_: Throwable) {
            // The fallback decodes the same bytes, excluding the BOM, with the Arabic Windows code
            // page.
            String(bytes, start, bytes.size - start, Charset.forName("windows-1256"))
        }
    }

    // ── delimiter-aware splitting (quoted cells may carry the delimiter) ──
    fun splitCells(line: String, d: Char): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        // q is true inside a quoted section, where a delimiter is kept as text.
        var q = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (q) {
                if (c == '"') {
                    // Inside quotes, a doubled quote yields one literal quote and consumes both
                    // characters. A single quote closes the section.
                    if (i + 1 < line.length && line[i + 1] == '"') {
                        cur.append('"'); i++
                    } else {
                        q = false
                    }
                } else {
                    cur.append(c)
                }
            } else if (c == '"') {
                q = true
            } else if (c == d) {
                out.add(cur.toString()); cur.setLength(0)
            } else {
                cur.append(c)
            }
            i++
        }
        // The last cell is always added. An empty line therefore gives one empty cell, and a
        // trailing delimiter gives a trailing empty cell.
        out.add(cur.toString())
        return out
    }

    /**
     * Splits text into records at line breaks outside quoted cells, so a quoted cell may hold a
     * line break. A quote opens a cell only at a line's or cell's start. Each record comes with
     * the 1-based file line it starts on.
     */
    fun splitRecords(text: String): List<Pair<Int, String>> {
        val out = ArrayList<Pair<Int, String>>()
        // from is where the current record starts, line the current physical line, and startLine
        // the line the record began on.
        var from = 0; var line = 1; var startLine = 1; var q = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '"') {
                // A doubled quote inside a quoted cell is skipped as a pair and leaves q
                // unchanged.
                if (q && i + 1 < text.length && text[i + 1] == '"') i++
                else if (q || i == from || text[i - 1] in ",;\t") q = !q
            } else if (c == '\n' || c == '\r') {
                // A break outside quotes ends a record. Inside quotes the break stays part of the
                // record text.
                if (!q) out.add(startLine to text.substring(from, i))
                // CRLF counts as one break and a lone CR as another, so the line numbers match
                // what an editor shows.
                if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                line++
                if (!q) { from = i + 1; startLine = line }
            }
            i++
        }
        // The text after the last break is always added. For example, "a,b\n1,2\n" gives
        // (1,"a,b"), (2,"1,2") and (3,""); callers drop the empty one as blank. An unclosed quote
        // makes the rest of the text one record.
        out.add(startLine to text.substring(from))
        return out
    }

    /** Delimiter = whichever splits the header line into the most cells. */
    fun detectDelimiter(headerLine: String): Char {
        // Comma is the default and wins ties, because a rival must give strictly more cells. For
        // example, "name;price" splits into 1 cell on ',' and 2 on ';', so ';' is chosen.
        var best = ','
        var bestN = splitCells(headerLine, ',').size
        for (c in listOf(';', '\t')) {
            val n = splitCells(headerLine, c).size
            if (n > bestN) {
                best = c; bestN = n
            }
        }
        return best
    }

    // ── numeric parsing ──────────────────────────────────────────────
    /** Arabic-Indic and Eastern Arabic-Indic digits become ASCII digits. */
    fun digitsToAscii(raw: String) = buildString(raw.length) {
        for (ch in raw) {
            val v = ch.code
            append(
                when {
                    // Arabic-Indic digits U+0660..U+0669 and extended ones U+06F0..U+06F9 shift
                    // onto '0'..'9' (code 48), so U+0665 becomes '5'.
                    v in 0x0660..0x0669 -> v - 0x0660 + 48
                    v in 0x06F0..0x06F9 -> v - 0x06F0 + 48
                    else -> v
                }.toChar()
            )
        }
    }

    /** Parse a money string. null = not a number. */
    fun parseNumber(raw: String): BigDecimal? = parseNumberAscii(digitsToAscii(raw))

    private fun parseNumberAscii(raw: String): BigDecimal? {
        var s = raw.trim()
        if (s.isEmpty()) return null
        // strip grouping marks and spaces
        s = s.replace(" ", "").replace("\u066C", "").replace("'", "").replace("\u00A0", "")
        if (s.isEmpty()) return null
        val hasDot = s.contains('.')
        val hasComma = s.contains(',')
        s = when {
            // When both '.' and ',' appear, whichever comes last is the decimal mark: "1,234.50"
            // and "1.234,50" both give 1234.50.
            hasDot && hasComma -> {
                if (s.lastIndexOf('.') > s.lastIndexOf(',')) s.replace(",", "")
                else s.replace(".", "").replace(',', '.')
            }
            // With only commas, a last part of one or two digits is the fraction and any other
            // comma is grouping: "12,5" gives 12.5, but "1,234" gives 1234.
            hasComma -> {
                val idx = s.lastIndexOf(',')
                val tail = s.substring(idx + 1)
                if (tail.length in 1..2 && tail.all { it.isDigit() }) {
                    s.substring(0, idx).replace(",", "") + "." + tail
                } else {
                    s.replace(",", "")
                }
            }
            // Several dots can only be grouping, so "1.234.567" gives 1234567. A single dot stays
            // a decimal point.
            hasDot && s.count { it == '.' } > 1 -> s.replace(".", "")
            else -> s
        }
        // BigDecimal rejects whatever is left that is not a number, such as letters or currency
        // signs, giving null. It still accepts forms like "1E3".
        return try {
            BigDecimal(s)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Rounds half away from zero, so 2.5 gives 3 and -2.5 gives -3.
     */
    fun roundInt(d: BigDecimal): Int = d.setScale(0, RoundingMode.HALF_UP).toInt()

    // ── formatting ────────────────────────────────────────────────────
    fun labelOf(f: String) = LABELS[f] ?: f

    /**
     * Checks fields in FIELDS order. It returns a message for the first column chosen for two
     * fields, giving that column 1-based (index 1 is shown as column 2), or null if there is no
     * clash. Unmapped fields at -1 are ignored.
     */
    fun clashOf(map: Map<String, Int>): String? {
        val seen = HashMap<Int, String>()
        for (f in FIELDS) {
            val c = map[f] ?: -1
            if (c < 0) continue
            // The earlier field keeps the column and is named first in the message.
            seen[c]?.let { prev ->
                return "العمود رقم ${c + 1} مُختار لحقلين: ${labelOf(prev)} و${labelOf(f)}. " +
                    "اختار عمود مختلف لكل حقل."
            }
            seen[c] = f
        }
        return null
    }

    // ── totals-line detection ────────────────────────────────────────
    // Digits and punctuation are stripped, so "اجمالي: -" → "اجمالي".
    fun totalsKey(name: String): String {
        val sb = StringBuilder()
        for (c in normHeader(name)) {
            // Digits are removed after normalizing, so "Total 12" reduces to "total".
            if (c.isDigit()) continue
            // Spaces are kept, so "grand total" still matches its entry; "الإجمالي الكلي"
            // ends in the qualifier "الكلي".
            if (c in ":-.,#*/()=") continue
            sb.append(c)
        }
        // Trimming removes the spaces left at the ends by stripped characters. For example,
        // "Total: 150" becomes "total: " and then "total".
        return sb.toString().trim()
    }

    fun isTotalsLine(name: String): Boolean {
        val key = totalsKey(name)
        // An exact match covers a name that is just a total word, such as "المجموع".
        if (TOTAL_WORDS.contains(key)) return true
        for (q in TOTAL_QUALIFIERS) {
            // The length test keeps the stem non-empty. The qualifier may follow the total word
            // ("الإجمالي الكلي") or come before it ("grand totals").
            if (key.length > q.length && key.endsWith(q)) {
                // The stem is trimmed, so "total grand" and "totalgrand" both leave "total" and
                // match.
                val stem = key.substring(0, key.length - q.length).trim()
                if (TOTAL_WORDS.contains(stem)) return true
            }
            if (key.length > q.length && key.startsWith(q)) {
                // A leading qualifier is cut off and the rest trimmed, so "grand totals" leaves
                // "totals".
                if (TOTAL_WORDS.contains(key.substring(q.length).trim())) return true
            }
        }
        // A name that only contains a total word among other words, such as "total cleaner", is
        // not a totals line and is imported normally.
        return false
    }

    // ── quantity rounding (fractional quantities round half-up) ──────
    fun roundIntOrNull(b: BigDecimal): Int? {
        val r = b.setScale(0, RoundingMode.HALF_UP)
        // Rounding comes before the range check. So 2147483647.4 still fits, while 2147483647.5
        // rounds past Int.MAX_VALUE and gives null.
        return if (r <= INT_MAX && r >= INT_MIN) r.toInt() else null
    }

    // ── HTML detection + table flattening ────────────────────────────
    fun looksLikeHtml(text: String): Boolean {
        val head = text.trimStart().lowercase()
        // Any text whose first non-space character is '<' counts as HTML, as does text that
        // mentions "<table" anywhere. Lowercasing makes the tag test case-insensitive.
        return head.startsWith("<") || head.contains("<table")
    }

    /** First <table> whose first row gives both a name and a price column. */
    fun htmlToCsv(html: String): String? {
        // (?is) makes tag names case-insensitive and lets '.' cross line breaks. The lazy group
        // takes each table's content up to the next closing table tag.
        for (t in Regex("(?is)<table\\b[^>]*>(.*?)</table>").findAll(html).map { it.groupValues[1] }) {
            val rows = Regex("(?is)<tr\\b[^>]*>(.*?)</tr>")
                .findAll(t).map { cellsOf(it.groupValues[1]) }.toList()
            // A table with no rows, or whose first row has no cells, is passed over.
            if (rows.isEmpty() || rows[0].isEmpty()) continue
            val map = mapHeaders(rows[0])
            // Only the first row is tested as a header. A table failing the test is skipped, and
            // null means no table qualified.
            if ((map["name"] ?: -1) < 0 || (map["price"] ?: -1) < 0) continue
            val sb = StringBuilder()
            // Every row, header included, becomes one comma-separated line ending in CRLF. dryRun
            // then parses this text like any uploaded CSV.
            for (r in rows) sb.append(r.joinToString(",") { csvCell(it) }).append("\r\n")
            return sb.toString()
        }
        return null
    }

    private fun cellsOf(rowHtml: String): List<String> {
        val out = ArrayList<String>()
        // groupValues[1] holds the cell's attributes, groupValues[2] its content;
        // a colspan adds empty cells so later columns keep their index.
        // As in HTML, a colspan above 1000 counts as 1000.
        for (m in Regex("(?is)<t[dh]\\b([^>]*)>(.*?)</t[dh]>").findAll(rowHtml)) {
            // The cell's text comes from htmlText, so markup and entities inside it are gone
            // before it reaches the CSV.
            out.add(htmlText(m.groupValues[2]))
            // A colspan number too large for Int becomes MAX_COLSPAN through toIntOrNull. For
            // example, colspan="3" adds two empty cells after the text.
            val colspan = (Regex("(?i)colspan\\s*=\\s*\"?(\\d+)").find(m.groupValues[1])
                ?.groupValues?.get(1)?.let { it.toIntOrNull() ?: MAX_COLSPAN } ?: 1)
                .coerceAtMost(MAX_COLSPAN)
            // With a colspan of 1 or 0, the range 2..colspan is empty and no filler cells are
            // added.
            for (k in 2..colspan) out.add("")
        }
        return out
    }

    private const val MAX_COLSPAN = 1000

    /**
     * Tags are stripped before entities are decoded, so an encoded "&lt;b&gt;" survives as the
     * text "<b>".
     */
    private fun htmlText(s: String): String = s
        .replace(Regex("(?is)<br\\s*/?>"), " ")
        .replace(Regex("(?is)<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        // Line breaks and indentation inside a cell are layout, as a browser shows them.
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * A cell is quoted only when it holds a comma, quote or newline, and inner quotes are doubled.
     * splitCells with ',' then returns the same text.
     */
    private fun csvCell(v: String): String =
        if (v.contains(',') || v.contains('"') || v.contains('\n'))
            "\"" + v.replace("\"", "\"\"") + "\"" else v

    // ── types ─────────────────────────────────────────────────────────
    /** A validated row. */
    class Row(
        val row: Int,
        val name: String,
        val code: String,       // barcode, else code, else "" (auto on commit)
        val price: BigDecimal,
        val cost: BigDecimal,
        val qty: Int,
        val alertQty: Int,
        val maxDiscount: BigDecimal?,
        val category: String,
        val unit: String,
        val matchedCode: String?,
    )

    /**
     * row is the 1-based line or sheet row, name is the row's product name (empty for file-level
     * problems), and reason is the user-facing message.
     */
    class Rejection(val row: Int, val name: String, val reason: String)

    /**
     * Every dryRun outcome has this shape. A file-level refusal is a DryRun with no rows and one
     * rejection. read counts the rows after the header, ignored counts the totals lines skipped,
     * and lossyBarcodes counts the barcodes dropped for scientific notation.
     */
    class DryRun(
        val source: String,
        val fileName: String,
        val headers: List<String>,
        val map: Map<String, Int>,
        val firstRowNumber: Int,
        val read: Int,
        val rows: List<Row>,
        val rejections: List<Rejection>,
        val ignored: Int = 0,
        val lossyBarcodes: Int = 0,
    ) {
        /**
         * These are computed on each access. matched counts rows tied to an existing product and
         * newCount the rest, so valid equals matched plus newCount.
         */
        val matched get() = rows.count { it.matchedCode != null }
        val newCount get() = rows.size - matched
        val valid get() = rows.size

        /** Non-null only when at least one barcode looked like scientific notation. */
        fun lossyBarcodeNotice(): String? =
            if (lossyBarcodes <= 0) null
            else "$lossyBarcodes أصناف الباركود بتاعهم مش مقروء في الملف، " +
                "فاتحفظوا من غير باركود. اكتب عمود الباركود كنص في الإكسل " +
                "لو محتاجهم."

        /**
         * The map is written for every field in FIELDS, with -1 when unmapped. "rejected" is the
         * count, while "rejections" carries each row, name and reason.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            val fieldMap = JSONObject()
            for (f in FIELDS) fieldMap.put(f, map[f] ?: -1)
            val rejected = JSONArray()
            for (r in rejections) {
                rejected.put(JSONObject().put("row", r.row).put("name", r.name).put("reason", r.reason))
            }
            return JSONObject().put("source", source).put("fileName", fileName)
                .put("headers", JSONArray(headers)).put("map", fieldMap)
                .put("firstRowNumber", firstRowNumber).put("read", read).put("new", newCount)
                .put("matched", matched).put("valid", valid).put("rejected", rejections.size)
                .put("ignored", ignored).put("rejections", rejected)
        }
    }

    // ── existing-catalog lookup ───────────────────────────────────────
    interface Existing {
        /**
         * byCode takes a barcode or code and returns the catalog code. byName expects a name
         * already passed through normHeader.
         */
        fun byCode(key: String): String?  // barcode or code → code, or null
        fun byName(normName: String): String?
    }

    /**
     * Loads up to 1,000,000 products once, at construction, into two maps. Lookups made during
     * process then read only those maps.
     */
    class EngineExisting(private val e: Engine) : Existing {
        private val codes = HashMap<String, String>()
        private val names = HashMap<String, String>()
        init {
            for (p in e.products("", 1_000_000)) {
                // Codes are keyed in lowercase to match the lowercasing in byCode, so "ab12" finds
                // "AB12". The stored value keeps the catalog's own case.
                codes[p.code.lowercase()] = p.code
                val k = normHeader(p.name)
                // For names that normalize alike, the first product listed keeps the entry. A name
                // that normalizes to empty is never a key.
                if (k.isNotEmpty() && !names.containsKey(k)) names[k] = p.code
            }
        }
        override fun byCode(key: String) = codes[key.trim().lowercase()]
        override fun byName(normName: String) = names[normName]
    }

    // ── the DryRun CORE: raw rows in, validated rows out ──────────────
    /** Reads a file's bytes and validates its rows without changing anything. */
    fun dryRun(
        fileName: String,
        bytes: ByteArray,
        existing: Existing,
        override: Map<String, Int>? = null,
        source: String = "file",
    ): DryRun {
        // Each early refusal returns a DryRun with a single rejection at row 1 and no rows, so
        // none of the parsing below runs.
        if (bytes.size > MAX_BYTES) {
            val msg = "الملف أكبر من الحد المسموح (100 ميجابايت). " +
                "قسّمه أو صدّره بصيغة أصغر."
            return DryRun(source, fileName, emptyList(), emptyMap(), 1, 0, emptyList(),
                listOf(Rejection(1, "", msg)))
        }
        // An old binary Excel (CFB) file is always refused with Xlsx's message.
        if (Xlsx.isCfb(bytes)) {
            // The cast relies on readCfb returning a Refusal. Its message becomes the single
            // rejection.
            val msg = (Xlsx.readCfb(bytes) as Xlsx.Result.Refusal).message
            return DryRun(source, fileName, emptyList(), emptyMap(), 1, 0, emptyList(),
                listOf(Rejection(1, "", msg)))
        }
        // Zip bytes go to Xlsx.read. A sheet's rows skip text decoding and go straight to process
        // with their own row numbers.
        if (Xlsx.isZip(bytes)) {
            return when (val r = Xlsx.read(bytes)) {
                is Xlsx.Result.Refusal -> DryRun(source, fileName, emptyList(), emptyMap(),
                    1, 0, emptyList(), listOf(Rejection(1, "", r.message)))
                is Xlsx.Result.Sheet -> process(fileName, r.rows, existing, override, source)
            }
        }
        // Everything else is handled as text, decoded by BOM, then UTF-8, then windows-1256, and
        // then routed to HTML or delimited parsing.
        val text = decode(bytes)
        if (looksLikeHtml(text)) {
            // A qualifying table is rewritten as CSV, and dryRun runs again on it as UTF-8 with
            // source "html". If no table has name and price, the rejection is placed at row 2.
            val csv = htmlToCsv(text) ?: return DryRun("html", fileName, emptyList(),
                emptyMap(), 2, 0, emptyList(),
                listOf(Rejection(2, "", "لم يتم العثور على عمود الاسم أو عمود السعر")))
            return dryRun(fileName, csv.toByteArray(Charsets.UTF_8), existing, override, "html")
        }
        // A quoted cell may hold a line break, so lines here are records, not physical lines.
        val records = splitRecords(text)
        // lines holds the record texts. records keeps each record's starting file line at the same
        // index.
        val lines = records.map { it.second }
        // header = first mappable line within the scan window
        var headerIdx = -1; var firstNonBlank = -1; var scanned = 0
        // Only non-blank records count toward the window. Each one is split with the delimiter
        // that suits it best.
        for (i in lines.indices) {
            if (lines[i].trim().isEmpty()) continue
            if (firstNonBlank < 0) firstNonBlank = i
            scanned++
            if (scanned > HEADER_SCAN_LINES) break
            val d = detectDelimiter(lines[i])
            val hm = mapHeaders(splitCells(lines[i], d).map { it.trim() })
            // A header must map both name and price, and the first such record wins.
            if ((hm["name"] ?: -1) >= 0 && (hm["price"] ?: -1) >= 0) { headerIdx = i; break }
        }
        // Here the header only chooses the delimiter. process repeats the header search on the
        // split rows.
        if (headerIdx < 0) headerIdx = firstNonBlank
        // Only text with no non-blank record reaches this.
        if (headerIdx < 0) {
            return DryRun(source, fileName, emptyList(), emptyMap(), 2, 0, emptyList(),
                listOf(Rejection(2, "", "لم يتم العثور على عمود الاسم أو عمود السعر")))
        }
        // One delimiter, taken from the header record, splits every record in the file.
        val delim = detectDelimiter(lines[headerIdx])
        val rows = ArrayList<Xlsx.Row>()
        for (i in lines.indices) {
            if (lines[i].trim().isEmpty()) continue
            // rowNo is the 1-based file line the record starts on. Blank lines are dropped but keep
            // their numbers, so rejections point at the real line.
            rows.add(Xlsx.Row(records[i].first, splitCells(lines[i], delim)))
        }
        return process(fileName, rows, existing, override, source)
    }

    /**
     * Shared by the spreadsheet and text paths. Its header search mirrors dryRun's but works on
     * cells, so a row is blank when all its cells are blank.
     */
    private fun process(
        fileName: String,
        rows: List<Xlsx.Row>,
        existing: Existing,
        override: Map<String, Int>?,
        source: String,
    ): DryRun {
        val rejections = ArrayList<Rejection>()
        // header = first mappable row within the scan window
        var headerIdx = -1; var firstNonBlank = -1; var scanned = 0
        for (i in rows.indices) {
            val cells = rows[i].cells
            if (cells.all { it.trim().isEmpty() }) continue
            if (firstNonBlank < 0) firstNonBlank = i
            scanned++
            if (scanned > HEADER_SCAN_LINES) break
            val hm = mapHeaders(cells.map { it.trim() })
            if ((hm["name"] ?: -1) >= 0 && (hm["price"] ?: -1) >= 0) { headerIdx = i; break }
        }
        if (headerIdx < 0) headerIdx = firstNonBlank
        if (headerIdx < 0) {
            rejections.add(Rejection(2, "", "لم يتم العثور على عمود الاسم أو عمود السعر"))
            return DryRun(source, fileName, emptyList(), emptyMap(), 2, 0, emptyList(), rejections)
        }
        // Data numbering starts at the row after the header: a header on row 3 gives
        // firstRowNumber 4.
        val firstRowNo = rows[headerIdx].rowNo + 1
        val headers = rows[headerIdx].cells.map { it.trim() }
        val map = mapHeaders(headers)
        // Override entries replace the automatic mapping, but only for names in FIELDS. A value of
        // -1 unmaps a field.
        if (override != null) for ((f, c) in override) if (f in FIELDS) map[f] = c
        // A column chosen for two fields stops the import before any row is read, with read left
        // at 0.
        clashOf(map)?.let {
            rejections.add(Rejection(firstRowNo, "", it))
            return DryRun(source, fileName, headers, map, firstRowNo, 0, emptyList(), rejections)
        }
        // This check runs after the overrides, so an override can supply a missing name or price
        // column.
        if ((map["name"] ?: -1) < 0 || (map["price"] ?: -1) < 0) {
            rejections.add(Rejection(firstRowNo, "", "لم يتم العثور على عمود الاسم أو عمود السعر"))
            return DryRun(source, fileName, headers, map, firstRowNo, 0, emptyList(), rejections)
        }
        val start = headerIdx + 1
        // Every row after the header ends as exactly one of accepted, rejected or ignored. So read
        // equals valid plus the row rejections plus ignored.
        val read = rows.size - start
        // Over MAX_ROWS nothing is validated. read still reports the real count, which the message
        // shows.
        if (read > MAX_ROWS) {
            rejections.add(Rejection(firstRowNo, "",
                "الملف فيه $read صف، والحد الأقصى 100000 صف. " +
                "قسّمه لملفات أصغر واستورد كل ملف لوحده."))
            return DryRun(source, fileName, headers, map, firstRowNo, read, emptyList(), rejections)
        }
        val good = ArrayList<Row>()
        // The keys are the lowercase barcode-or-code and the normalized name. Each maps to the row
        // number that first used it.
        val seenCodes = HashMap<String, Int>()
        val seenNames = HashMap<String, Int>()
        var ignored = 0
        var lossy = 0
        // A column past the end of a short row, or an unmapped field at -1, reads as an empty
        // string, so ragged rows do not throw.
        fun cell(cells: List<String>, f: String): String {
            val c = map[f] ?: -1
            return if (c in cells.indices) cells[c].trim() else ""
        }
        for (i in start until rows.size) {
            val cells = rows[i].cells
            val rowNo = rows[i].rowNo
            val name = cell(cells, "name")
            val priceRaw = cell(cells, "price")
            // Checks run in a fixed order, and the first failure rejects the row with one reason.
            // A row therefore reports only its first problem.
            if (name.isEmpty()) {
                rejections.add(Rejection(rowNo, name, "بدون اسم منتج")); continue
            }
            // Totals lines are tested after the empty-name check and before the price check. They
            // are counted as ignored, not rejected.
            if (isTotalsLine(name)) { ignored++; continue }
            if (priceRaw.isEmpty()) {
                rejections.add(Rejection(rowNo, name, "بدون سعر بيع (العمود مطلوب)")); continue
            }
            val price = parseNumber(priceRaw)
            if (price == null) {
                rejections.add(Rejection(rowNo, name, "السعر ليس رقماً")); continue
            }
            // Zero and negative prices are rejected. A fractional price is kept exactly as parsed.
            if (price <= BigDecimal.ZERO) {
                rejections.add(Rejection(rowNo, name, "سعر البيع صفر (يجب أن يكون أكبر من صفر)")); continue
            }
            // An empty cost means 0. A cost that is present must parse and must not be negative.
            var cost = BigDecimal.ZERO
            val costRaw = cell(cells, "cost")
            if (costRaw.isNotEmpty()) {
                val cv = parseNumber(costRaw)
                if (cv == null) {
                    rejections.add(Rejection(rowNo, name, "سعر الشراء ليس رقماً")); continue
                }
                if (cv < BigDecimal.ZERO) {
                    rejections.add(Rejection(rowNo, name, "سعر الشراء سالب")); continue
                }
                cost = cv
            }
            var qty = 0
            val qtyRaw = cell(cells, "quantity")
            if (qtyRaw.isNotEmpty()) {
                val qv = parseNumber(qtyRaw)
                if (qv == null) {
                    rejections.add(Rejection(rowNo, name, "الكمية ليست رقماً")); continue
                }
                // The quantity is rounded half up, so 2.5 becomes 3. A value beyond the Int range
                // gets the same not-a-number message.
                val rounded = roundIntOrNull(qv)
                if (rounded == null) {
                    rejections.add(Rejection(rowNo, name, "الكمية ليست رقماً")); continue
                }
                qty = rounded
                // The sign is tested after rounding, so -0.4 rounds to 0 and passes, while -0.5
                // rounds to -1 and is rejected.
                if (qty < 0) {
                    rejections.add(Rejection(rowNo, name, "الكمية سالبة (يجب أن تكون صفراً أو أكثر)")); continue
                }
            }
            // The alert quantity never rejects a row. An empty, unparsable or out-of-range value
            // gives 0, and negative values are clamped to 0.
            var alertQty = parseNumber(cell(cells, "alertQuantity"))?.let { roundIntOrNull(it) } ?: 0
            if (alertQty < 0) alertQty = 0
            // Likewise, only a positive max discount is kept; anything else becomes null.
            val maxDiscount = parseNumber(cell(cells, "maxDiscount"))?.let {
                if (it > BigDecimal.ZERO) it else null
            }
            var barcode = cell(cells, "barcode")
            // A barcode in scientific notation has lost its digits: the row is still accepted but
            // saved without it, as lossyBarcodeNotice tells the user.
            if (looksLikeExponent(barcode)) { lossy++; barcode = "" }
            val code = cell(cells, "code")
            val category = cell(cells, "category").ifEmpty { DEFAULT_CATEGORY }
            // The barcode takes precedence over the code as the row's key. For example, an empty
            // barcode with code "A7" gives the key "A7".
            val key = barcode.ifEmpty { code }
            val normName = normHeader(name)
            // A catalog match by key beats a match by name. A row whose key is not in the catalog
            // can still match by name.
            val matched: String? = (if (key.isNotEmpty()) existing.byCode(key) else null)
                    ?: existing.byName(normName)
            // The in-file duplicate check uses the same order, key first and then normalized name.
            // A later row repeating either is rejected, pointing at the first row that used it.
            val dupRow =
                (if (key.isNotEmpty()) seenCodes[key.lowercase()] else null) ?: seenNames[normName]
            if (dupRow != null) {
                rejections.add(Rejection(rowNo, name,
                    "مكرر داخل الملف: نفس الكود أو الاسم موجود في صف $dupRow"))
                continue
            }
            // Only accepted rows are recorded, so a rejected row never makes a later row count as
            // a duplicate.
            if (key.isNotEmpty()) seenCodes[key.lowercase()] = rowNo
            seenNames[normName] = rowNo
            // key becomes Row.code and is empty when neither barcode nor code was given, which
            // makes commit generate one.
            good.add(Row(rowNo, name, key, price, cost, qty, alertQty, maxDiscount, category, cell(cells, "unit"), matched))
        }
        return DryRun(source, fileName, headers, map, firstRowNo, read, good, rejections,
            ignored, lossy)
    }

    // ── commit: backup, then one transaction ──────────────────────────
    class Commit(
        val inserted: Int,
        val updated: Int,
        val skipped: Int,
        val categoriesCreated: Int,
        val safetyCopy: String,
        val published: Int,
        val error: String = "",
    )

    /** Writes a DryRun's rows in one transaction. A safety copy of the database
     *  is taken first; nothing is written if that copy cannot be made. */
    fun commit(
        engine: Engine,
        dry: DryRun,
        policy: String,
        dbFile: File?,
        publish: () -> Int = { 0 },
        device: String = "",
    ): Commit {
        // An unknown policy falls back to "skip", so matched products are then left untouched.
        val pol = if (policy in POLICIES) policy else "skip"
        // 1) safety copy of the database file, retried once
        var safety = ""
        // Without a database file, or when the file does not exist yet, no copy is attempted and
        // the import proceeds with safetyCopy empty.
        if (dbFile != null && dbFile.exists()) {
            // There are two attempts, and the one-second pause follows only the first failure.
            for (i in 0 until 2) {
                try {
                    // The copy sits beside the database file and is named
                    // pre-import-yyyyMMdd-HHmmss.db in local time.
                    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                    val dest = File(dbFile.parentFile, "pre-import-$stamp.db")
                    FileInputStream(dbFile).use { inp ->
                        FileOutputStream(dest).use { out -> inp.copyTo(out) }
                    }
                    // safety is set only after both streams have closed without an exception.
                    safety = dest.name
                    break
                } catch (_: Throwable) {
                    if (i == 0) try {
                        Thread.sleep(1000)
                    } catch (_: InterruptedException) {
                    }
                }
            }
            // If both attempts failed, the method returns here, before any category or product is
            // written.
            if (safety.isEmpty()) {
                return Commit(0, 0, 0, 0, "", 0, NO_SAFETY_COPY)
            }
        }
        // 2) categories referenced by the rows, each once
        val names = LinkedHashSet<String>()
        // Each distinct category other than the default appears once, in first-seen order.
        for (r in dry.rows) if (r.category.isNotEmpty() && r.category != DEFAULT_CATEGORY) names.add(r.category)
        val existingNames = HashMap<String, String>()
        // Existing names are read by code before the transaction, so a matched product keeps its
        // catalog name.
        for (p in engine.products("", 1_000_000)) existingNames[p.code] = p.name
        var inserted = 0; var updated = 0; var skipped = 0
        // Categories, products and the log entry are all written inside this single inTransaction
        // block.
        engine.inTransaction {
            for (n in names) engine.saveCategory(n)
            // 3) products
            val generated = HashSet<String>()
            var auto = 0
            for (r in dry.rows) {
                val m = r.matchedCode
                if (m != null) {
                    // Under "skip", a matched row is only counted, and its price and stock stay as
                    // they are.
                    if (pol == "skip") { skipped++; continue }
                    // An updated product keeps its catalog name. Price, cost, category, alert
                    // quantity and discount come from the file.
                    val name = existingNames[m] ?: r.name
                    engine.saveProduct(m, name, r.cost.toDouble(), r.price.toDouble(),
                        r.category, r.alertQty, r.maxDiscount?.toDouble())
                    // addStock receives the file's quantity on top of current stock. priceOnly
                    // changes no stock.
                    if (pol == "addStock" && r.qty != 0) engine.receiveStock(m, r.qty, "import")
                    if (pol == "setStock") {
                        // setStock receives the difference, treating missing stock as 0. For
                        // example, stock 7 with file 10 receives +3, and stock 12 with file 10
                        // receives -2.
                        val cur = engine.stock(m) ?: 0
                        if (r.qty - cur != 0) engine.receiveStock(m, r.qty - cur, "import")
                    }
                    updated++
                } else {
                    var code = r.code
                    // A new row with no code, or with a code another new row already used, gets an
                    // IMP code.
                    if (code.isEmpty() || generated.contains(code.lowercase())) {
                        // The counter continues from the last number tried, giving IMP000001,
                        // IMP000002 and so on. It skips codes used in this run or having a stock
                        // record. After 10,000 tries it uses IMP plus eight random hex characters.
                        do {
                            auto++
                            code = "IMP" + auto.toString().padStart(6, '0')
                        } while (auto <= 10_000 &&
                            (generated.contains(code.lowercase()) || engine.stock(code) != null))
                        if (auto > 10_000) code = "IMP" + UUID.randomUUID().toString().replace("-", "").take(8)
                    }
                    // Codes taken from the file are recorded too, so a generated code can never
                    // repeat one of them in this run.
                    generated.add(code.lowercase())
                    engine.saveProduct(code, r.name, r.cost.toDouble(), r.price.toDouble(),
                        r.category, r.alertQty, r.maxDiscount?.toDouble())
                    // A nonzero quantity is received as stock with the reason "import". A quantity
                    // of zero creates no stock movement.
                    if (r.qty != 0) engine.receiveStock(code, r.qty, "import")
                    inserted++
                }
            }
            // One log entry summarizes the run. It combines this commit's counts with the DryRun's
            // read, rejected and ignored figures.
            engine.log("products.imported", "", "", 0, 0.0, "",
                "file ${dry.fileName}, read ${dry.read}, inserted $inserted, " +
                "updated $updated, skipped $skipped, rejected ${dry.rejections.size}, " +
                "ignored ${dry.ignored}, policy $pol",
                "import", device)
        }
        // publish runs only after the transaction block has returned. If it throws, it counts as 0
        // published and does not affect the import's result.
        val published = try { publish() } catch (_: Throwable) { 0 }
        // categoriesCreated is the number of distinct category names passed to saveCategory.
        return Commit(inserted, updated, skipped, names.size, safety, published)
    }
}
