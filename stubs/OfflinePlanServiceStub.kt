// A stand-in for the vendor's offline-plan service, for tests: on 127.0.0.1 at a free port it answers
// GET <base>/api/v2/expo-offline/<expokey>/get-or-create/latest for the newest plan it holds for the
// key (not ready once while it "prepares" the archive, then ready) and serves the archive it names.
package com.lannelio.fplan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Started at once; close() stops it. Point the library at it with [baseUrl]. */
class OfflinePlanServiceStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val plans = ConcurrentHashMap<String, ConcurrentSkipListMap<Int, ByteArray>>()
    private val prepared = ConcurrentHashMap.newKeySet<String>()
    private val unfinished = ConcurrentHashMap.newKeySet<String>()

    /** How many archives it has served. */
    val zipDownloads = AtomicInteger()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v2/expo-offline/") { exchange ->
            val key = exchange.requestURI.path.split("/")[4]
            val version = plans[key]?.lastKey() ?: return@createContext exchange.respond(404, null)
            val json = if (prepared.add("${key}_$version") || "${key}_$version" in unfinished) """{"expoKey":"$key","version":$version,"status":1}"""
            else """{"expoKey":"$key","version":$version,"fileName":"${key}_$version.zip","fileUrl":"${zipUrl(key, version)}","status":2}"""
            exchange.respond(200, json.toByteArray())
        }
        server.createContext("/files/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".zip")
            val zip = plans[name.substringBeforeLast('_')]?.get(name.substringAfterLast('_').toIntOrNull())
            if (zip != null) zipDownloads.incrementAndGet()
            exchange.respond(if (zip != null) 200 else 404, zip)
        }
        server.start()
    }

    /** Holds [plan], a plan folder or its zip, as the key's plan of that version. */
    fun addPlan(expoKey: String, version: Int, plan: File) {
        plans.getOrPut(expoKey) { ConcurrentSkipListMap() }[version] =
            if (plan.isDirectory) ByteArrayOutputStream().also { zipFolder(plan, it) }.toByteArray() else plan.readBytes()
    }

    /** Holds a plan of the key whose archive never gets ready. */
    fun addUnfinishedPlan(expoKey: String, version: Int) {
        plans.getOrPut(expoKey) { ConcurrentSkipListMap() }[version] = ByteArray(0)
        unfinished += "${expoKey}_$version"
    }

    fun zipUrl(expoKey: String, version: Int): String = "$baseUrl/files/${expoKey}_$version.zip"

    override fun close() = server.stop(0)

    private fun HttpExchange.respond(code: Int, body: ByteArray?) {
        sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        responseBody.use { out -> body?.let { out.write(it) } }
    }
}

/** Writes the files under [folder], named by their paths inside it, as a zip to [out]. */
fun zipFolder(folder: File, out: OutputStream) = ZipOutputStream(out).use { zip ->
    folder.walkTopDown().filter { it.isFile }.forEach { file ->
        zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath))
        file.inputStream().use { it.copyTo(zip) }
    }
}
