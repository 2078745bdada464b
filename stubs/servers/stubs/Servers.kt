/*
 * Starts every stub server on 127.0.0.1 (see stubs/README.md) and keeps them running.
 * Run: mvn -q test-compile exec:java
 */
package stubs

fun main() {
    val lan = LanPc().start(8791)
    println("LAN PC stand-in on 127.0.0.1:${lan.port} — pair code ${lan.newPairCode()}, branch ${lan.branchId}")
    Thread.currentThread().join()
}
