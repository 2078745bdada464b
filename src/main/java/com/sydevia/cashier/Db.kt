/*
 * Manages one SQLite database per branch, naming the file from the branch id and building or
 * upgrading its schema, with a small key-value store in the Meta table. A new file gets the full
 * version-15 schema in onCreate, and an older file is brought forward by onUpgrade through a chain
 * of version-guarded steps. Both paths share createActivity and addColumn so that repeated DDL is
 * tolerated. The two backfill helpers give a random sync id to every customer or supplier row that
 * lacks one. meta, setMeta and metaCount read and write Meta through the helper's lazily opened
 * readable and writable handles.
 */
package com.sydevia.cashier

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/** Branch-scoped SQLite: one database per branch. */
class Db(ctx: Context, val branchId: String) :
    SQLiteOpenHelper(ctx, Branches.dbName(branchId), null, 15) {

    /**
     * SQLiteOpenHelper calls this on every open, before onCreate or onUpgrade, so these connection
     * settings apply to both new and upgraded files. Foreign-key enforcement is switched off for
     * the connection.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        // no strict FK constraint
        db.setForeignKeyConstraintsEnabled(false)
        // Write-ahead logging lets readers on the readable handle keep working while a write is in
        // progress.
        db.enableWriteAheadLogging()
    }

    /**
     * Runs only when the file does not exist yet, and onUpgrade is not called afterwards. Because
     * of that, this schema must already contain every column and table that the upgrade steps add,
     * up to version 15.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The statements run in list order, so each index comes after the table it covers. The
        // statements without IF NOT EXISTS would throw if run a second time, but this method only
        // runs on an empty file.
        listOf(
            "CREATE TABLE Products (Code TEXT PRIMARY KEY, Name TEXT, WholesalePrice REAL DEFAULT 0, SalePrice REAL DEFAULT 0, MaxDiscount REAL, Quantity REAL DEFAULT 0, AlertQuantity INTEGER, ExpirationDate TEXT, ExpirationAlertDays INTEGER, Supplier TEXT, Phone TEXT, Debt REAL DEFAULT 0, ProductType TEXT, ShowInCategory INTEGER DEFAULT 0, ShowAsButton INTEGER DEFAULT 0, ImagePath TEXT, UpdatedAt TEXT, ImageData BLOB)",
            "CREATE TABLE ProductCategories (CategoryName TEXT PRIMARY KEY, UpdatedAt TEXT, ImageData BLOB)",
            "CREATE TABLE ProductTombstones (Code TEXT PRIMARY KEY, DeletedAt TEXT)",
            "CREATE TABLE Sales (Id INTEGER PRIMARY KEY AUTOINCREMENT, SaleId TEXT, SyncId TEXT UNIQUE, ExternalInvoiceNumber TEXT, CustomerName TEXT, CustomerPhone TEXT, CustomerAddress TEXT, CustomerId TEXT, AccountValue REAL DEFAULT 0, PaidValue REAL DEFAULT 0, PaymentMethod TEXT, RemainingValue REAL DEFAULT 0, ChangeValue REAL DEFAULT 0, CreditGivenValue REAL DEFAULT 0, CreditUsedValue REAL DEFAULT 0, DebtPaymentAmount REAL DEFAULT 0, Timestamp TEXT, OperationType TEXT DEFAULT 'Sale', Discount REAL DEFAULT 0, InvoiceNote TEXT DEFAULT '', CashierName TEXT)",
            "CREATE TABLE SaleItems (Id INTEGER PRIMARY KEY AUTOINCREMENT, SaleId TEXT, Code TEXT, Name TEXT, Quantity REAL DEFAULT 0, UnitPrice REAL DEFAULT 0, WholesalePrice REAL DEFAULT 0, Discount REAL DEFAULT 0, Unit TEXT, UnitFactor REAL DEFAULT 1)",
            "CREATE TABLE Returns (Id INTEGER PRIMARY KEY AUTOINCREMENT, SyncId TEXT UNIQUE, ReturnDate TEXT, ReturnTime TEXT, SaleId TEXT, ProductCode TEXT, ProductName TEXT, UnitPrice REAL, Quantity REAL, TotalPrice REAL, Discount REAL DEFAULT 0)",
            "CREATE TABLE Customers (CustomerId TEXT PRIMARY KEY, Name TEXT, Phone TEXT, Address TEXT, Balance REAL DEFAULT 0, UpdatedAt TEXT, SyncId TEXT)",
            "CREATE TABLE DeferredInvoices (InvoiceNumber TEXT PRIMARY KEY, CustomerName TEXT, CreatedAt TEXT, ItemsJson TEXT, SyncId TEXT)",
            "CREATE TABLE DriveSyncQueue (Seq INTEGER PRIMARY KEY AUTOINCREMENT, EventId TEXT UNIQUE, Json TEXT NOT NULL, Pushed INTEGER DEFAULT 0, CreatedAt TEXT)",
            "CREATE TABLE DriveSyncApplied (EventId TEXT PRIMARY KEY, AppliedAt TEXT)",
            "CREATE TABLE Meta (K TEXT PRIMARY KEY, V TEXT)",
            "CREATE TABLE Expenses (Id INTEGER PRIMARY KEY AUTOINCREMENT, SyncId TEXT UNIQUE, Amount REAL DEFAULT 0, Reason TEXT, Ts TEXT)",
            "CREATE TABLE EmployeeSalaries (Username TEXT PRIMARY KEY COLLATE NOCASE, BasicSalary REAL DEFAULT 0, Deductions REAL DEFAULT 0, Notes TEXT, PaymentDate TEXT, IsApproved INTEGER DEFAULT 0, ApprovedAt TEXT, IsPaid INTEGER DEFAULT 0, PaidAt TEXT, UpdatedAt TEXT)",
            "CREATE TABLE Suppliers (SupplierId TEXT PRIMARY KEY, Name TEXT, Phone TEXT, Company TEXT, Balance REAL DEFAULT 0, UpdatedAt TEXT, SyncId TEXT)",
            "CREATE TABLE Removals (SyncId TEXT PRIMARY KEY, ProductCode TEXT, ProductName TEXT, Quantity REAL DEFAULT 0, UnitPrice REAL DEFAULT 0, Reason TEXT, Ts TEXT)",
            "CREATE TABLE CustomerProductDiscounts (CustomerSyncId TEXT, ProductCode TEXT, Name TEXT, PerUnit REAL DEFAULT 0, UpdatedAt TEXT, PRIMARY KEY(CustomerSyncId, ProductCode))",
            "CREATE TABLE TreasuryTransactions (SyncId TEXT PRIMARY KEY, TransactionDate TEXT, TransactionTime TEXT, AccountType TEXT, EntryType TEXT, ReferenceId TEXT, SaleSyncId TEXT, PartyName TEXT, ExpenseName TEXT, ExpenseType TEXT, Notes TEXT, Amount REAL DEFAULT 0, SignedAmount REAL DEFAULT 0, ExternalKey TEXT, CashierName TEXT, IsAutomatic INTEGER DEFAULT 0, CreatedAt TEXT)",
            "CREATE INDEX idx_saleitems_sale ON SaleItems(SaleId)",
            "CREATE INDEX idx_sales_ts ON Sales(Timestamp)",
            "CREATE INDEX IF NOT EXISTS idx_products_type ON Products(ProductType)",
            "CREATE INDEX IF NOT EXISTS idx_products_name ON Products(Name)",
            "CREATE INDEX IF NOT EXISTS idx_customers_sync ON Customers(SyncId)"
        ).forEach { db.execSQL(it) }
        // Sharing this helper keeps the ActivityLog definition the same for a fresh install and
        // for an upgrade from below version 2.
        createActivity(db)
    }

    /**
     * IF NOT EXISTS on both the table and the index lets this run safely on a file that already
     * has them.
     */
    private fun createActivity(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ActivityLog (EventKey TEXT PRIMARY KEY, TsUtc TEXT, LocalDate TEXT, LocalTime TEXT, Actor TEXT, DeviceCode TEXT, Action TEXT, ProductCode TEXT, ProductName TEXT, Qty REAL DEFAULT 0, Amount REAL DEFAULT 0, InvoiceNumber TEXT, Details TEXT)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_activity_date ON ActivityLog(LocalDate)")
    }

    /**
     * The ids are collected into a list first and updated afterwards, so the query cursor is
     * closed before any writes happen. Rows whose CustomerId is null are skipped. Each new SyncId
     * is a random UUID with its hyphens removed, which gives 32 hex characters.
     */
    private fun backfillCustomerSyncIds(db: SQLiteDatabase) {
        val missing = mutableListOf<String>()
        db.rawQuery("SELECT CustomerId FROM Customers WHERE SyncId IS NULL OR SyncId=''", null)
            .use { c -> while (c.moveToNext()) c.getString(0)?.let { missing.add(it) } }
        for (id in missing) {
            db.execSQL(
                "UPDATE Customers SET SyncId=? WHERE CustomerId=?",
                arrayOf(UUID.randomUUID().toString().replace("-", ""), id)
            )
        }
    }

    /**
     * Works the same way as backfillCustomerSyncIds, but on Suppliers keyed by SupplierId. It
     * relies on Suppliers already having a SyncId column.
     */
    private fun backfillSupplierSyncIds(db: SQLiteDatabase) {
        val missing = mutableListOf<String>()
        db.rawQuery("SELECT SupplierId FROM Suppliers WHERE SyncId IS NULL OR SyncId=''", null)
            .use { c -> while (c.moveToNext()) c.getString(0)?.let { missing.add(it) } }
        for (id in missing) {
            db.execSQL(
                "UPDATE Suppliers SET SyncId=? WHERE SupplierId=?",
                arrayOf(UUID.randomUUID().toString().replace("-", ""), id)
            )
        }
    }

    /**
     * Each step is guarded by "oldVersion < N", so a file is brought forward through every step
     * above its own version. For example, oldVersion 12 runs the 13, 14 and 15 blocks. The blocks
     * run in the order written, not in numeric order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createActivity(db)
        if (oldVersion < 3) db.execSQL("ALTER TABLE Products ADD COLUMN ImageData BLOB")
        if (oldVersion < 4) db.execSQL("CREATE TABLE IF NOT EXISTS Expenses (Id INTEGER PRIMARY KEY AUTOINCREMENT, SyncId TEXT UNIQUE, Amount REAL DEFAULT 0, Reason TEXT, Ts TEXT)")
        if (oldVersion < 5) db.execSQL("CREATE TABLE IF NOT EXISTS Suppliers (SupplierId TEXT PRIMARY KEY, Name TEXT, Phone TEXT, Company TEXT, Balance REAL DEFAULT 0, UpdatedAt TEXT)")
        if (oldVersion < 6) db.execSQL("ALTER TABLE ProductCategories ADD COLUMN ImageData BLOB")
        // The condition holds for any oldVersion below 8.
        if (oldVersion < 7 || oldVersion < 8) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Removals (SyncId TEXT PRIMARY KEY, ProductCode TEXT, ProductName TEXT, Quantity INTEGER DEFAULT 0, UnitPrice REAL DEFAULT 0, Reason TEXT, Ts TEXT)")
            db.execSQL("CREATE TABLE IF NOT EXISTS CustomerProductDiscounts (CustomerSyncId TEXT, ProductCode TEXT, Name TEXT, PerUnit REAL DEFAULT 0, UpdatedAt TEXT, PRIMARY KEY(CustomerSyncId, ProductCode))")
        }
        if (oldVersion < 9) {
            db.execSQL("CREATE TABLE IF NOT EXISTS EmployeeSalaries (Username TEXT PRIMARY KEY COLLATE NOCASE, BasicSalary REAL DEFAULT 0, Deductions REAL DEFAULT 0, Notes TEXT, PaymentDate TEXT, IsApproved INTEGER DEFAULT 0, ApprovedAt TEXT, IsPaid INTEGER DEFAULT 0, PaidAt TEXT, UpdatedAt TEXT)")
        }
        if (oldVersion < 8) {
            db.execSQL("CREATE TABLE IF NOT EXISTS TreasuryTransactions (SyncId TEXT PRIMARY KEY, TransactionDate TEXT, TransactionTime TEXT, AccountType TEXT, EntryType TEXT, ReferenceId TEXT, SaleSyncId TEXT, PartyName TEXT, ExpenseName TEXT, ExpenseType TEXT, Notes TEXT, Amount REAL DEFAULT 0, SignedAmount REAL DEFAULT 0, ExternalKey TEXT, CashierName TEXT, IsAutomatic INTEGER DEFAULT 0, CreatedAt TEXT)")
            // The ALTER fails if DeferredInvoices already has a SyncId column, and the empty catch
            // lets the upgrade carry on in that case.
            try { db.execSQL("ALTER TABLE DeferredInvoices ADD COLUMN SyncId TEXT") } catch (_: Exception) {}
        }
        if (oldVersion < 10) {
            // The column must exist before the index on it can be created.
            db.execSQL("ALTER TABLE Customers ADD COLUMN SyncId TEXT")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_customers_sync ON Customers(SyncId)")
        }
        // From this step on, columns are added through addColumn, which tolerates a missing table
        // and an existing column.
        if (oldVersion < 11) addColumn(db, "Sales", "ChangeValue", "REAL DEFAULT 0")
        if (oldVersion < 12) {
            addColumn(db, "Sales", "CreditGivenValue", "REAL DEFAULT 0")
            addColumn(db, "Sales", "CreditUsedValue", "REAL DEFAULT 0")
        }
        if (oldVersion < 13) {
            addColumn(db, "SaleItems", "Unit", "TEXT")
            addColumn(db, "SaleItems", "UnitFactor", "REAL DEFAULT 1")
        }
        // Gives ids to customer rows that still have a null or empty SyncId, such as rows that
        // existed before the version-10 column was added.
        if (oldVersion < 14) backfillCustomerSyncIds(db)
        if (oldVersion < 15) {
            // The column is added before the backfill runs, because the backfill query filters on
            // SyncId.
            addColumn(db, "Suppliers", "SyncId", "TEXT")
            backfillSupplierSyncIds(db)
        }
    }

    /**
     * If the table is not found in sqlite_master, the method returns without doing anything. Any
     * error from ALTER, such as the column already existing, is caught and ignored. The table,
     * column and type are spliced directly into the SQL text, so the callers pass fixed literals.
     */
    private fun addColumn(db: SQLiteDatabase, table: String, column: String, type: String) {
        val exists = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table)
        ).use { it.moveToFirst() }
        // Skipping a missing table avoids an ALTER on a table that a given file never had.
        if (!exists) return
        try { db.execSQL("ALTER TABLE $table ADD COLUMN $column $type") } catch (_: Exception) {}
    }

    /**
     * Returns the stored value, or null when the key has no row.
     */
    fun meta(k: String): String? = readableDatabase.rawQuery(
        "SELECT V FROM Meta WHERE K=?", arrayOf(k)).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * CONFLICT_REPLACE means writing to an existing key replaces its row, so this acts as an
     * upsert on the K primary key.
     */
    fun setMeta(k: String, v: String) {
        val cv = ContentValues().apply { put("K", k); put("V", v) }
        writableDatabase.insertWithOnConflict("Meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Counts Meta rows whose key starts with [prefix] and whose value equals [value]. */
    fun metaCount(prefix: String, value: String): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM Meta WHERE K LIKE ? AND V=?", arrayOf(prefix.replace("%","")+"%", value)
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
}
