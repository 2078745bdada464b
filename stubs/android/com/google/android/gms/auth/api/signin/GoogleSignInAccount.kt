// Stand-in for Google sign-in (play-services-auth cannot be had here): the signed-in account the app reads.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String?,
    val displayName: String?,
    /** A Google id token for the requested web client (JWT: header.claims.signature; the signature is not real). */
    val idToken: String?,
)
