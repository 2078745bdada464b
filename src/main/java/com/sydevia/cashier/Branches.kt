package com.sydevia.cashier

import android.content.Context
import java.io.File
import java.util.Date
import org.json.JSONObject

/**
 * Local branch registry.
 *
 * A branch here is a local vessel: its own SQLite database file, its own folder
 * under `filesDir/branches` with a `backups` folder and a `branch-info.json`.
 */
object Branches {

    /** Id of the branch created for a pre-branch install (see [firstBranch]). */
    const val LEGACY = "main"

    /** `branches/` subfolder under `filesDir`. */
    private const val ROOT = "branches"

    /** Sidecar describing a branch folder. */
    const val INFO = "branch-info.json"

    /**
     * Any character outside letters, digits, '_' and '-' becomes '_', so " shop 1/a " gives
     * "shop_1_a", and a blank id gives "main". Different raw ids can map to the same folder and
     * database.
     */
    fun safeId(raw: String): String = raw.trim().replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { LEGACY }

    fun dbName(branchId: String): String = "se_${safeId(branchId)}.db"

    fun dbFile(ctx: Context, branchId: String): File = ctx.getDatabasePath(dbName(branchId))

    fun root(ctx: Context): File = File(ctx.filesDir, ROOT)

    fun folder(ctx: Context, branchId: String): File = File(root(ctx), safeId(branchId))

    fun backups(ctx: Context, branchId: String): File = File(folder(ctx, branchId), "backups")

    /**
     * A missing root gives an empty list. Sorting is case-insensitive by label, with folder name
     * breaking ties.
     */
    fun list(ctx: Context): List<Branch> =
        (root(ctx).listFiles()?.filter { it.isDirectory } ?: emptyList()).map { read(it) }
            .sortedWith(compareBy({ it.label.lowercase() }, { it.folder.name }))

    fun read(folder: File): Branch {
        // A missing or malformed info file yields a branch with empty fields instead of throwing.
        // The id always comes from the folder name.
        val j = runCatching {
            val f = File(folder, INFO); if (f.isFile) JSONObject(f.readText()) else null
        }.getOrNull()
        return Branch(
            branchId = folder.name,
            name = j?.optString("name")?.trim().orEmpty(),
            address = j?.optString("address")?.trim().orEmpty(),
            serverBranchId = j?.optString("serverBranchId")?.trim().orEmpty(),
            updatedAt = j?.optString("updatedAt")?.trim().orEmpty(),
            updatedBy = j?.optString("updatedBy")?.trim().orEmpty(),
            folder = folder,
        )
    }

    /**
     * Create-or-update a branch's folder identity and return it as read back from
     * disk.
     */
    fun writeInfo(
        ctx: Context,
        branchId: String,
        name: String,
        address: String,
        updatedBy: String,
        nowIso: String,
        serverBranchId: String? = null,
    ): Branch {
        val dir = folder(ctx, branchId)
        dir.mkdirs()
        backups(ctx, branchId).mkdirs()
        // A null `serverBranchId` means "leave it alone" (a plain info edit must
        // never strip a link); only an explicit value changes it.
        val link = (serverBranchId ?: read(dir).serverBranchId).trim()
        val json = JSONObject()
            .put("name", name.trim())
            .put("address", address.trim())
            .put("serverBranchId", link)
            .put("updatedAt", nowIso)
            .put("updatedBy", updatedBy)
        val f = File(dir, INFO)
        // The info is written to a temp file first, so a crash mid-write leaves the previous info
        // intact.
        val tmp = File(dir, "$INFO.tmp")
        tmp.writeText(json.toString())
        // If the rename fails, the info is written in place and the temp file is discarded.
        if (!tmp.renameTo(f)) { f.writeText(json.toString()); tmp.delete() }
        // Read back from disk, so the result shows trimmed values exactly as stored.
        return read(dir)
    }

    /**
     * Mirrors a shop save into a branch's info. An unlinked branch is only seeded
     * (see [seedFromShop]); a linked one is overwritten unless [name] is blank.
     * Returns whether anything was written.
     */
    fun onShopSaved(
        ctx: Context,
        branchId: String,
        name: String,
        address: String,
        updatedBy: String,
        nowIso: String,
    ): Boolean {
        val existing = read(folder(ctx, branchId))
        // [read] returns a branch even for a missing folder, so existence is checked here. A
        // missing branch is not created.
        if (!existing.folder.isDirectory) return false
        return if (existing.serverBranchId.isBlank()) {
            seedFromShop(ctx, branchId, name, address, updatedBy, nowIso)
        } else {
            // A blank name never overwrites a linked branch's info.
            if (name.isBlank()) false else { writeInfo(ctx, branchId, name, address, updatedBy, nowIso); true }
        }
    }

    /**
     * Link a local branch folder to a server branch id, keeping its name and
     * address. A missing folder is left missing and a write failure yields null.
     */
    fun setServerBranchId(
        ctx: Context,
        branchId: String,
        serverBranchId: String,
        updatedBy: String,
        nowIso: String,
    ): Branch? {
        val current = read(folder(ctx, branchId))
        if (!current.folder.isDirectory) return null
        // I/O failures from [writeInfo] surface as null instead of propagating.
        return runCatching {
            writeInfo(ctx, branchId, current.name, current.address, updatedBy, nowIso, serverBranchId)
        }.getOrNull()
    }

