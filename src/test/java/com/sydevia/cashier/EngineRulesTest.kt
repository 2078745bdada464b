/*
 * Tests the engine's bookkeeping directly, without screens. It covers sales that take stock and
 * book the unpaid rest to a customer, change kept as credit, refused sales that write nothing,
 * returns, held invoices, and expense and removal events. Two engines on separate databases, a and
 * b, act as two devices. Events taken from a's pending() are applied to b to show that the same
 * books rebuild there and that a replay changes nothing. The acting user lives in
 * Permissions.user, which is set to the owner before each test and cleared after.
 */
package com.sydevia.cashier

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The engine's rules the selling, stock and customer jobs rest on, through the Engine as MainActivity builds it
 *  (a real SQLite Db per branch, the sale permission read through CompleteSaleVisible). */
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Each engine gets its own branch database, device id and invoice prefix. Prefix "A" gives
     * numbers such as A-0001.
     */
    private fun engine(branch: String, device: String, code: String) =
        Engine(Db(ctx, branch), device, code, null, { "owner" }, CompleteSaleVisible)
    private val a by lazy { engine("a", "dev-a", "A") }
    private val b by lazy { engine("b", "dev-b", "B") }
    private fun balance(e: Engine, phone: String) = e.customerByPhone(phone)!!.balance
    /**
     * Saves P1 at cost 8 and price 10, then receives the given stock; most tests sell from this
     * base.
     */
    private fun sugar(e: Engine, stock: Int) { e.saveProduct("P1", "سكر", 8.0, 10.0); e.receiveStock("P1", stock) }

    /**
     * Sales check the acting user's permission, so a user must be set before any sell. Clearing it
     * after each test keeps this shared value from carrying over.
     */
    @Before fun owner() { Permissions.user = AppUser(0, "owner", Role.OWNER) }
    @After fun noUser() { Permissions.user = null }

    @Test fun saleTakesStockAndBooksTheUnpaidRestToTheCustomerWhoPaysItDown() {
        sugar(a, 10)
        val cid = a.saveCustomer("", "سعيد", "0100", "")
        val inv = a.sell(listOf(SaleLine("P1", "سكر", 3, 10.0, 8.0)), paid = 20.0, customerPhone = "0100")
        // The first sale on device A is A-0001. Three at 10 is 30, and 20 paid leaves 10 as her
        // balance; a payment of 4 brings it to 6.
        assertEquals("A-0001", inv)
        assertEquals(7, a.stock("P1"))
        val sale = a.invoiceByNumber(inv)!!
        assertEquals(listOf(30.0, 20.0, 10.0), listOf(sale.account, sale.paid, sale.remaining))
        assertEquals(10.0, balance(a, "0100"), 0.001)
        a.customerPayment(cid, 4.0, "")
        assertEquals(6.0, balance(a, "0100"), 0.001)
    }

    @Test fun changeKeptAsCreditIsSpentLaterAndARefusedSaleWritesNothing() {
        sugar(a, 5)
        a.saveCustomer("", "منى", "0200", "")
        a.sell(listOf(SaleLine("P1", "سكر", 1, 10.0, 8.0)), paid = 30.0, customerPhone = "0200", toCredit = true)
        // One at 10 paid with 30 and toCredit keeps the 20 over as a negative balance. The next
        // sale of 2 × 10 is paid entirely from that credit, which brings her to 0 and stock from 4
        // to 2.
        assertEquals(-20.0, balance(a, "0200"), 0.001)          // 20 over the total held for her
        a.sell(listOf(SaleLine("P1", "سكر", 2, 10.0, 8.0)), paid = 0.0, customerPhone = "0200", creditUsed = 20.0)
        assertEquals(0.0, balance(a, "0200"), 0.001)
        assertEquals(2, a.stock("P1"))

        val one = listOf(SaleLine("P1", "سكر", 1, 10.0, 8.0))
        // Four refusals follow: credit above her zero balance, toCredit with no customer, 3 asked
        // against 2 in stock, and a cashier with sales.completeSale hidden.
        assertThrows(CreditExceedsBalance::class.java) { a.sell(one, paid = 0.0, customerPhone = "0200", creditUsed = 5.0) }
        assertThrows(CreditNeedsCustomer::class.java) { a.sell(one, paid = 20.0, toCredit = true) }
        assertThrows(OutOfStock::class.java) { a.sell(listOf(SaleLine("P1", "سكر", 3, 10.0, 8.0)), paid = 30.0) }
        Permissions.user = AppUser(1, "cashier", Role.CASHIER, hidden = setOf("sales.completeSale"))
        assertThrows(SaleNotAllowed::class.java) { a.sell(one, paid = 10.0) }
        Permissions.user = AppUser(0, "owner", Role.OWNER)
        // Checking stock and balance after the refusals shows that none of them wrote anything.
        assertEquals(2, a.stock("P1"))
        assertEquals(0.0, balance(a, "0200"), 0.001)
        assertEquals("A-0003", a.sell(one, paid = 10.0))      // the refused sales used up no invoice number
    }

    @Test fun returnPutsStockBackAndTakesItOffWhatTheCustomerOwes() {
        sugar(a, 10)
        a.saveProduct("P2", "شاي", 4.0, 5.0); a.receiveStock("P2", 10)
        a.saveCustomer("", "سعيد", "0300", "")
        val inv = a.sell(listOf(SaleLine("P1", "سكر", 2, 10.0, 8.0), SaleLine("P2", "شاي", 2, 5.0, 4.0)),
            paid = 10.0, customerPhone = "0300")
        // Sugar 2 × 10 plus tea 2 × 5 is 40, and 10 paid leaves 20 owed.
        val saleId = a.invoiceByNumber(inv)!!.saleId
        assertEquals(20.0, balance(a, "0300"), 0.001)

        // Returning one sugar at 10 puts one piece back in stock and takes 10 off what she owes,
        // from 20 to 10. One sugar is left on the invoice line, and one return line of 10 is
        // recorded.
        a.returnItem(saleId, "P1", "سكر", 10.0, 1.0, 0.0)
        assertEquals(9, a.stock("P1"))
        assertEquals(10.0, balance(a, "0300"), 0.001)
        val after = a.invoiceByNumber(inv)!!
        assertEquals(listOf(20.0, 10.0, 10.0), listOf(after.account, after.paid, after.remaining))
        assertEquals(1.0, a.invoiceLines(saleId).first { it.code == "P1" }.qty, 0.0)
        assertEquals(10.0, a.returnLines(saleId).single().total, 0.001)

        // ReturnLineMissing separates a code never on the invoice (alreadyReturned false) from
        // asking 2 when only 1 is left to return (alreadyReturned true).
        assertFalse(assertThrows(ReturnLineMissing::class.java) { a.returnItem(saleId, "P9", "؟", 10.0, 1.0, 0.0) }.alreadyReturned)
        assertTrue(assertThrows(ReturnLineMissing::class.java) { a.returnItem(saleId, "P1", "سكر", 10.0, 2.0, 0.0) }.alreadyReturned)

        // returnAll returns what is left and restores both stocks to 10 and the balance to 0. It
        // marks the sale as Return and drops it from the invoice list.
        a.returnAll(saleId)
        assertEquals(listOf(10, 10), listOf(a.stock("P1"), a.stock("P2")))
        assertEquals(0.0, balance(a, "0300"), 0.001)
        assertEquals("Return", a.saleOperationType(saleId))
        assertTrue(a.invoices().isEmpty())
    }

    @Test fun heldInvoiceKeepsItsLinesUntilReleasedOnEveryDevice() {
        // The held line keeps its discount of 1.0. held() yields the number, the customer and the
        // lines.
        a.hold("H1", "سعيد", listOf(SaleLine("P1", "سكر", 2, 10.0, 8.0, 1.0)))
        val (number, customer, lines) = a.held().single()
        assertEquals(listOf("H1", "سعيد"), listOf(number, customer))
        assertEquals(listOf("P1", 2.0, 10.0, 1.0), lines.single().let { listOf(it.code, it.qty, it.unitPrice, it.discount) })
        // Applying a's pending events to b copies the hold. Releasing it on a queues another event
        // that clears it on b too.
        b.applyAll(a.pending())
        assertEquals("H1", b.held().single().first)

        a.unhold("H1")
        assertTrue(a.held().isEmpty())
        b.applyAll(a.pending())
        assertTrue(b.held().isEmpty())
    }

    @Test fun eventsFromOneDeviceRebuildTheSameBooksOnAnother() {
        sugar(a, 10)
        val cid = a.saveCustomer("", "سعيد", "0100", "")
        val inv = a.sell(listOf(SaleLine("P1", "سكر", 3, 10.0, 8.0)), paid = 20.0, customerPhone = "0100")
        a.customerPayment(cid, 4.0, "")
        val events = a.pending()

        // The customer's own event has not come yet: what moves its balance waits and is not lost.
        b.applyAll(events.filter { it.type != "customer.upsert" })
        assertEquals(null, b.customerByPhone("0100"))
        b.applyAll(events)
        // With the customer event applied, the waiting sale and payment land on b: stock 10 − 3 =
        // 7 and balance 10 − 4 = 6.
        assertEquals(7, b.stock("P1"))
        assertEquals(6.0, balance(b, "0100"), 0.001)
        assertEquals(10.0, b.invoiceByNumber(inv)!!.remaining, 0.001)

        assertEquals(0, b.applyAll(events))                    // a replay changes nothing
        assertEquals(6.0, balance(b, "0100"), 0.001)
        assertTrue(b.pending().isEmpty())                      // nor is it sent on again from here
    }

    @Test fun expenseAndRemovalAreFoundByTheirDay() {
        a.addExpense(12.5, "كهرباء")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals("كهرباء", a.expenses(today).single().reason)
        b.applyAll(a.pending())
        assertEquals(12.5, b.expenses(today).single().amount, 0.001)

        // An expense.add from another device, with no time of its own: its event's time stands.
        a.apply(Ev(UUID.randomUUID().toString(), "a", "pc", 1, "2024-03-06T10:00:00.0000000Z", "expense.add",
            JSONObject().put("amount", 7.0).put("reason", "نقل")))
        // The expense is filed under the event's own day, not the day it was applied.
        assertEquals("نقل", a.expenses("2024-03-06").single().reason)
        // A removal as the PC sends it, with its date and time apart.
        a.apply(Ev(UUID.randomUUID().toString(), "a", "pc", 2, Fmt.iso(Date()), "removal.create", JSONObject()
            .put("syncId", "R1").put("productCode", "P1").put("productName", "سكر").put("quantity", 2)
            .put("unitPrice", 10.0).put("reason", "تالف").put("date", "2024-03-05").put("time", "09:15:00")))
        // Reads the Removals table directly: the stored Ts joins the payload's separate date and
        // time.
        val ts = a.db.readableDatabase.rawQuery("SELECT Ts FROM Removals WHERE substr(Ts,1,10)=?", arrayOf("2024-03-05"))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
        assertEquals("2024-03-05T09:15:00", ts)
    }
}
