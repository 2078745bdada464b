package com.sydevia.cashier

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch

// ═════════════════ صلاحيات الموظفين ═════════════════

/** Staff list: each non-owner user opens its permissions (the owner sees everything). */
fun MainActivity.showPermissions(l: Licence): Unit = shell("صلاحيات الموظفين", "اختار موظف وحدد اللي يظهر له", l, back = { showHome(l) }) { col ->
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

/** One user's UI keys by group; a switch off hides that element from the user. */
fun MainActivity.showUserPermissions(l: Licence, username: String) {
    val u = users.find(username) ?: run { showPermissions(l); return }
    shell("صلاحيات ${u.username}", u.role.ar, l, back = { showPermissions(l) }) { col ->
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
                        users.exportUpsert(u.username)?.let { engine.emitUserUpsert(it) }
                    }
                })
            }.toTypedArray<View>()), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
    }
}
