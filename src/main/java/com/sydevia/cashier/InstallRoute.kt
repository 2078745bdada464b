/*
 * Three install routes as plain cases, with no behaviour attached.
 */
package com.sydevia.cashier

enum class InstallRoute {
    MISSING,
    NEED_PERMISSION,
    INSTALLER,
}
