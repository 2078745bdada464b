package com.sydevia.assistant

/** صيغة العدد بالعربي: مفرد، مثنى، جمع (3..10)، وما فوق ذلك. */
fun arCount(n: Int, one: String, dual: String, few: String, many: String = few): String =
    when {
        // One and two drop the number; zero and negatives get the many form.
        n == 1 -> one
        n == 2 -> dual
        n in 3..10 -> "$n $few"
        else -> "$n $many"
    }

/** عدد الأصناف الرايقة بالصيغة العربية المناسبة. */
fun arIdle(n: Int): String =
    when {
        n == 1 -> "صنف واحد"
        n == 2 -> "صنفين"
        n in 3..10 -> "$n أصناف"
        else -> "$n صنف"
    }
