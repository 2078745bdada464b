// Starts every stub server of stubs/servers on this machine (127.0.0.1) and keeps them running until stopped:
//   mvn -q test-compile exec:java
// Each server is a class with start(port)/stop(); add a line to the list below for a new one.
@file:JvmName("Servers")   // the pom's exec mainClass is stubs.Servers
package stubs

fun main() {
    val servers: List<Pair<String, () -> Unit>> = listOf(
        Cloud().start(8790).let { "cloud (realtime database, identity, admin relay): ${it.url} (settings key cloudHost)" to it::stop },
        LanPc().start(8791).let { "shop PC LAN server: http://127.0.0.1:${it.port}, pair code ${it.newPairCode()}" to it::stop },
        BranchPos().start(8792).let { it.addProduct("6221000000017", "شاي 250ج", "32.5", "27", "40"); it.addProduct("6221000000024", "سكر 1ك", "38", "33", "60")
            "branch POS server: http://127.0.0.1:${it.port}, pairing code ${it.newPairCode()}" to it::stop },
    )
    servers.forEach { println("[stubs] ${it.first}") }
    Runtime.getRuntime().addShutdownHook(Thread { servers.forEach { it.second() } })
    Thread.currentThread().join()
}
