package com.sydevia.cashier

import com.sydevia.salepush.Classifier
import com.sydevia.salepush.JavaNetTransport
import com.sydevia.salepush.PushOutcome
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.BranchPos

/** The stub branch server's answers to sale pushes, as salepush's Classifier reads them. */
class BranchPosRepliesTest {
    private val pos = BranchPos().start(0).apply { addProduct("P1", "شاي", "12.5", stock = "3") }
    private val http = JavaNetTransport()
    private val base = "http://127.0.0.1:${pos.port}"
    private val key = Regex("\"deviceKey\":\"([^\"]+)\"")
        .find(http.post("$base/api/v1/device/claim", mapOf("Content-Type" to "application/json"), """{"code":"${pos.newPairCode()}"}""").body)!!
        .groupValues[1]

    @After fun tearDown() = pos.stop()

    private fun push(body: String, k: String = key) =
        Classifier.classify(http.post("$base/api/v1/pos/sales", mapOf("X-Device-Key" to k, "Content-Type" to "application/json"), body))

    private fun sale(id: String, pid: Long = 101, qty: String = "1", price: String = "12.5", cash: String = "12.5") =
        """{"clientSaleId":"$id","items":[{"productId":$pid,"quantity":$qty,"unitPrice":$price}],"paymentMethod":"cash","cashPaid":$cash,"note":""}"""

    @Test fun repliesClassifyAsTheAppExpects() {
        val ok = push(sale("S1"))
        assertTrue(ok is PushOutcome.Accepted && ok.saleId == pos.sales().single().saleId)
        assertTrue(push(sale("S1")) is PushOutcome.Duplicate)
        assertTrue(push(sale("S1", qty = "2", cash = "25")) is PushOutcome.ClientSaleIdReused)
        assertTrue(push(sale("S2", pid = 999)) is PushOutcome.UnknownProduct)
        assertTrue(push(sale("S3", price = "12")) is PushOutcome.PriceMismatch)
        assertTrue(push(sale("S4", qty = "5", cash = "62.5")) is PushOutcome.InsufficientStock)
        assertTrue(push(sale("S5", cash = "10")) is PushOutcome.InsufficientPayment)
        assertTrue(push("""{"items":[]}""") is PushOutcome.InvalidRequest)
        assertTrue(push(sale("S6"), k = "not-a-key") is PushOutcome.Unauthorized)
        pos.failWith = 503
        assertTrue(push(sale("S7")) is PushOutcome.ServerError)
        pos.failWith = 401
        assertTrue(push(sale("S7")) is PushOutcome.Unauthorized)
        assertEquals(1, pos.sales().size)
        assertEquals(11, pos.attempts().size)
    }
}
