package com.sydevia.cashier

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch

// ═════════════════ صلاحيات الموظفين ═════════════════

/** Staff list: add an employee; each non-owner user opens its permissions (the owner sees everything). */
fun MainActivity.showPermissions(l: Licence): Unit = shell("صلاحيات الموظفين", "اختار موظف وحدد اللي يظهر له", l, back = { showHome(l) }) { col ->
    col.addView(btnPrimary("إضافة موظف") { staffForm(l) },
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    val staff = users.list().filter { it.role != Role.OWNER }
    if (staff.isEmpty()) {
        col.addView(card(tv("مفيش موظفين لسه", 15f, LABEL, true)), LinearLayout.LayoutParams(-1, -2))
        return@shell
    }
    staff.forEach { u ->
        val open = UserPermissionsAction(this, l, u)
        col.addView(entry(R.drawable.ic_people, u.username,
            u.role.ar + if (u.hidden.isEmpty()) "" else " · ${u.hidden.size} مخفي") { open() },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }
}

/** New employee: name, password and role; they start with the role's default options and go to the PC. */
private fun MainActivity.staffForm(l: Licence) {
    val roles = listOf(Role.CASHIER, Role.MANAGER)
    formDialog("موظف جديد", listOf("الاسم" to "", "كلمة المرور" to "", "الدور" to Role.CASHIER.ar), "إضافة",
        password = setOf(1), combos = mapOf(2 to ComboSpec({ roles.map { it.ar } })), onSave = { v ->
            val role = roles.firstOrNull { it.ar == v[2].trim() }
            when {
                v[0].isBlank() -> "الاسم مطلوب"
                v[1].length < 4 -> "كلمة المرور 4 أحرف على الأقل"
                role == null -> "اختار مدير أو كاشير"
                // With the name and password valid, add refuses only a name already taken.
                !users.add(v[0], v[1], role, UserStore.defaultFlags(role)) -> "الاسم ده موجود قبل كده"
                else -> { sendToPc(v[0].trim()); showPermissions(l); null }
            }
        })
}

/** One user's options (the FLAG_NAMES; Sm and Cz both hide profit, so one switch sets both), a new
 *  password, and UI keys by group; a switch off hides that element from the user. */
fun MainActivity.showUserPermissions(l: Licence, username: String) {
    val u = users.find(username) ?: run { showPermissions(l); return }
    shell("صلاحيات ${u.username}", u.role.ar, l, back = { showPermissions(l) }) { col ->
        val flags = u.flags.toMutableMap()
        col.addView(sectionHead("خيارات الحساب"))
        col.addView(card(*listOf(listOf("ShowBtnReturn") to "يعمل مرتجعات",
            listOf("ShowBtnAdminPage") to "صفحة الإدارة: المخزون والتقارير والموردين وسجل النشاط",
            listOf("Sm", "Cz") to "إخفاء الأرباح عنه").map { (names, label) ->
            row(grow(tv(label, 14.5f, LABEL)), Switch(this).apply {
                isChecked = names.any { flags[it] == 1 }; contentDescription = label
                setOnCheckedChangeListener { _, on ->
                    names.forEach { flags[it] = if (on) 1 else 0 }
                    users.saveFlags(u.username, flags)
                    sendToPc(u.username)
                }
            })
        }.toTypedArray<View>()), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        col.addView(btnSecondary("تغيير كلمة المرور") {
            formDialog("كلمة مرور جديدة لـ ${u.username}", listOf("كلمة المرور الجديدة" to ""), "حفظ", password = setOf(0), onSave = { v ->
                when {
                    v[0].length < 4 -> "كلمة المرور 4 أحرف على الأقل"
                    !users.resetPassword(u.username, v[0]) -> "تعذر التغيير"
                    else -> { sendToPc(u.username); toast("تم تغيير كلمة المرور"); null }
                }
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        val hidden = u.hidden.toMutableSet()
        val keys = Permissions.allKeys(this)
        if (keys.isEmpty()) { col.addView(card(tv("قائمة الصلاحيات مش موجودة", 14f, LABEL2))); return@shell }
        keys.groupBy { it.second }.forEach { (group, items) ->
            col.addView(sectionHead(group))
            col.addView(card(*items.map { (key, _, label) ->
                row(grow(tv(label, 14.5f, LABEL)), Switch(this).apply {
                    isChecked = key !in hidden; contentDescription = label
                    setOnCheckedChangeListener { _, on ->
                        if (on) hidden.remove(key) else hidden.add(key)
                        // Saved at once, then sent as a user.upsert so the other devices get it.
                        users.saveHidden(u.username, hidden)
                        sendToPc(u.username)
                    }
                })
            }.toTypedArray<View>()), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
    }
}

/** Sends the user's stored record to the PC as a user.upsert. */
private fun MainActivity.sendToPc(username: String) { users.exportUpsert(username)?.let { engine.emitUserUpsert(it) } }
