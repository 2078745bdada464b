/*
 * Turns the bytes of an .xlsx upload into a grid of strings, or into a user-facing refusal,
 * without any ZIP or XML library. read() first lists the ZIP central directory and rejects the
 * archive from its declared sizes before inflating anything. It then follows workbook.xml to its
 * relationship file, then to the first sheet part and, only when needed, to the shared-string
 * table, before scanning <sheetData>. isZip and isCfb are cheap signature tests on the leading
 * bytes, and readCfb only chooses which refusal to show for an OLE compound file. All XML work is
 * indexOf on whole strings, and every helper returns null on malformed input so read can map it to
 * a refusal.
 */
package com.sydevia.cashier

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Zero-dependency reader for the modern spreadsheet format (.xlsx), which is a ZIP of
 * XML parts. The ZIP central directory is walked and entries are inflated with
 * java.util.zip.Inflater. ZIP bombs are refused up front from the declared sizes and
 * ratios, and capped again while inflating by a running output-size guard. A
 * character-scanning XML reader follows xl/workbook.xml → _rels → first sheet →
 * sharedStrings → <sheetData>, with column-letter → index cell addressing. Legacy
 * BIFF (.xls), encrypted (OLE compound) files, and anything unrecognised are REFUSED
 * with Arabic guidance.
 *
 * Result.Sheet yields the sheet as a positional grid (rowNo + column-indexed cells,
 * 0-based; rowNo counts empty rows for gap detection). No column-letter "A"/"B"
 * headers are invented.
 *
 * Attributes are found by a substring search for `name="` or `name='` inside the
 * start tag, with double quotes tried first.
 */
object Xlsx {

    /** Refusal messages — Arabic, user-facing. */
    const val MSG_ENCRYPTED =
        "الملف محمي بكلمة سر. افتحه في Excel، شيل كلمة السر، واحفظه من جديد، وبعدين استورده."
    const val MSG_BIFF =
        "ملف Excel قديم بصيغة BIFF. افتحه في Excel واحفظه xlsx أو CSV ثم استورده."
    const val MSG_CORRUPT =
        "الملف تالف أو مش ملف Excel سليم. افتحه في Excel واحفظه من جديد بصيغة xlsx، أو صدّره CSV واستورده."
    const val MSG_NO_SHEET =
        "ملف Excel مفيهوش أي ورقة بيانات. افتحه في Excel واحفظه من جديد بصيغة xlsx واستورده."
    const val MSG_NO_STRINGS =
        "الملف نصوصه مش مقروءة (ملف Excel ناقص). افتحه في Excel واحفظه من جديد بصيغة xlsx واستورده."
    const val MSG_ZIP_BOMB =
        "الملف مضغوط بشكل غير طبيعي (أكبر من الحد المسموح بعد فك الضغط). افتحه في Excel واحفظه من جديد ثم استورده."

    /** One grid row: rowNo = the row's own spreadsheet number (gap-aware, 1-based from
     *  the file); cells indexed by column, "" for gaps — cells[0] is column A. */
    class Row(val rowNo: Int, val cells: List<String>)

    /**
     * Callers branch on exactly two outcomes: a non-empty grid, or a message meant to be shown to
     * the user as is.
     */
    sealed class Result {
        /**
         * rows is never empty when built by read; an empty list becomes MSG_NO_SHEET instead.
         */
        class Sheet(val rows: List<Row>) : Result()
        class Refusal(val message: String) : Result()
    }

    // ── ZIP safety rails ──────────────────────────────────────────────────────
    const val MAX_ENTRY_UNCOMPRESSED = 100L * 1024 * 1024
    /**
     * Summed over every directory entry, not just the parts read, so unrelated large entries can
     * also cause a refusal.
     */
    const val MAX_TOTAL_UNCOMPRESSED = 200L * 1024 * 1024
    /**
     * Compared with integer division of declared size by compressed size: 200,999 bytes from 1,000
     * compressed gives 200 and passes, while 201,000 gives 201 and is refused.
     */
    const val MAX_RATIO = 200L

    /** Column count of the .xlsx grid (A … XFD). */
    private const val MAX_COLUMNS = 16384

    /**
     * Only checks the first four bytes; a file that passes can still be refused by read when its
     * directory does not parse.
     */
    fun isZip(b: ByteArray): Boolean =
        b.size >= 4 && b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte() &&
            b[2] == 3.toByte() && b[3] == 4.toByte()

