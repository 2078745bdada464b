package com.sydevia.cashier

import java.io.File

/**
 * فرع على الجهاز.
 */
data class Branch(
    /** رقم التعريف المحلي، مش التعريف عند الموقع. */
    val branchId: String,
    val name: String,
    val address: String,
    /** التعريف عند الموقع. */
    val serverBranchId: String,
    /** آخر تعديل على الفرع. */
    val updatedAt: String,
    val updatedBy: String,
    val folder: File,
) {
    /** الاسم اللي يتعرض، ولو الفرع لسه ما اتسملش اسم بيظهر اسم الفولدر. */
    val label: String get() = name.trim().ifBlank { folder.name }
}
