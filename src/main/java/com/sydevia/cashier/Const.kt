/*
 * Gathers fixed service endpoints, keys and a grace day count as compile-time constants any code
 * in the package can read.
 */
package com.sydevia.cashier

object Const {
    const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID"
    const val DB_URL = "https://cashier-db.example"
    const val API_KEY = "YOUR_API_KEY"
    const val AUTH_DOMAIN = "https://cashier-auth.example"
    const val GRACE_DAYS = 5

    const val PUSH_URL = "https://cashier-push.example/send"
}
