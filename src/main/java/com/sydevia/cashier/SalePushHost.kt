package com.sydevia.cashier

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.sydevia.salepush.FileOutbox
import com.sydevia.salepush.JavaNetTransport
import com.sydevia.salepush.PushSettings
import com.sydevia.salepush.SaleDraft
import com.sydevia.salepush.SalePusher
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors

/**
 * Android glue for the salepush engine:
 *  - settings read from the cashier's own Db meta (srv.baseUrl / srv.deviceKey),
 *  - outbox persisted inside the app's private storage,
 *  - the java.net transport,
 *  - drained on app start and whenever the network comes back.
 */
object SalePushHost {

    @Volatile private var cached: SalePusher? = null
    @Volatile private var netRegistered = false
    /**
     * One worker thread runs every drain and submit in the order queued, so they never overlap.
     */
    private val io = Executors.newSingleThreadExecutor()

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun pusher(ctx: Context, db: Db): SalePusher {
        // Built once and reused under the lock, so every caller shares one outbox file. The
        // settings getters below re-read meta on each access, so srv.* changes apply without
        // rebuilding.
        cached?.let { return it }
        val p = SalePusher(
            settings = object : PushSettings {
                // An unset key reads as an empty string, never null.
                override val baseUrl: String get() = db.meta("srv.baseUrl").orEmpty()
                override val deviceKey: String get() = db.meta("srv.deviceKey").orEmpty()
            },
            transport = JavaNetTransport(),
            outbox = FileOutbox(File(ctx.filesDir, "salepush-outbox.json")),
            // Expose the latest outcome so the cashier can see why a
            // push is waiting / was rejected. Best-effort.
            listener = { syncId, o ->
                runCatching {
                    // Stored as syncId|code|message.
                    db.setMeta("srv.lastOutcome", "$syncId|${o.code}|${o.messageAr()}")
                    db.setMeta("srv.lastOutcomeAt", System.currentTimeMillis().toString())
                    // Diagnostic detail for logcat; stored as '' when absent
                    // so a stale diagnosis can't linger.
                    val detail = o.logDetail
                    db.setMeta("srv.lastOutcomeDetail", if (detail == null) "" else "$syncId|$detail")
                    if (detail != null) {
                        Log.w("salepush", "sale $syncId ${o.code}: $detail")
                    }
                }
            },
        )
        cached = p
        return p
    }

    /** Call once on app start: pick up any queued sales, and drain again whenever the network comes back. */
    fun onAppStart(ctx: Context, db: Db) {
        io.execute { runCatching { pusher(ctx.applicationContext, db).drain() } }
        if (!netRegistered) {
            // The callback is registered at most once per process; later calls only queue a drain.
            netRegistered = true
            runCatching {
                val cm = ctx.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) =
                        { io.execute { runCatching { pusher(ctx.applicationContext, db).drain(true) } }; Unit }()
                })
            }
        }
    }

    /**
     * Call right after the server settings (srv.* meta) change, so the
     * outbox is drained at once instead of waiting for the next trigger.
     */
    fun onServerSettingsChanged(ctx: Context, db: Db) {
        io.execute {
            runCatching { pusher(ctx.applicationContext, db).drain(true) }
        }
    }

    /**
     * Queued sales not yet pushed. 0 when nothing is queued or on any error.
     */
    fun pendingCount(ctx: Context, db: Db): Int =
        runCatching { pusher(ctx.applicationContext, db).pendingCount() }.getOrDefault(0)

    /**
     * 0 on any error, like pendingCount.
     */
    fun rejectedCount(ctx: Context, db: Db): Int =
        runCatching { pusher(ctx.applicationContext, db).rejected().size }.getOrDefault(0)

    /**
     * Hand a just-saved sale to the pusher on the background thread. Never
     * throws and never blocks the UI. The whole sale is skipped (reason kept
     * in srv.lastSkip) when a line has no server product ID, a price with >2
     * decimals, or a discount larger than the line. The Arabic cash label maps
     * to "cash"; only cash carries the paid amount.
     */
    fun submitSale(
        ctx: Context, db: Db, syncId: String,
        lines: List<SaleLine>, paid: Double, payMethod: String, note: String = "",
    ) {
        io.execute {
            runCatching {
                val out = ArrayList<com.sydevia.salepush.SaleLine>(lines.size)
                for (l in lines) {
                    val pid = db.meta("srv.pid.${l.code}")?.toLongOrNull()
                        ?: run { skip(db, syncId, "no server product id for ${l.code}"); return@execute }
                    val price = BigDecimal.valueOf(l.unitPrice)
                    // valueOf goes through the double's decimal string, so 12.5 stays 12.5 (scale
                    // 1, kept), while 1.005 has scale 3 and is skipped.
                    if (price.stripTrailingZeros().scale() > 2) {
                        skip(db, syncId, "price with >2 decimals: ${l.code}"); return@execute
                    }
                    // A zero or negative discount is sent as no discount. Otherwise it is rounded
                    // half-up to cents, e.g. 1.005 becomes 1.01.
                    val disc = if (l.discount > 0) BigDecimal.valueOf(l.discount).setScale(2, RoundingMode.HALF_UP) else null
                    if (disc != null && disc > price.multiply(BigDecimal.valueOf(l.qty))) {
                        skip(db, syncId, "discount larger than the line: ${l.code}"); return@execute
                    }
                    out.add(com.sydevia.salepush.SaleLine(
                        productId = pid,
                        quantity = BigDecimal.valueOf(l.qty).setScale(2, RoundingMode.HALF_UP),
                        unitPrice = price.setScale(2, RoundingMode.HALF_UP),
                        lineDiscount = disc,
                    ))
                }
                // Only an exact match after trimming counts as cash. Other methods are sent
                // trimmed and cut to 24 characters, with no paid amount.
                val isCash = payMethod.trim() == "كاش"
                val draft = SaleDraft(
                    clientSaleId = syncId,
                    items = out,
                    paymentMethod = if (isCash) "cash" else payMethod.trim().take(24),
                    cashPaid = if (isCash) BigDecimal.valueOf(paid).setScale(2, RoundingMode.HALF_UP) else null,
                    note = note.ifBlank { null },
                )
                // Any throw above, including failing to build the pusher, ends in onFailure and is
                // recorded as a skip.
                pusher(ctx.applicationContext, db).submit(draft)
            }.onFailure { e ->
                skip(db, syncId, "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            }
        }
    }

    /**
     * Write failures are swallowed so a skip never throws out of the worker thread.
     */
    private fun skip(db: Db, syncId: String, reason: String) {
        runCatching {
            db.setMeta("srv.lastSkip", "$syncId|$reason")
            db.setMeta("srv.lastSkipAt", System.currentTimeMillis().toString())
        }
    }
}
