package com.sydevia.cashier

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.journeyapps.barcodescanner.ScanContract
import com.sydevia.assistant.AssistantEngine
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONObject

class MainActivity : AppCompatActivity(), CloudHost {

    private var appUser: AppUser? = null
    private var assistantEng: AssistantEngine? = null
    private var backAction: (() -> Unit)? = null
    private var backupTick: Runnable? = null
    lateinit var body: FrameLayout
    private var cartEdit: String? = null
    override lateinit var cfg: Settings
    private var cloudBackup: CloudBackup? = null
    private var cloudList: List<CloudBackup.Entry>? = null
    private var cloudListDenied = false
    private var cloudPayload: JSONObject? = null
    private var dockItems: List<DockBtn>? = null
    internal lateinit var fb: Firebase
    private var gscCached: GoogleSignInClient? = null
    private var lastLicenceCheckAt = 0L
    private var licence: Licence? = null
    private var meshView: ImageView? = null
    private var navBacking = false
    private var night = false
    private var onImagePicked: ((ByteArray) -> Unit)? = null
    private var orb: OrbView? = null
    private var pendingCameraShot = false
    private var pendingScan: ((String) -> Unit)? = null
    private var pendingScanResult: ((String) -> Unit)? = null
    private var pendingShiftOpen = false
    private var pickedImage: ByteArray? = null
    private var productCat: String? = null
    private var productFill: ((String) -> Unit)? = null
    private var productRowBuilds = 0
    private var resetTarget: AppUser? = null
    private var restoreCheck: LocalBackup.Checked? = null
    private var rootBg: FrameLayout? = null
    private var screenKey: String? = null
    private var sellBrowse = false
    private var sellCat: String? = null
    private var sellPickCust = false
    private var shownKey: String? = null
    private val formMemory = HashMap<String, FormMemo>()
    private val cloudPicked = HashSet<String>()
    private val ui = Handler(Looper.getMainLooper())

    private val users by lazy { UserStore(this) }
    /**
     * The branch is read on first access only. Later branch changes do not reopen this Db.
     */
    override val db: Db by lazy {
        // Each branch has its own DB file; "main" is used when no branch is chosen.
        val active = Branches.ensureActive(this) ?: run {
            Log.e("branches", "no branch chosen; opening main")
            "main"
        }
        Db(this, active)
    }
    /**
     * If ANDROID_ID is missing, a random UUID is used that lasts only for this activity instance.
     */
    internal val deviceId: String by lazy { android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: UUID.randomUUID().toString() }
    override val deviceCode: String by lazy { DeviceCode.of(this) }
    private val engine by lazy {
        // The current user and the clock are passed as lambdas, so Engine reads them at call time.
        Engine(db, deviceId, deviceCode, null, { appUser }, { System.currentTimeMillis() }).apply {
            // Toasts are posted to the UI thread so the engine may raise events from any thread.
            onUserEvent = { msg -> runOnUiThread { toast(msg) } }
        }
    }
    internal val localBackup by lazy { LocalBackup(this) }
    private val companionSync by lazy { CompanionSync(this) }

    private val cart = ArrayList<CartLine>()
    private var invoiceQuery = ""
    private var payMethod = "كاش"
    private var productQuery = ""
    private var sellQuery = ""
    private var returnsDate = ""
    private var sellCustName = ""
    private var sellCustPhone = ""
    private var sellCustQuery = ""
    private val scrollMem = HashMap<String, Int>()

    class NavEntry(val title: String, val key: String, val open: () -> Unit)
    private val navStack = ArrayList<NavEntry>()

