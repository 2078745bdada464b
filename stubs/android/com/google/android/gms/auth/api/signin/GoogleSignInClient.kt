// Stand-in for Google sign-in (play-services-auth cannot be had here): the client the app asks for sign-in,
// silent sign-in, sign-out and revoke. The account lives where AccountPicker (the device's side) keeps it.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val ctx: Context, private val options: GoogleSignInOptions) {
    /** The account picker's intent; the host of the run answers it (AccountPicker.answer). */
    val signInIntent: Intent
        get() = Intent(AccountPicker.ACTION).setPackage("com.google.android.gms")
            .putExtra(AccountPicker.EXTRA_CLIENT_ID, options.serverClientId)
            .putExtra(AccountPicker.EXTRA_WANT_EMAIL, options.emailRequested)
            .putExtra(AccountPicker.EXTRA_WANT_PROFILE, options.profileRequested)

    /** The account already chosen on this device, with a fresh id token; fails (4, SIGN_IN_REQUIRED) when none. */
    fun silentSignIn(): Task<GoogleSignInAccount> =
        AccountPicker.stored(ctx, signInIntent)?.let { Tasks.forResult(it) }
            ?: Tasks.forException(ApiException(Status(4)))

    fun signOut(): Task<Void> { AccountPicker.forget(ctx); return Tasks.forResult(null) }

    fun revokeAccess(): Task<Void> { AccountPicker.forget(ctx); return Tasks.forResult(null) }
}
