/*
 * Runs SalePusher against an HttpTransport scripted in the test. Each post records its body and
 * answers with the next queued HttpReply, or throws IOException when the queue is empty. The
 * pusher's clock is the mutable now, so backoff can be stepped through without waiting. The tests
 * cover duplicate enqueues, stopping and backing off in drain, rejected versus blocking replies,
 * an outbox kept in a file across a reload, and Classifier's status mapping.
 */
package com.sydevia.salepush

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException
import java.math.BigDecimal

class SalePusherTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Read through the { now } lambda, so changing it moves the pusher's clock.
     */
    private var now = 1_000_000L
    private val replies = ArrayDeque<HttpReply>()
    private val sent = mutableListOf<String>()
    private val transport = object : HttpTransport {
        override fun post(url: String, headers: Map<String, String>, body: String): HttpReply {
            sent += body
            // Replies are used first in, first out; with none left the post fails as a network
            // error.
            return replies.removeFirstOrNull() ?: throw IOException("no route")
        }
    }

    /**
     * One line of product 7 at 12.50 each, paid with 50 cash; qty "3" gives a total of 37.50.
     */
    private fun sale(id: String, qty: String = "1") =
        SaleDraft(id, listOf(SaleLine(7L, BigDecimal(qty), BigDecimal("12.50"))), "cash", BigDecimal("50"))

    /**
     * The transport is scripted, so the URL is never reached. Only an empty URL changes behaviour,
     * giving NotConfigured.
     */
    private fun pusher(outbox: Outbox = MemoryOutbox(), url: String = "http://127.0.0.1:1") =
        SalePusher(StaticSettings(url, "key-1"), transport, outbox, { now })

    @Test fun sameIdWithAnotherBodyIsRefusedAndSameBodyIsKeptOnce() {
        val p = pusher()
        p.enqueue(sale("S1"))
        p.enqueue(sale("S1"))
        // Enqueueing the same id with the same body keeps a single pending sale.
        assertEquals(1, p.pendingCount())
        try { p.enqueue(sale("S1", qty = "2")); throw AssertionError("reuse accepted") } catch (_: SaleIdReuseException) {}
    }

    @Test fun drainStopsAtFirstRetryAndBacksOff() {
        val p = pusher()
        p.enqueue(sale("S1")); p.enqueue(sale("S2"))
        replies += HttpReply(503, "")
        val first = p.drain()
        assertEquals(listOf("S1"), first.map { it.first })
        assertEquals(Disposition.RETRY, first[0].second.disposition)
        // Only one post was made: drain stops at S1's retry without sending S2.
        assertEquals(1, sent.size)
        now += 1_999
        // 1 999 ms after the failure nothing is due. At 2 000 ms, which is backoffMs(1), both
        // sales go through in order.
        assertTrue(p.drain().isEmpty())
        now += 1
        replies += HttpReply(201, """{"saleId":"900","total":12.5}"""); replies += HttpReply(201, """{"saleId":"901"}""")
        assertEquals(listOf("S1", "S2"), p.drain().map { it.first })
        assertEquals(0, p.pendingCount())
        assertEquals(2000L, SalePusher.backoffMs(1))
        assertEquals(300_000L, SalePusher.backoffMs(9))
    }

    @Test fun rejectionShuntsOneSaleAndBlockedStopsTheQueue() {
        val p = pusher()
        p.enqueue(sale("S1")); p.enqueue(sale("S2")); p.enqueue(sale("S3"))
        // S1's 409 shunts only S1 into rejected. S2's 401 blocks the queue, so S3 is never sent
        // and two sales stay pending.
        replies += HttpReply(409, """{"error":"insufficient_stock","productId":"7","requested":1,"available":0}""")
        replies += HttpReply(401, "")
        val out = p.drain()
        assertTrue(out[0].second is PushOutcome.InsufficientStock)
        assertTrue(out[1].second is PushOutcome.Unauthorized)
        assertEquals(listOf("S1"), p.rejected().map { it.draft.id })
        assertEquals(2, p.pendingCount())
        assertTrue(pusher(MemoryOutbox(), url = "").submit(sale("S9")).single().second === PushOutcome.NotConfigured)
    }

    @Test fun fileOutboxKeepsQueuedSalesAcrossRestart() {
        // The file is deleted so that the outbox starts with no file at that path.
        val f = tmp.newFile("outbox.json").apply { delete() }
        val p = pusher(FileOutbox(f))
        p.enqueue(sale("S1")); p.enqueue(sale("S2", qty = "3"))
        replies += HttpReply(200, """{"saleId":"1"}""")
        p.drain()
        // A fresh FileOutbox on the same file reads S2 back as pending and S1 as SENT.
        val again = FileOutbox(f)
        assertEquals(listOf("S2"), again.pending().map { it.draft.id })
        assertEquals(BigDecimal("37.50"), again.pending()[0].draft.total())
        assertEquals(OutboxState.SENT, again.find("S1")!!.state)
    }

    @Test fun classifierMapsStatusAndErrorCodes() {
        fun c(status: Int, body: String = "") = Classifier.classify(HttpReply(status, body))
        assertEquals(PushOutcome.Accepted("5", BigDecimal("10")), c(201, """{"saleId":"5","total":10}"""))
        assertTrue(c(200, """{"saleId":"5","duplicate":true}""") is PushOutcome.Duplicate)
        assertTrue(c(409, """{"error":"client_sale_id_reused"}""") is PushOutcome.ClientSaleIdReused)
        assertEquals(Disposition.REJECTED, c(422, """{"error":"price_mismatch","productId":"7"}""").disposition)
        assertEquals(Disposition.RETRY, c(429).disposition)
        assertEquals(Disposition.RETRY, c(502).disposition)
        assertEquals(Disposition.BLOCKED, c(403).disposition)
        // An unknown 4xx status with a body that is not JSON still counts as REJECTED.
        assertEquals(Disposition.REJECTED, c(418, "teapot").disposition)
    }
}
