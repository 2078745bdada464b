/*
 * Opens the permissions screen for the captured user, passed by username alongside the licence.
 */
package com.sydevia.cashier

// فتح صلاحيات المستخدم.
internal class UserPermissionsAction(
    private val activity: MainActivity,
    private val licence: Licence,
    private val user: AppUser,
) : () -> Unit {
    override fun invoke() { activity.showUserPermissions(licence, user.username) }
}