    /**
     * Writes [name] and [address] into a branch that has no name of its own yet.
     * Returns whether a seed was written.
     */
    fun seedFromShop(
        ctx: Context,
        branchId: String,
        name: String,
        address: String,
        updatedBy: String,
        nowIso: String,
    ): Boolean {
        // An existing name always wins, and a blank seed is refused.
        if (read(folder(ctx, branchId)).name.isNotBlank() || name.isBlank()) return false
        writeInfo(ctx, branchId, name, address, updatedBy, nowIso)
        return true
    }

    /**
     * Bind [branchId] to [serverBranchId]. An existing name and address survive;
     * [name] and [address] are used only when the branch has no name yet.
     */
    fun onLinked(
        ctx: Context,
        branchId: String,
        serverBranchId: String,
        name: String,
        address: String,
        updatedBy: String,
        nowIso: String,
    ): Branch {
        val existing = read(folder(ctx, branchId))
        // Only the name decides, so a named branch with a blank address keeps the blank address.
        val blank = existing.name.isBlank()
        return writeInfo(
            ctx, branchId,
            name = if (blank) name else existing.name,
            address = if (blank) address else existing.address,
            updatedBy = updatedBy, nowIso = nowIso,
            serverBranchId = serverBranchId,
        )
    }

    /** The active branch, or null when none is stored or its folder is gone. */
    fun active(ctx: Context): Branch? {
        val id = Settings(ctx).branchId
        if (id.isBlank()) return null
        val folder = folder(ctx, id)
        if (!folder.isDirectory) {
            // A stored id whose folder is missing is cleared.
            Settings(ctx).branchId = ""
            return null
        }
        return read(folder)
    }

    /** Bind [branchId] as active (creating its folder). */
    fun adopt(ctx: Context, branchId: String): Branch {
        // Only the folder is created, without an info file, so the returned branch has empty
        // fields.
        val dir = folder(ctx, branchId); dir.mkdirs()
        Settings(ctx).branchId = branchId
        return read(dir)
    }

    /** Result of [resolve]. */
    sealed class Resolved {
        data class Ready(val branch: Branch) : Resolved()

        /** Several branches exist and none is active; the user must choose one. */
        data class Ask(val branches: List<Branch>) : Resolved()
    }

    /**
     * The active branch if any; otherwise the only branch on disk is adopted,
     * several branches ask for a choice, and none creates the legacy branch.
     */
    fun resolve(ctx: Context): Resolved {
        // A stored active branch wins even when other folders exist.
        active(ctx)?.let { return Resolved.Ready(it) }
        val found = list(ctx)
        return when {
            found.size == 1 -> Resolved.Ready(adopt(ctx, found[0].branchId))
            found.size > 1 -> Resolved.Ask(found)
            else -> Resolved.Ready(firstBranch(ctx))
        }
    }

    /** The active branch id, or null when the user must pick one of several branches. */
    fun ensureActive(ctx: Context): String? = when (val r = resolve(ctx)) {
        is Resolved.Ready -> r.branch.branchId
        is Resolved.Ask -> null
    }

    /** Create the legacy `main` branch and re-home pre-branch backups into it. */
    private fun firstBranch(ctx: Context): Branch {
        val b = writeInfo(ctx, LEGACY, name = "", address = "", updatedBy = "", nowIso = Fmt.iso(Date()))
        // [writeInfo] has just created an empty `backups` folder. [adoptLegacyBackups] removes it
        // so the old folder can be renamed into its place.
        adoptLegacyBackups(ctx, b.branchId)
        Settings(ctx).branchId = b.branchId
        return read(folder(ctx, LEGACY))
    }

    /**
     * Move pre-branch `backups/` under a branch folder, unless that branch
     * already has backups of its own.
     */
    private fun adoptLegacyBackups(ctx: Context, branchId: String) {
        val old = File(ctx.filesDir, "backups")
        if (!old.isDirectory) return
        val dest = backups(ctx, branchId)
        // Backups the branch already holds are never mixed with legacy ones, and the legacy folder
        // stays where it is.
        if (dest.isDirectory && (dest.list()?.isNotEmpty() == true)) return
        dest.parentFile?.mkdirs()
        // An empty destination would block the rename, so it is removed first.
        if (dest.isDirectory) dest.delete()
        if (old.renameTo(dest)) return
        // The old folder is deleted only after a complete copy. A partial copy leaves both in
        // place.
        if (copyTree(old, dest)) old.deleteRecursively()
    }

    private fun copyTree(from: File, to: File): Boolean {
        // An unlistable source counts as a failed copy.
        val kids = from.listFiles() ?: return false
        to.mkdirs()
        for (k in kids) {
            val t = File(to, k.name)
            if (k.isDirectory) { if (!copyTree(k, t)) return false } else runCatching { k.copyTo(t, overwrite = true) }.getOrElse { return false }
        }
        return true
    }
}