    private val imageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            val raw = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // Decode at a reduced sample size first, then cap the longer side at 256 px.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This bounds-only pass fills outWidth and outHeight without decoding any pixels, so
            // large photos are never loaded at full size.
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            var sample = 1
            // Each pass halves the decode size until the longer side is at most 512 px. A 3000 px
            // side gives 3000, 1500, 750 and stops at sample 8 (375 px). An unreadable image
            // leaves the bounds at -1, so the loop never runs.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size,
                BitmapFactory.Options().apply { inSampleSize = sample })!!
            // The scale is only applied when it is below 1, so images already within 256 px keep
            // their size. A 375 px side gives about 0.68.
            val scale = 256f / maxOf(bmp.width, bmp.height)
            val out = if (scale < 1f)
                // The 1 px floor keeps very thin images valid. For example, 4000x10 scaled by
                // 0.064 would give a height of 0.
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
                    (bmp.height * scale).toInt().coerceAtLeast(1), true) else bmp
            // The image is flattened before compressing because JPEG has no alpha channel.
            val bytes = ByteArrayOutputStream().also { ImageBox.flattenOnWhite(out).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
            // pickedImage is stored before the callback runs, so the callback already sees the new
            // bytes.
            pickedImage = bytes
            onImagePicked?.invoke(bytes)
        } catch (e: Exception) { Toast.makeText(this, "تعذّر قراءة الصورة", Toast.LENGTH_LONG).show() }
    }

    private val backupZipLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        // Inspecting the archive runs off the main thread. The daemon flag keeps this thread from
        // holding the process open.
        Thread {
            val chk = localBackup.inspect(uri)
            runOnUiThread {
                restoreCheck = chk
                // The restore screen is redrawn only when a licence is loaded. Otherwise the
                // result just waits in restoreCheck.
                licence?.let { restoreScreen(it) }
            }
        }.apply { isDaemon = true }.start()
    }

    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp == null) return@registerForActivityResult
        // The camera preview arrives already decoded, so only the 256 px cap is applied.
        val s = 256f / maxOf(bmp.width, bmp.height)
        val out = if (s < 1f)
            Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt().coerceAtLeast(1),
                (bmp.height * s).toInt().coerceAtLeast(1), true) else bmp
        val ready = ImageBox.flattenOnWhite(out)
        val bytes = ByteArrayOutputStream().also { ready.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        pickedImage = bytes
        onImagePicked?.invoke(bytes)
    }

    private val googleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        try {
            val acct = GoogleSignIn.getSignedInAccountFromIntent(r.data).getResult(ApiException::class.java)
            val email = acct?.email.orEmpty()
            val idToken = acct?.idToken
            // Both the e-mail and the ID token are required, because the token is what gets
            // exchanged with the server.
            if (email.isBlank() || idToken.isNullOrBlank()) { toast("تعذر الحصول على بيانات الحساب"); return@registerForActivityResult }
            showBusy("جارٍ تسجيل الدخول...")
            Thread {
                // A null result means success. A thrown exception becomes an error text shown in
                // the busy view.
                val err = runCatching { fb.exchangeGoogle(idToken) }.getOrElse { e -> e.message ?: "تعذر الاتصال بالخادم" }
                runOnUiThread {
                    if (err != null) showBusy(err)
                    else { showBusy("جارٍ مزامنة البيانات..."); sync { runOnUiThread { invalidate() } } }
                }
            }.start()
        } catch (e: Exception) {
            // Status 10 gets its own message. Every other failure reads as a cancel, with the code
            // appended when there is one.
            val code = (e as? ApiException)?.statusCode
            toast(
                if (code == 10) "إعداد الدخول غير مكتمل (10): بصمة التطبيق غير مسجلة في Google Cloud"
                else "تم إلغاء تسجيل الدخول" + (if (code != null) " ($code)" else "")
            )
        }
    }

    private val resetLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val u = resetTarget ?: return@registerForActivityResult
        try {
            val acct = GoogleSignIn.getSignedInAccountFromIntent(r.data).getResult(ApiException::class.java)
            val email = acct?.email.orEmpty()
            if (email.isBlank()) { toast("تعذر الحصول على بيانات الحساب"); return@registerForActivityResult }
            // The e-mail comparison ignores case.
            if (!email.equals(cfg.email, true)) { toast("هذا ليس حساب المتجر المسجل على هذا الجهاز"); return@registerForActivityResult }
            // Besides the matching e-mail, the account's token must pass the reset check.
            val tok = acct.idToken.orEmpty()
            if (!resetTokenOk(tok)) {
                toast("التحقق من حساب جوجل لم يكتمل - سجّل الدخول للحساب بكلمة المرور وحاول مرة أخرى")
                return@registerForActivityResult
            }
            try {
                fb.exchangeGoogle(tok)
            } catch (e: Exception) {
                // The reset goes on even if the cloud sign-in fails.
            }
            resetPasswordDialog(u)
        } catch (e: Exception) { toast("تم إلغاء التحقق") }
    }

    private val accessTick = object : Runnable {
        override fun run() {}
    }

    private var tab = -1

    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val cb = pendingScanResult
        // The callback is cleared before it runs, so each scan is delivered once. Empty or blank
        // results are dropped.
        pendingScanResult = null
        result?.contents?.trim()?.takeIf { it.isNotEmpty() }?.let { cb?.invoke(it) }
    }

    companion object {
        // Shown when the account or this device was removed by the administration.
        const val REVOKED_NOTE =
            "تم حذف الحساب أو الجهاز من الإدارة. سجّل دخول من جديد، وكل بياناتك على التليفون زي ما هي."
    }

}
