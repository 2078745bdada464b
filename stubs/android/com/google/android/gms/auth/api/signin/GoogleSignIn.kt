// Stand-in for Google sign-in (play-services-auth cannot be had here): the entry points the app calls.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context.applicationContext, options)

    /** The account in the picker's answer; a cancelled or empty answer fails with 12501 (SIGN_IN_CANCELLED). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
        AccountPicker.accountOf(data)?.let { Tasks.forResult(it) }
            ?: Tasks.forException(ApiException(Status(12501)))
}
