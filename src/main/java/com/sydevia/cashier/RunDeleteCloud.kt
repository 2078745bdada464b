package com.sydevia.cashier

import org.json.JSONObject

// يمرّر عمليات الحذف السحابية إلى fb.
class RunDeleteCloud(private val activity: MainActivity) : DeleteCloud {
    /**
     * Each call is forwarded unchanged to activity.fb, which is read at call time.
     */
    override fun put(path: String, o: JSONObject) { activity.fb.put(path, o) }
    override fun remove(path: String) { activity.fb.remove(path) }
}