    /** OLE compound header = encrypted (EncryptedPackage) / legacy .xls (Workbook). */
    fun isCfb(b: ByteArray): Boolean =
        b.size >= 8 && b[0] == 0xD0.toByte() && b[1] == 0xCF.toByte() && b[2] == 0x11.toByte() &&
            b[3] == 0xE0.toByte() && b[4] == 0xA1.toByte() && b[5] == 0xB1.toByte() &&
            b[6] == 0x1A.toByte() && b[7] == 0xE1.toByte()

    /**
     * EncryptedPackage is tested first, so a file containing both names gets the password message
     * rather than the BIFF one.
     */
    fun readCfb(bytes: ByteArray): Result {
        if (containsUtf16(bytes, "EncryptedPackage")) return Result.Refusal(MSG_ENCRYPTED)
        if (containsUtf16(bytes, "Workbook")) return Result.Refusal(MSG_BIFF)
        return Result.Refusal(MSG_CORRUPT)
    }

    /**
     * Every failure path returns a Refusal; nothing here throws for malformed archive or XML
     * content.
     */
    fun read(bytes: ByteArray): Result {
        val dir = centralDirectory(bytes) ?: return Result.Refusal(MSG_CORRUPT)

        // Preflight the caps from declared sizes BEFORE any inflation (zip-bomb guard).
        var total = 0L
        // The loop relies only on header values, so it refuses before any inflation; readEntry
        // checks the real output again because declared sizes can be wrong.
        for (e in dir) {
            if (e.size > MAX_ENTRY_UNCOMPRESSED) return Result.Refusal(MSG_ZIP_BOMB)
            total += e.size
            if (total > MAX_TOTAL_UNCOMPRESSED) return Result.Refusal(MSG_ZIP_BOMB)
            // An entry that declares data but a compressed size of zero or less would make the
            // ratio divide by zero, so it is refused up front.
            if (e.size > 0 && (e.compSize <= 0 || e.size / e.compSize > MAX_RATIO)) {
                return Result.Refusal(MSG_ZIP_BOMB)
            }
        }
        // If two entries share a name, associateBy keeps the last one.
        val entries = dir.associateBy { it.name }

        // A missing or unreadable workbook part is treated as a broken file, while a missing sheet
        // reference below gets the no-sheet message.
        val wbBytes = entries["xl/workbook.xml"]?.let { readEntry(bytes, it) }
            ?: return Result.Refusal(MSG_CORRUPT)
        // Only the first <sheet> is ever imported; later sheets are ignored.
        val firstRelId = firstSheetRelId(String(wbBytes, Charsets.UTF_8))
            ?: return Result.Refusal(MSG_NO_SHEET)

        val relsBytes = entries["xl/_rels/workbook.xml.rels"]?.let { readEntry(bytes, it) }
            ?: return Result.Refusal(MSG_NO_SHEET)
        val target = relationshipTarget(String(relsBytes, Charsets.UTF_8), firstRelId)
            ?: return Result.Refusal(MSG_NO_SHEET)
        // The relationship target is relative to xl/, so it must be mapped to a ZIP entry name
        // before the lookup.
        val sheetEntry = entries[resolvePart(target)]
            ?: return Result.Refusal(MSG_NO_SHEET)

        val sheetBytes = readEntry(bytes, sheetEntry) ?: return Result.Refusal(MSG_CORRUPT)
        val sheetXml = String(sheetBytes, Charsets.UTF_8)

        // The shared-string table is only loaded when some cell references it; sheets
        // with no t="s" cells parse without it (so they stay importable when the part
        // is absent or unreadable).
        val strEntry = if (hasSharedCell(sheetXml)) {
            // A sheet with t="s" cells but no table part is refused here, not parsed with empty
            // text.
            entries["xl/sharedStrings.xml"] ?: return Result.Refusal(MSG_NO_STRINGS)
        } else null
        val strings = strEntry?.let { entry ->
            (readEntry(bytes, entry) ?: return Result.Refusal(MSG_NO_STRINGS)).let {
                sharedStrings(String(it, Charsets.UTF_8))
            }
        }

        // Any null from the row or cell scanners, such as an unclosed <row> or <c> or an
        // out-of-grid column, becomes MSG_CORRUPT.
        val rows = sheetRows(sheetXml, strings) ?: return Result.Refusal(MSG_CORRUPT)
        if (rows.isEmpty()) return Result.Refusal(MSG_NO_SHEET)
        return Result.Sheet(rows)
    }

