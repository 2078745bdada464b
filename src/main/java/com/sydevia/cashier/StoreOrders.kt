/*
 * Shows the orders placed through the online store and alerts the user when a new one arrives. The
 * screen uses a store key only when the claim state is LIVE, and loads the orders on a background
 * thread with StoreOrders.list. It then lists them on the UI thread, where tapping an order opens
 * a dialog with its details. handlePush posts a notification, and tapping it relaunches
 * MainActivity with the showOrders extra.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat

/**
 * fbOverride replaces the activity's fb as the source for the fetch.
 */
fun MainActivity.storeOrdersScreen(l: Licence, fbOverride: FbStore? = null) {
    val claim = db.claimState()
    // Any claim phase other than LIVE leaves key null, so only the "not activated" card is shown.
    val st = if (claim.phase == ClaimPhase.LIVE) claim else null
    val key = st?.key
    shell("طلبات الموقع", "الطلبات اللي جت من متجرك", l, { siteScreen(l) }) { list ->
        val lp = {
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
        }
        if (key == null) {
            list.addView(card(tv("المتجر لسه ما اتفعّلش، مفيش طلبات تظهر دلوقتي.", 13f, ORANGE, true)), lp())
            return@shell
        }
        // holder starts with a loading line that is replaced once the fetch finishes.
        val holder = LinearLayout(this@storeOrdersScreen).apply { orientation = LinearLayout.VERTICAL }
        list.addView(holder, lp())
        holder.addView(tv("بيحمّل…", 13f, LABEL2))
        // Fetch orders off the UI thread; null means the request failed.
        Thread {
            // Any exception becomes null, so a failed fetch shows an error card rather than the
            // "no orders yet" card.
            val orders = try { StoreOrders.list(fbOverride ?: this@storeOrdersScreen.fb, key) } catch (e: Exception) { null }
            runOnUiThread {
                // Clears the loading text before the result or the error is added.
                holder.removeAllViews()
                if (orders == null) {
                    holder.addView(card(tv("مفيش اتصال، مش قادر أجيب الطلبات. مفيش حاجة اتغيرت.", 13f, ORANGE, true)), lp())
                    return@runOnUiThread
                }
                if (orders.isEmpty()) holder.addView(card(tv("لسه مفيش طلبات من الموقع.", 13f, LABEL2)), lp())
                orders.forEach { o ->
                    val isNew = o.status.equals("New", ignoreCase = true)
                    // Orders whose status equals "New" in any letter case get a bullet and ORANGE;
                    // all others get BLUE. Taking 16 characters turns an ISO time such as
                    // "YYYY-MM-DDTHH:MM:SS" into "YYYY-MM-DD HH:MM".
                    holder.addView(
                        entry(R.drawable.ic_cart,
                            "${if (isNew) "● " else ""}${o.customer.ifBlank { "عميل" }} · ${o.quantity} قطعة",
                            "${o.createdUtc.take(16).replace('T', ' ')}${if (o.phone.isNotBlank()) " · ${o.phone}" else ""} · ${o.status}",
                            if (isNew) ORANGE else BLUE
                        ) {
                            AlertDialog.Builder(this@storeOrdersScreen)
                                .setTitle(o.customer.ifBlank { "عميل" })
                                .setMessage(buildString {
                                    appendLine("التليفون: ${o.phone.ifBlank { "-" }}")
                                    appendLine("العنوان: ${o.address.ifBlank { "-" }}")
                                    if (o.notes.isNotBlank()) appendLine("ملاحظات: ${o.notes}")
                                    append("\n")
                                    // Each item is shown as "name × qty", one per line.
                                    append(o.items.joinToString("\n") { "${it.first} × ${it.second}" })
                                })
                                .setPositiveButton("تمام", null).show()
                        },
                        lp())
                }
            }
        }.start()
    }
}

/**
 * The store's orders as the site writes them: `storefrontOrders/{publicKey}/{orderId}` =
 * `{customerName, phone, address, notes, items:[{name, qty}], status, createdAtUtc}`. An order push
 * (FCM data `type=order`, on the topic [topic]) raises a notification that opens the orders screen.
 */
object StoreOrders {
    /**
     * Each public key has its own push topic: key "abc" gives "orders_abc".
     */
    fun topic(pk: String): String = "orders_$pk"

    /** Newest first. */
    fun list(fb: FbStore, publicKey: String): List<StoreOrder> {
        // A null result from fb.get yields an empty list rather than an error.
        val all = fb.get("storefrontOrders/$publicKey") ?: return emptyList()
        return all.keys().asSequence().mapNotNull { id ->
            val o = all.optJSONObject(id) ?: return@mapNotNull null
            // Without an items array the range is 0 until 0, so the items!! call inside the loop
            // is reached only when items is non-null.
            val items = o.optJSONArray("items")
            // An order with no status counts as "New", and an item with no qty counts as 0.
            // Sorting compares createdAtUtc as plain strings, so newest-first holds only when all
            // timestamps share one fixed format.
            StoreOrder(id, o.optString("customerName"), o.optString("phone"), o.optString("address"),
                o.optString("notes"),
                (0 until (items?.length() ?: 0)).mapNotNull { i ->
                    items!!.optJSONObject(i)?.let { it.optString("name") to it.optInt("qty") }
                },
                o.optString("status", "New"), o.optString("createdAtUtc"))
        }.sortedByDescending { it.createdUtc }.toList()
    }

    /** Notifies the new order; the tap opens MainActivity with `showOrders`. */
    fun handlePush(ctx: Context, data: Map<String, String>) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on API 26 and above, and only if it does not already exist.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("store_orders") == null)
            nm.createNotificationChannel(NotificationChannel("store_orders", "طلبات المتجر",
                NotificationManager.IMPORTANCE_HIGH))
        // Request code 9 and FLAG_UPDATE_CURRENT reuse a single PendingIntent whose extras are
        // refreshed. CLEAR_TASK starts the activity in a fresh task.
        val open = PendingIntent.getActivity(
            ctx, 9, Intent(ctx, MainActivity::class.java).putExtra("showOrders", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(ctx, "store_orders")
            .setSmallIcon(R.drawable.ic_stat_app)
            .setContentTitle("طلب جديد من الموقع")
            .setContentText(data["customerName"]?.takeIf { it.isNotBlank() } ?: "افتح الطلبات عشان تشوفه")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The notification id is the hash of orderId, so a repeat push for the same order replaces
        // its notification. Pushes without an orderId all share one id.
        nm.notify((data["orderId"] ?: "order").hashCode(), notif)
    }
}
