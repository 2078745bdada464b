// Stand-in for the device's side of Google sign-in (Play services' account picker and its account store).
// The host of a run answers the app's sign-in intent with an account, as a person would pick one on a device:
//   val asked = shadowOf(activity).nextStartedActivityForResult.intent
//   shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, AccountPicker.answer(activity, asked, "a@b.com", "Name"))
// The id token it issues is shaped like Google's (iss, aud = the requested web client, sub, email, name, auth_time,
// iat, exp) but is not signed; the cloud stand-in (stubs/servers Cloud) takes any such token.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.util.Base64
import java.security.MessageDigest
import org.json.JSONObject

object AccountPicker {
    const val ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_CLIENT_ID = "clientId"
    const val EXTRA_WANT_EMAIL = "wantEmail"
    const val EXTRA_WANT_PROFILE = "wantProfile"
    private const val STORE = "google-signin-standin"

    /** The picker's answer to [signInIntent]: the account [email] (named [name]), kept as this device's signed-in account. */
    @JvmStatic
    fun answer(ctx: Context, signInIntent: Intent, email: String, name: String = ""): Intent {
        val now = System.currentTimeMillis()
        ctx.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
            .putString("email", email).putString("name", name).putLong("authTime", now / 1000).commit()
        return toIntent(account(signInIntent, email, name, now / 1000))
    }

    internal fun stored(ctx: Context, signInIntent: Intent): GoogleSignInAccount? {
        val p = ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val email = p.getString("email", "").orEmpty().ifBlank { return null }
        return account(signInIntent, email, p.getString("name", "").orEmpty(), p.getLong("authTime", 0))
    }

    internal fun forget(ctx: Context) { ctx.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().clear().commit() }

    internal fun accountOf(data: Intent?): GoogleSignInAccount? {
        val id = data?.getStringExtra("id") ?: return null
        return GoogleSignInAccount(id, data.getStringExtra("email"), data.getStringExtra("displayName"), data.getStringExtra("idToken"))
    }

    private fun toIntent(a: GoogleSignInAccount) = Intent().putExtra("id", a.id).putExtra("email", a.email)
        .putExtra("displayName", a.displayName).putExtra("idToken", a.idToken)

    private fun account(asked: Intent, email: String, name: String, authTime: Long): GoogleSignInAccount {
        val sub = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
            .take(10).joinToString("") { (it.toInt() and 0xff).toString() }.take(21)
        val clientId = asked.getStringExtra(EXTRA_CLIENT_ID)
        val now = System.currentTimeMillis() / 1000
        val token = clientId?.let {
            val claims = JSONObject().put("iss", "https://accounts.google.com").put("azp", it).put("aud", it)
                .put("sub", sub).put("email", email).put("email_verified", true).put("name", name)
                .put("auth_time", authTime).put("iat", now).put("exp", now + 3600)
            b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(claims.toString()) + ".stand-in"
        }
        return GoogleSignInAccount(sub,
            email.takeIf { asked.getBooleanExtra(EXTRA_WANT_EMAIL, false) },
            name.takeIf { asked.getBooleanExtra(EXTRA_WANT_PROFILE, false) && it.isNotBlank() },
            token)
    }

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