    // ── ZIP central directory ─────────────────────────────────────────────────
    private class Entry(
        val name: String,
        val method: Int,
        val compSize: Long,
        val size: Long,
        val localOffset: Long,
    )

    /**
     * Little-endian, as ZIP headers are stored; callers must keep i + 1 within the array.
     */
    private fun u16(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)

    /**
     * Returns Long so that values at or above 2^31, including the 0xffffffff marker, stay
     * positive.
     */
    private fun u32(b: ByteArray, i: Int): Long =
        (b[i].toLong() and 0xff) or ((b[i + 1].toLong() and 0xff) shl 8) or
            ((b[i + 2].toLong() and 0xff) shl 16) or ((b[i + 3].toLong() and 0xff) shl 24)

    /**
     * Returns null for anything it cannot walk safely: no end record, an offset out of range, a
     * bad header signature, a truncated name or a 32-bit overflow marker.
     */
    private fun centralDirectory(b: ByteArray): List<Entry>? {
        if (b.size < 22) return null
        // EOCD sits after any comment: scan backwards within the 64 KB window.
        val lowest = maxOf(0, b.size - 22 - 0xffff)
        var eocd = -1
        for (i in b.size - 22 downTo lowest) {
            if (u32(b, i) == 0x06054b50L) { eocd = i; break }
        }
        if (eocd < 0) return null
        // The entry count and directory offset are read at fixed offsets 10 and 16 of the end
        // record.
        val count = u16(b, eocd + 10)
        var off = u32(b, eocd + 16).toInt()
        if (off <= 0 || off >= b.size) return null // no ZIP64
        val out = ArrayList<Entry>(count)
        repeat(count) {
            // Each directory record has a 46-byte fixed part; a wrong signature here means the
            // count or lengths do not match the data.
            if (off + 46 > b.size || u32(b, off) != 0x02014b50L) return null
            val method = u16(b, off + 10)
            val compSize = u32(b, off + 20)
            val size = u32(b, off + 24)
            val nameLen = u16(b, off + 28)
            val extraLen = u16(b, off + 30)
            val commentLen = u16(b, off + 32)
            val localOffset = u32(b, off + 42)
            // An all-ones field means the real value lives in a ZIP64 extra field, which this
            // reader does not parse, so the archive is rejected.
            if (compSize == 0xffffffffL || size == 0xffffffffL || localOffset == 0xffffffffL) return null
            if (off + 46 + nameLen > b.size) return null
            val name = String(b, off + 46, nameLen, Charsets.UTF_8)
            out.add(Entry(name, method, compSize, size, localOffset))
            // Moving past the variable name, extra and comment fields lands on the next record.
            off += 46 + nameLen + extraLen + commentLen
        }
        return out
    }

    /**
     * Returns the raw part bytes, or null when the local header, bounds, method or deflate stream
     * is bad or the output grows too large.
     */
    private fun readEntry(b: ByteArray, e: Entry): ByteArray? {
        val lo = e.localOffset.toInt()
        // localOffset comes from the central directory, so it must be checked against the buffer
        // before it is used.
        if (lo < 0 || lo + 30 > b.size || u32(b, lo) != 0x04034b50L) return null
        val nameLen = u16(b, lo + 26)
        val extraLen = u16(b, lo + 28)
        // The local header has its own name and extra lengths, which may differ from the directory
        // copy, so the data start is computed from these.
        val start = lo + 30 + nameLen + extraLen
        if (start < 0 || e.compSize < 0 || start + e.compSize > b.size) return null
        return when (e.method) {
            0 -> b.copyOfRange(start, start + e.compSize.toInt())
            8 -> {
                // nowrap mode: ZIP stores deflate data without the zlib header and checksum.
                val inflater = Inflater(true) // raw deflate, as in a ZIP
                try {
                    inflater.setInput(b, start, e.compSize.toInt())
                    val out = ByteArrayOutputStream(64 * 1024)
                    val buf = ByteArray(64 * 1024)
                    var produced = 0L
                    // finished() turns true at the end of the deflate stream, which is how output
                    // size is found without trusting the declared size.
                    while (!inflater.finished()) {
                        val n = try {
                            inflater.inflate(buf)
                        } catch (ignored: Exception) {
                            return null
                        }
                        if (n == 0) {
                            // Stream needs more input or a dictionary before its end marker,
                            // so no further progress is possible: the entry is truncated or
                            // corrupt, and its partial output is not a result.
                            if (inflater.needsInput() || inflater.needsDictionary()) return null
                            // A zero result that is neither input- nor dictionary-starved simply
                            // retries the inflate call.
                            continue
                        }
                        produced += n
                        // Running cap on real output: a bomb that lies about its size in the
                        // directory is still stopped after about 100 MB.
                        if (produced > MAX_ENTRY_UNCOMPRESSED) return null
                        out.write(buf, 0, n)
                    }
                    out.toByteArray()
                } finally {
                    // end() frees the native inflater memory on every path, including the early
                    // returns inside the loop.
                    inflater.end()
                }
            }
            else -> null
        }
    }

