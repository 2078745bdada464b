package com.sydevia.salepush

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal

/**
 * A [MemoryOutbox] kept in a JSON file. The file is read once at construction
 * and rewritten whole on every change: written to a temp file, synced, then
 * renamed over the old one, so a crash leaves either the old or the new file.
 */
class FileOutbox(private val file: File) : MemoryOutbox() {

    init {
        if (file.exists()) {
            // A file that is not a JSON object is an error rather than an empty outbox, so queued
            // sales are never overwritten.
            val root = Json.obj(file.readText(Charsets.UTF_8))
                ?: throw IOException("outbox file is not a JSON object: $file")
            for (m in root["entries"] as List<Map<String, Any?>>) {
                val e = OutboxEntry(
                    seq = (m["seq"] as BigDecimal).toLong(),
                    draft = SaleDraft.fromMap(m["sale"] as Map<String, Any?>),
                    fingerprint = m["fingerprint"] as String,
                    state = OutboxState.valueOf(m["state"] as String),
                    attempts = (m["attempts"] as BigDecimal).toInt(),
                    nextAttemptAt = (m["nextAttemptAt"] as BigDecimal).toLong(),
                    lastOutcome = m["lastOutcome"] as? String,
                    serverSaleId = m["serverSaleId"] as? String,
                )
                map[e.draft.id] = e
            }
            nextSeq = (root["nextSeq"] as BigDecimal).toLong()
        }
    }

    @Throws(IOException::class)
    override fun persist() {
        val text = buildString {
            append("{\"nextSeq\":").append(nextSeq).append(",\"entries\":[")
            all().forEachIndexed { i, e ->
                if (i > 0) append(',')
                append("{\"seq\":").append(e.seq)
                append(",\"sale\":").append(e.draft.toJson())
                append(",\"fingerprint\":").append(Json.quote(e.fingerprint))
                append(",\"state\":").append(Json.quote(e.state.name))
                append(",\"attempts\":").append(e.attempts)
                append(",\"nextAttemptAt\":").append(e.nextAttemptAt)
                append(",\"lastOutcome\":").append(Json.quote(e.lastOutcome))
                append(",\"serverSaleId\":").append(Json.quote(e.serverSaleId))
                append('}')
            }
            append("]}")
        }
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use {
            it.write(text.toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        if (!tmp.renameTo(file)) throw IOException("could not replace $file")
    }
}
