package com.sydevia.cashier

/** Inserts or replaces a product category, with its image when one is given. */
internal class SaveCategoryAction(
    private val image: ByteArray?,
    private val engine: Engine,
    private val name: String,
    private val updatedAt: String
) : () -> Unit {
    override operator fun invoke() {

                // The no-image branch leaves out ImageData because arrayOf<Any> cannot carry a
                // null.
                if (image != null) engine.d().execSQL("INSERT OR REPLACE INTO ProductCategories(CategoryName,UpdatedAt,ImageData) VALUES(?,?,?)", arrayOf<Any>(name, updatedAt, image))
                else engine.d().execSQL("INSERT OR REPLACE INTO ProductCategories(CategoryName,UpdatedAt) VALUES(?,?)", arrayOf<Any>(name, updatedAt))

    }
}