    /**
     * Searches for s encoded as UTF-16LE, with each char's low byte followed by a zero byte, which
     * is how names appear in the compound file directory; only ASCII needles encode correctly.
     */
    private fun containsUtf16(b: ByteArray, s: String): Boolean {
        val needle = ByteArray(s.length * 2)
        for (i in s.indices) {
            needle[i * 2] = s[i].code.toByte()
            needle[i * 2 + 1] = 0
        }
        // When the buffer is shorter than the needle, last is negative, the range is empty and the
        // result is false.
        val last = b.size - needle.size
        l@ for (i in 0..last) {
            for (j in needle.indices) {
                if (b[i + j] != needle[j]) continue@l
            }
            return true
        }
        return false
    }

    // ── XML parts ────────────────────────────────────────────────────────────

    /** r:id of the first <sheet> in document order. */
    private fun firstSheetRelId(wb: String): String? {
        // Searching from <sheets first keeps the later <sheet match inside the sheet list.
        val start = wb.indexOf("<sheets", 0)
        if (start < 0) return null
        val tag = wb.indexOf("<sheet ", start) // "<sheet " never matches "<sheets" (s≠space)
        if (tag < 0) return null
        // Falls back to a bare id attribute when the r: prefix is not used.
        return attr(wb, tag, "r:id") ?: attr(wb, tag, "id")
    }

    /**
     * The "<Relationship" search also matches the <Relationships root, which has no Id and is
     * skipped; only the first matching Id is used.
     */
    private fun relationshipTarget(rels: String, id: String): String? {
        var p = rels.indexOf("<Relationship", 0)
        while (p >= 0) {
            val end = rels.indexOf('>', p)
            if (end < 0) return null
            if (attr(rels, p, "Id") == id) return attr(rels, p, "Target")
            p = rels.indexOf("<Relationship", end)
        }
        return null
    }

    /**
     * For example "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml",
     * "/xl/worksheets/sheet1.xml" drops its leading slash, and backslashes become forward slashes.
     */
    private fun resolvePart(target: String): String {
        val t = target.trim().replace('\\', '/')
        return when {
            t.startsWith("/") -> t.substring(1)
            t.startsWith("xl/") -> t
            else -> "xl/$t"
        }
    }

    /**
     * Needs "<c " with a space, so a cell written as "<c>" with no attributes is not checked here.
     */
    private fun hasSharedCell(sheet: String): Boolean {
        var p = sheet.indexOf("<c ", 0)
        while (p >= 0) {
            if (attr(sheet, p, "t") == "s") return true
            p = sheet.indexOf("<c ", p + 2)
        }
        return false
    }

    /** Shared-string table in index order: <si> bodies reduce to concatenated <t>
     *  text (rich-text runs included, <rPh> phonetics excluded). */
    private fun sharedStrings(xml: String): List<String> {
        // List position is the shared-string index that t="s" cells refer to, so every <si> must
        // add exactly one entry, even an empty one.
        val out = ArrayList<String>()
        var p = xml.indexOf("<si>", 0)
        while (p >= 0) {
            val close = xml.indexOf("</si>", p)
            // An unclosed <si> stops the scan and keeps the strings found so far.
            if (close < 0) break
            out.add(textOf(xml.substring(p + 4, close)))
            p = xml.indexOf("<si>", close)
        }
        return out
    }

