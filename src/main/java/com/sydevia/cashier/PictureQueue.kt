package com.sydevia.cashier

/**
 * Tracks and fills in product pictures by code.
 *
 * Design:
 *   - Up front, quietly: fill the given codes in order, in the background.
 *     The caller never waits.
 *   - A picture isn't there yet: show the placeholder, get it on a background
 *     thread, and report it through onState when it lands. The screen is not
 *     blocked on it.
 *   - State is observable: what's waiting / working / here / missing.
 *
 * This class is Android-free. The host supplies the cache lookup, the
 * fetcher, the store and the background runner, which keeps it testable on
 * the JVM.
 */
class PictureQueue(
    /** Return cached bytes for this code, or null if not here yet. */
    private val cached: (String) -> ByteArray?,
    /** Fetch a picture's bytes by code; null if unavailable. */
    private val fetch: (String) -> ByteArray?,
    /** Store a fetched picture under its code. */
    private val store: (String, ByteArray) -> Unit,
    /** Run work off the main thread (host wires an executor). */
    private val background: (Runnable) -> Unit,
    /** Called with (code, state) whenever a code's state changes — for UI/status. */
    private val onState: (String, State) -> Unit = { _, _ -> }
) {
    enum class State { PENDING, FETCHING, HERE, MISSING }

    // A code with no entry has not been touched here, so state() falls back to the cache.
    // Written from the background runner and read on the UI thread, so the map is a concurrent one.
    private val states = java.util.concurrent.ConcurrentHashMap<String, State>()

    /** Current state of a code (PENDING if never seen, HERE once cached). */
    fun state(code: String): State =
        states[code] ?: if (cached(code) != null) State.HERE else State.PENDING

    /**
     * Show the placeholder until a code is here: return cached bytes now, or
     * null (meaning: draw the placeholder) and fetch in the background.
     */
    fun display(code: String): ByteArray? {
        val hit = cached(code)
        // A cache hit records HERE without calling onState.
        if (hit != null) { states[code] = State.HERE; return hit }
        val s = states[code]
        // No second fetch starts for a code already in flight. MISSING is never cleared here, so a
        // missing code keeps the placeholder.
        if (s == State.FETCHING || s == State.MISSING) return null
        states[code] = State.FETCHING
        onState(code, State.FETCHING)
        background(Runnable {
            // A throwing fetch counts as unavailable, so the code ends MISSING instead of failing
            // the runner.
            val bytes = try { fetch(code) } catch (_: Exception) { null }
            if (bytes != null) {
                // A picture that could not be stored is not here, so it counts as MISSING.
                val s = try { store(code, bytes); State.HERE } catch (_: Exception) { State.MISSING }
                states[code] = s
                onState(code, s)
            } else {
                states[code] = State.MISSING
                onState(code, State.MISSING)
            }
        })
        return null
    }

    /**
     * Quietly fill the given codes in order without blocking the caller.
     * Pictures already cached are just marked HERE. `done()` runs on the
     * background thread once the whole queue has been worked (for the status
     * line) — re-post to the UI thread if you need to touch views.
     */
    fun fillAll(codes: List<String>, done: () -> Unit = {}) {
        // Blank, already-cached and known-missing codes are dropped before any work starts.
        val queue = codes.filter { it.isNotBlank() && cached(it) == null && states[it] != State.MISSING }
        // done still goes through the background runner, so it never runs on the caller's thread.
        if (queue.isEmpty()) { background(Runnable { done() }); return }
        // Only unseen codes are announced PENDING; a code display() already marked FETCHING keeps
        // that state.
        for (c in queue) if (states[c] == null) { states[c] = State.PENDING; onState(c, State.PENDING) }
        background(Runnable {
            for (code in queue) {
                // Checked again because display() or an earlier duplicate may have cached it since
                // the filter ran.
                if (cached(code) != null) { states[code] = State.HERE; onState(code, State.HERE); continue }
                states[code] = State.FETCHING; onState(code, State.FETCHING)
                val bytes = try { fetch(code) } catch (_: Exception) { null }
                if (bytes != null) {
                    val s = try { store(code, bytes); State.HERE } catch (_: Exception) { State.MISSING }
                    states[code] = s; onState(code, s)
                } else {
                    states[code] = State.MISSING; onState(code, State.MISSING)
                }
            }
            done()
        })
    }
}
