// Stand-in for Google sign-in (play-services-auth cannot be had here): the options the app builds, as it calls them.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(
    /** The web client id an id token is asked for (its aud), or null when none is asked. */
    val serverClientId: String?,
    val emailRequested: Boolean,
    val profileRequested: Boolean,
    val scopes: List<Scope>,
) {
    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false, true, emptyList())
    }

    class Builder(from: GoogleSignInOptions) {
        private var clientId = from.serverClientId
        private var email = from.emailRequested
        private var profile = from.profileRequested
        private val scopes = ArrayList(from.scopes)

        fun requestIdToken(serverClientId: String): Builder = apply { clientId = serverClientId }
        fun requestEmail(): Builder = apply { email = true }
        fun requestProfile(): Builder = apply { profile = true }
        fun requestScopes(scope: Scope, vararg more: Scope): Builder = apply { scopes += scope; scopes += more }
        fun build() = GoogleSignInOptions(clientId, email, profile, scopes.toList())
    }
}