    /**
     * Concatenates every <t> body in the fragment, so rich text like
     * <r><t>ab</t></r><r><t>c</t></r> becomes "abc".
     */
    private fun textOf(fragment: String): String {
        val sb = StringBuilder()
        var p = 0
        while (true) {
            val t = fragment.indexOf("<t", p)
            if (t < 0) break
            val rph = fragment.indexOf("<rPh", p)
            // A phonetic block is skipped only when it starts before the next <t>; then the scan
            // resumes after its closing tag.
            if (rph in 0 until t) {
                // Skip phonetic runs, <t> included, which never contribute text.
                val e = fragment.indexOf("</rPh>", rph)
                if (e < 0) break
                p = e + 6
                continue
            }
            val gt = fragment.indexOf('>', t)
            if (gt < 0) break
            val close = fragment.indexOf("</t>", gt)
            if (close < 0) break
            // The element's text content is entity-decoded.
            sb.append(unescape(fragment.substring(gt + 1, close)))
            p = close + 4
        }
        return sb.toString()
    }

    /**
     * Decodes the five named XML entities and decimal or hex character references; "&#38;" becomes
     * "&".
     */
    private fun unescape(s: String): String {
        if (s.indexOf('&') < 0) return s
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c != '&') { sb.append(c); i++; continue }
            val semi = s.indexOf(';', i)
            // A '&' with no later ';' is copied as text, and the scan moves on by one character.
            if (semi < 0) { sb.append(c); i++; continue }
            val entity = s.substring(i + 1, semi)
            val decoded: String? = when {
                entity == "amp" -> "&"
                entity == "lt" -> "<"
                entity == "gt" -> ">"
                entity == "quot" -> "\""
                entity == "apos" -> "'"
                entity.startsWith("#x") || entity.startsWith("#X") ->
                    entity.substring(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }
                        ?.let { String(Character.toChars(it)) }
                entity.startsWith("#") ->
                    entity.substring(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }
                        ?.let { String(Character.toChars(it)) }
                else -> null
            }
            // Unknown entities like "&nbsp;", and references outside Unicode, are left in the text:
            // only the '&' is copied, and the rest follows as plain characters.
            if (decoded != null) { sb.append(decoded); i = semi + 1 } else { sb.append(c); i++ }
        }
        return sb.toString()
    }

    /**
     * Returns null when <sheetData> is absent or a row tag is unclosed, so partial grids are never
     * returned.
     */
    private fun sheetRows(xml: String, strings: List<String>?): List<Row>? {
        val start = xml.indexOf("<sheetData", 0)
        if (start < 0) return null
        val out = ArrayList<Row>()
        var autoRow = 0
        var p = rowTag(xml, start)
        while (p >= 0) {
            val gt = xml.indexOf('>', p)
            if (gt < 0) return null
            val selfClosing = xml[gt - 1] == '/'
            // An r attribute sets the row number; a row without one follows the previous, so
            // r="1", r="5" and then no r give 1, 5 and 6.
            autoRow = attr(xml, p, "r")?.toIntOrNull() ?: (autoRow + 1)
            val body: String
            if (selfClosing) {
                body = ""
                p = rowTag(xml, gt)
            } else {
                val close = xml.indexOf("</row>", gt)
                if (close < 0) return null
                body = xml.substring(gt + 1, close)
                p = rowTag(xml, close)
            }
            // A row of only empty cells is still added, with an empty cell list, so its number
            // stays visible.
            out.add(Row(autoRow, cellsOf(body, strings) ?: return null))
        }
        return out
    }

    /** Start of the next <row> tag from [from]; tags that only begin with "row", such as
     *  <rowBreaks> after the sheet data, are passed over. -1 when there is none. */
    private fun rowTag(xml: String, from: Int): Int {
        var p = xml.indexOf("<row", from)
        while (p >= 0 && p + 4 < xml.length && xml[p + 4] != '>' && xml[p + 4] != '/' && !xml[p + 4].isWhitespace())
            p = xml.indexOf("<row", p + 4)
        return p
    }

    /** One row's cells → positional grid by column index, "" for gaps. Unknown cell
     *  types degrade to their raw <v>; a t="s" cell whose index resolves is never
     *  misread as a raw number. */
    private fun cellsOf(body: String, strings: List<String>?): List<String>? {
        // Cells are collected by column and placed afterwards, so out-of-order or sparse cells
        // still land in the right slot.
        val byCol = HashMap<Int, String>()
        var maxCol = -1
        var autoCol = 0
        var p = body.indexOf("<c", 0)
        while (p >= 0) {
            val gt = body.indexOf('>', p)
            if (gt < 0) return null
            val selfClosing = body[gt - 1] == '/'
            // A cell without r follows the previous cell: after B3 it takes column index 2, which
            // is C.
            val col = attr(body, p, "r")?.let { columnIndex(it) } ?: autoCol
            // columnIndex caps beyond-grid letters at MAX_COLUMNS, so this check catches them.
            if (col >= MAX_COLUMNS) return null
            autoCol = col + 1
            val type = attr(body, p, "t")
            val content: String
            if (selfClosing) {
                content = ""
                p = body.indexOf("<c", gt)
            } else {
                val close = body.indexOf("</c>", gt)
                if (close < 0) return null
                content = body.substring(gt + 1, close)
                p = body.indexOf("<c", close)
            }
            val value = when (type) {
                "inlineStr" -> textOf(content)
                "s" -> {
                    val raw = rawTag(content, "v") ?: ""
                    val idx = raw.trim().toIntOrNull()
                    // A resolved index gives its string; a missing table fails the row and so the
                    // sheet; an out-of-range or non-numeric index gives "".
                    if (idx != null && strings != null && idx in strings.indices) strings[idx]
                    else if (strings == null) return null
                    else ""
                }
                "e" -> rawTag(content, "v") ?: ""
                else -> rawTag(content, "v") ?: ""
            }
            // Empty values are not stored, so trailing empty cells do not lengthen the row and a
            // row with no values becomes an empty list.
            if (value.isNotEmpty()) {
                byCol[col] = value
                if (col > maxCol) maxCol = col
            }
        }
        return List(maxCol + 1) { byCol[it] ?: "" }
    }

    /**
     * Returns the decoded body of the first such tag in the fragment, "" for a self-closing one,
     * and null when it is absent or unclosed.
     */
    private fun rawTag(fragment: String, tag: String): String? {
        val start = fragment.indexOf("<$tag", 0)
        if (start < 0) return null
        val gt = fragment.indexOf('>', start)
        if (gt < 0) return null
        if (fragment[gt - 1] == '/') return "" // self-closing element: empty value
        val close = fragment.indexOf("</$tag>", gt)
        if (close < 0) return null
        return unescape(fragment.substring(gt + 1, close))
    }

    /** "A" → 0, "B" → 1, "Z" → 25, "AA" → 26 … (case-tolerant, stops at first
     *  non-letter so "B12" → 1). */
    private fun columnIndex(ref: String): Int {
        // Base-26 with no zero digit: "AB12" gives A = 1, then 1 * 26 + 2 = 28, stops at '1', and
        // returns 27.
        var idx = 0
        for (c in ref) {
            idx = when (c) {
                in 'A'..'Z' -> idx * 26 + (c - 'A' + 1)
                in 'a'..'z' -> idx * 26 + (c - 'a' + 1)
                else -> break
            }
            // Capping early avoids Int overflow on long letter runs: "XFE" reaches 16385 and
            // returns 16384, which cellsOf rejects, while "XFD" gives 16383.
            if (idx > MAX_COLUMNS) return MAX_COLUMNS
        }
        return idx - 1
    }

    /** Value of attribute `name` within the start tag beginning at `at`: the first
     *  `name="…"` occurrence in the tag text, else the first `name='…'`. */
    private fun attr(xml: String, at: Int, name: String): String? {
        // Only the text up to the first '>' after at is searched, so the search stays inside one
        // start tag.
        val end = xml.indexOf('>', at)
        if (end < 0) return null
        val tag = xml.substring(at, end)
        val dq = "$name=\""
        // A plain substring search, so the match is the first place the text name=" appears in the
        // tag.
        var p = tag.indexOf(dq, 0)
        if (p >= 0) {
            val v0 = p + dq.length
            val v1 = tag.indexOf('"', v0)
            return if (v1 < 0) null else tag.substring(v0, v1)
        }
        val sq = "$name='"
        p = tag.indexOf(sq, 0)
        if (p >= 0) {
            val v0 = p + sq.length
            val v1 = tag.indexOf('\'', v0)
            return if (v1 < 0) null else tag.substring(v0, v1)
        }
        return null
    }
}
