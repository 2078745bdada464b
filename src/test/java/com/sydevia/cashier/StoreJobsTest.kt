/*
 * Runs the store jobs through the app's own screens in a Robolectric AppRun and checks each result
 * as nodes in the cloud tree that run.cloud reads and writes. Every test starts with linkedStore,
 * which signs in, reaches the owner's home, places the store key under the account and links it
 * through the hub. Tests that publish then call twoProducts before publishTwo, because only
 * products already saved with stock can be picked. product reads a published item back by its
 * StorefrontKey path.
 */
package com.sydevia.cashier

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The online store (Site.kt, SiteGallery.kt, StoreDialogs.kt, StoreOrders.kt), opened from the home menu behind the
 *  licence check, against the cloud stand-in: each job is checked in the stand-in's tree. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    /**
     * The public store key: written under storefronts/<uid>, and the path segment under
     * storefrontPublic, storefrontOrders, storefrontOwnerKeys and storefrontDirectory.
     */
    private val key = "shop-k1"
    private val products = "storefrontPublic/$key/products"

    /**
     * Polls until ok() holds, checking first, so a condition that already holds costs no sleep.
     * Each miss sleeps 50 ms and calls settle() before the next check. After 30 s of wall-clock
     * time it fails, and the error carries every line from seen(), so the failure shows what the
     * screen held instead.
     */
    private fun AppRun.until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what never came; the screen reads:\n" + seen().joinToString("\n"))
            Thread.sleep(50); settle()
        }
    }

    /** Signed in, the owner at home, the store the site made for this account linked from the hub ([live]: the
     *  cloud took the claim). Returns the account id and the licence the check handed over. */
    private fun AppRun.linkedStore(live: Boolean = true): Pair<String, Licence> {
        launch(); signIn()
        val l = ownerHome()
        // The first home pulls the store's catalogue once; with no store yet it says so.
        until("the first store pull") { ShadowToast.getTextOfLatestToast() == "مفيش متجر مرتبط بالحساب ده، فمفيش أصناف تتنزّل منه" }
        // The key must be under storefronts/<uid> before the hub opens, because the link form is
        // expected to show it (waitFor(key) below).
        val uid = activity.cfg.localId
        cloud.write("storefronts/$uid/publicStoreKey", key)       // what the site writes when it makes the store
        click("المتجر الإلكتروني")
        click("ربط المتجر بالحساب")
        waitFor(key)                                               // the link form, filled with the account's key
        click("اربط")
        // With live = false this returns right after the tap, so a test whose claim is refused
        // does not spend the 30 s wait on a phase that never turns LIVE.
        if (live) until("the live link") { activity.db.claimState().phase == ClaimPhase.LIVE && "جرّب الربط تاني" !in seen() }
        // Callers destructure this pair; most keep only the uid.
        return uid to l
    }

    /**
     * Stock 5 for P1 and 7 for P2 become the published qty values the tests assert, so changing
     * them here breaks those checks.
     */
    private fun AppRun.twoProducts() = activity.engine.run {
        saveProduct("P1", "شاي", 20.0, 30.0, "مشروبات"); receiveStock("P1", 5)
        saveProduct("P2", "قهوة", 40.0, 45.0, "مشروبات"); receiveStock("P2", 7)
    }

    /**
     * Searches depth-first for the first CheckBox, either the row found by its text or one nested
     * inside it, and clicks it. The !! fails the test at once if there is no such row or no box in
     * it.
     */
    private fun AppRun.tick(name: String) {
        fun box(v: View): CheckBox? = v as? CheckBox
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { box(g.getChildAt(it)) } }
        box(clickable(name)!!)!!.performClick()
    }

    /** Picks both products with a site price on the pick screen and publishes them; ends back on the hub. */
    private fun AppRun.publishTwo() {
        click("نشر الأصناف"); click("اختيار الأصناف")
        for ((name, price) in listOf("شاي" to "35", "قهوة" to "50")) {
            // Ticking marks the row for publishing. The site price is then typed into the first
            // field of the row's dialog, giving 35 for P1 and 50 for P2.
            tick(name)
            click(name); click("سعر الموقع")
            fields(dialog()!!.window!!.decorView)[0].setText(price)
            click("حفظ")
        }
        click("انشر المتختار")
        // The confirmation must count both items before the two back taps return to the hub.
        waitFor("اتنشر 2 صنف"); click("تمام")
        click("رجوع"); click("رجوع")
    }

    /**
     * The cast fails if the node is missing, so tests that expect an item to be gone read the raw
     * path with cloud.read instead.
     */
    private fun AppRun.product(code: String) = cloud.read("$products/${StorefrontKey.of(code)}") as JSONObject

    @Test fun linkTheStoreTheSiteMadeToThisAccount() = AppRun().use { run ->
        val (uid) = run.linkedStore()
        // The link holds both ways: the owner key maps key to uid, and the account's node still
        // holds the key.
        assertEquals(uid, run.cloud.read("storefrontOwnerKeys/$key"))
        assertEquals(key, run.cloud.read("storefronts/$uid/publicStoreKey"))
        run.shows("رقم المتجر: $key")
    }

    /** The cloud refuses the claim: the hub says the store waits for activation; closing stays on the phone and
     *  the orders stay hidden until the claim is live. */
    @Test fun aRefusedLinkWaitsAndKeepsClosingAndOrdersLocal() = AppRun().use { run ->
        run.cloud.refuse("storefrontOwnerKeys")
        // The claim is refused, so linkedStore must not wait for LIVE.
        run.linkedStore(live = false)
        run.waitFor(StoreClaim.awaitingText(key))
        assertEquals(ClaimPhase.AWAITING, run.activity.db.claimState().phase)
        run.click("فتح وإيقاف المتجر")
        run.fields(run.dialog()!!.window!!.decorView)[0].setText("جرد")
        run.click("إيقاف")
        // Closing before the claim is live gives the CLOSE_NOT_LIVE toast, and StoreState still
        // reports the store as closed, yet nothing is written under storefrontPublic/<key>.
        assertEquals(StoreState.CLOSE_NOT_LIVE, ShadowToast.getTextOfLatestToast())
        assertTrue(StoreState.isClosed(run.activity.db))
        assertNull(run.cloud.read("storefrontPublic/$key"))
        // An order is present in the cloud, but the orders screen shows the not-yet-activated
        // message instead of listing it.
        run.cloud.write("storefrontOrders/$key/o1", JSONObject().put("customerName", "منى").put("status", "New"))
        run.click("طلبات الموقع")
        run.shows("المتجر لسه ما اتفعّلش، مفيش طلبات تظهر دلوقتي.")
    }

    @Test fun publishTwoProductsAtTheirSitePriceThenADescriptionAndASoldOutMark() = AppRun().use { run ->
        run.linkedStore(); run.twoProducts()
        run.publishTwo()
        val tea = run.product("P1"); val coffee = run.product("P2")
        // The price is the site price, 35, not either number given to saveProduct, and qty is the
        // received stock, 5.
        assertEquals(listOf("شاي", 35.0, 5, "مشروبات"), listOf(tea["name"], tea.getDouble("price"), tea["qty"], tea["categoryName"]))
        assertEquals(listOf("قهوة", 50.0, 7), listOf(coffee["name"], coffee.getDouble("price"), coffee["qty"]))
        // The item's category is published too, under the categoryKey the item carries.
        assertNotNull(run.cloud.read("storefrontPublic/$key/categories/${tea["categoryKey"]}"))

        // The tea's description and its out-of-stock mark, set on its pick row, go out with the next publish.
        run.click("نشر الأصناف"); run.click("اختيار الأصناف")
        run.click("شاي"); run.click("الوصف")
        run.fields(run.dialog()!!.window!!.decorView)[0].setText("شاي أسود ناعم")
        run.click("حفظ")
        run.click("شاي"); run.click("نفد من المخزن")
        run.click("انشر المتختار")
        run.waitFor("اتنشر 2 صنف")
        // The sold-out mark publishes qty 0 for the tea even though it has 5 in stock, while the
        // coffee keeps its 7.
        assertEquals(listOf("شاي أسود ناعم", 0), run.product("P1").let { listOf(it["description"], it["qty"]) })
        assertEquals(7, run.product("P2")["qty"])
    }

    @Test fun putAnOfferOnALiveItemMarkItSoldOutAndRemoveAnother() = AppRun().use { run ->
        run.linkedStore(); run.twoProducts(); run.publishTwo()
        run.waitFor("شاي")
        run.click("شاي"); run.click("عرض (سعر مخفّض)")
        run.fields(run.dialog()!!.window!!.decorView)[0].setText("30")
        run.click("حط العرض")
        // optDouble returns NaN when the field is absent, which never equals 30.0, so polling
        // continues until the offer lands.
        run.until("the offer") { run.product("P1").optDouble("discountPrice") == 30.0 }
        run.waitFor("العرض 30")
        run.click("شاي"); run.click("نفد من المخزن")
        // The default of -1 keeps a missing qty from passing as sold out.
        run.until("sold out") { run.product("P1").optInt("qty", -1) == 0 }
        // Sold out sets qty to 0 but leaves the item visible.
        assertTrue(run.product("P1").getBoolean("visible"))
        assertEquals(7, run.product("P2").getInt("qty"))
        run.waitFor("قهوة"); run.click("قهوة"); run.click("شيل من الموقع")
        // Removal deletes the coffee's node outright, which product() could not read.
        run.until("the removal") { run.cloud.read("$products/${StorefrontKey.of("P2")}") == null }
        assertTrue(run.product("P1").getBoolean("visible"))
    }

    /** Republishing at a site price under the offer, or with the offer cleared, takes the old offer off the item. */
    @Test fun republishingUnderTheOfferOrWithoutItDropsTheOffer() = AppRun().use { run ->
        run.linkedStore(); run.twoProducts(); run.publishTwo()
        // Taps the row, opens the named option, types the value into the dialog's first field and
        // saves.
        fun set(name: String, what: String, v: String) {
            run.click(name); run.click(what); run.fields(run.dialog()!!.window!!.decorView)[0].setText(v); run.click("حفظ")
        }
        run.click("نشر الأصناف"); run.click("اختيار الأصناف")
        set("شاي", "سعر العرض", "30"); set("قهوة", "سعر العرض", "45")
        run.click("انشر المتختار"); run.waitFor("اتنشر 2 صنف"); run.click("تمام")
        assertEquals(listOf(30.0, 45.0), listOf(run.product("P1").getDouble("discountPrice"), run.product("P2").getDouble("discountPrice")))
        set("شاي", "سعر الموقع", "25"); set("قهوة", "سعر العرض", "")
        run.click("انشر المتختار"); run.waitFor("اتنشر 2 صنف")
        assertEquals(25.0, run.product("P1").getDouble("price"), 0.0)
        assertFalse(run.product("P1").has("discountPrice"))
        assertFalse(run.product("P2").has("discountPrice"))
    }

    /**
     * Native graphics mode lets the Bitmap below be drawn and compressed into real PNG bytes.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun addAPhotoAndPublishIt() = AppRun().use { run ->
        run.linkedStore(); run.twoProducts()
        run.click("نشر الأصناف"); run.click("اختيار الأصناف")
        run.click("شاي"); run.click("الصور")
        run.click("إضافة صورة"); run.click("من المعرض")
        // A 60×40 red PNG in the cache dir, answered to the app's gallery pick as a file Uri.
        val photo = File(run.ctx.cacheDir, "tea.png").apply {
            outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Answers the app's pending request for a result with RESULT_OK and the photo's Uri.
        shadowOf(run.activity as Activity).receiveResult(run.askedForResult(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        run.waitFor("صور إضافية (1)")
        run.click("انشر الصور على الموقع")
        run.waitFor("اتنشر 1 صنف")
        val images = run.product("P1").get("images") as JSONArray
        assertEquals(1, images.length())
        // The source is a PNG, yet the stored image is a JPEG data URI.
        assertTrue(images.getString(0).startsWith("data:image/jpeg;base64,"))
        // Publishing from the photo screen sends only the tea, so the coffee has no node.
        assertNull(run.cloud.read("$products/${StorefrontKey.of("P2")}"))
    }

    @Test fun closeTheStoreThenReopenIt() = AppRun().use { run ->
        run.linkedStore()
        val settings = "storefrontPublic/$key/settings"
        run.click("فتح وإيقاف المتجر")
        run.fields(run.dialog()!!.window!!.decorView)[0].setText("إجازة العيد")
        run.click("إيقاف")
        run.until("the store closed") { ShadowToast.getTextOfLatestToast() == "المتجر اتقفل مؤقتًا" }
        // Closing writes closed = true, the typed reason and a closing time under settings.
        assertEquals(true, run.cloud.read("$settings/closed"))
        assertEquals("إجازة العيد", run.cloud.read("$settings/closedReason"))
        assertNotNull(run.cloud.read("$settings/closedAtUtc"))
        run.waitFor("متوقف مؤقتًا · إجازة العيد")
        run.click("فتح وإيقاف المتجر"); run.click("افتح المتجر")
        run.until("the store reopened") { ShadowToast.getTextOfLatestToast() == "المتجر اتفتح تاني" }
        // Reopening sets closed back to false and removes the reason and the time entirely.
        assertEquals(false, run.cloud.read("$settings/closed"))
        assertNull(run.cloud.read("$settings/closedReason"))
        assertNull(run.cloud.read("$settings/closedAtUtc"))
    }

    /** An order the site wrote shows on the orders screen; an order push raises a notification whose tap opens it. */
    @Test fun anOrderFromTheSiteShowsAndItsPushOpensIt() = AppRun().use { run ->
        val (_, l) = run.linkedStore()
        // Writes a full order node holding one tea line with qty pieces, in the shape the orders
        // screen reads.
        fun order(id: String, who: String, qty: Int, at: String) = run.cloud.write("storefrontOrders/$key/$id", JSONObject()
            .put("customerName", who).put("phone", "01001234567").put("address", "شارع النيل").put("notes", "")
            .put("items", JSONArray().put(JSONObject().put("name", "شاي").put("qty", qty)))
            .put("status", "New").put("createdAtUtc", at))
        order("o1", "منى", 3, "2025-05-01T10:15:00Z")
        run.click("طلبات الموقع")
        // Rows are listed by customer name and line quantity.
        run.waitFor("● منى · 3 قطعة")
        run.click("● منى · 3 قطعة")
        run.waitFor("العنوان: شارع النيل")
        run.click("تمام")

        order("o2", "سعاد", 1, "2025-05-01T11:00:00Z")
        Robolectric.setupService(PushService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "order"); putString("orderId", "o2"); putString("customerName", "سعاد") }))
        // single() also checks that the push posted exactly one notification.
        val n = shadowOf(run.ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("سعاد", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Relaunches the app with the intent saved in the notification's tap.
        run.restart(shadowOf(n.contentIntent).savedIntent)
        run.waitFor("بانتظار اعتماد الإدارة")                       // the licence check at start, as ever
        run.activity.licence = l; run.activity.showUserLogin(l)     // the check hands its licence on
        run.waitFor("● سعاد · 1 قطعة")
        // After the relaunch both orders are listed.
        run.shows("طلبات الموقع", "● منى · 3 قطعة")
    }

    @Test fun deleteTheStore() = AppRun().use { run ->
        val (uid) = run.linkedStore()
        run.cloud.write("storefrontPublic/$key/settings/storeName", "محل النور")   // as the site keeps them
        run.cloud.write("storefrontDirectory/$key/name", "محل النور")
        run.click("حذف المتجر"); run.click("احذف المتجر")
        run.waitFor("المتجر اتشال من الموقع ومن الموقع")
        // Deleting leaves a marker on the account recording the old key, with publicStoreKey
        // removed.
        val marker = run.cloud.read("storefronts/$uid") as JSONObject
        assertTrue(marker.getBoolean("storefrontDeleted"))
        assertEquals(key, marker.getString("storefrontDeletedPreviousKey"))
        assertFalse(marker.has("publicStoreKey"))
        // The path is passed as the message, so a failure names which node survived.
        for (p in listOf("storefrontPublic/$key", "storefrontDirectory/$key", "storefrontOwnerKeys/$key")) assertNull(p, run.cloud.read(p))
        run.click("تمام")
        // Afterwards the hub reports that no store is linked.
        run.shows(StorePull.NO_STORE)
    }
}
