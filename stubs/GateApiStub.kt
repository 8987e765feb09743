/*
 * Stand-in for the gate API server, which can't be had here. A small HTTP server on 127.0.0.1
 * (JDK HttpServer) that answers the two calls of ApiService from its own data:
 * - POST /device/feescreen/getByDeviceNo (form device_no): the DeviceInfo of that device from the
 *   devices file (stubs/devices.json), or a non-200 code for an unknown device;
 * - POST /enterAdmin/gate/getEnterMsg (form device_id): the newest gate scan recorded for that
 *   device, or `data: []` when it has none.
 * The gate records a scan with POST /stub/scan (form fields of DevicePassageRecord, device_id
 * required), which gives the scan the next msg_id. GET of any other path serves that file from the
 * files folder (the update APK). Run alone: main(port, devices file, files folder).
 */
package com.example.papagatescreen.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong

class GateApiStub(
    devicesFile: File = File("stubs/devices.json"),
    private val filesDir: File = File("stubs/files"),
    port: Int = 0
) {
    private val gson = Gson()
    private val devices: MutableMap<String, JsonObject> = JsonParser.parseString(devicesFile.readText())
        .asJsonArray.map { it.asJsonObject }.associateBy { it["device_no"].asString }.toMutableMap()
    private val scans = mutableMapOf<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The host to give the app, with its trailing / */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/device/feescreen/getByDeviceNo") { exchange ->
            val device = devices[form(exchange)["device_no"]]
            if (device == null) answer(exchange, 404, "设备不存在", null)
            else answer(exchange, 200, "success", device)
        }
        server.createContext("/enterAdmin/gate/getEnterMsg") { exchange ->
            val deviceId = form(exchange)["device_id"]
            if (deviceId !in devices) answer(exchange, 404, "设备不存在", null)
            else answer(exchange, 200, "success", synchronized(scans) { scans[deviceId] } ?: JsonArray())
        }
        server.createContext("/stub/scan") { exchange ->
            val record = JsonObject()
            form(exchange).forEach { (key, value) -> record.addProperty(key, value) }
            val deviceId = record["device_id"]?.asString
            if (deviceId == null) {
                answer(exchange, 400, "device_id 不能为空", null)
            } else {
                record.addProperty("msg_id", nextMsgId.incrementAndGet().toString())
                synchronized(scans) { scans[deviceId] = record }
                answer(exchange, 200, "success", record)
            }
        }
        server.createContext("/") { exchange ->
            val file = File(filesDir, exchange.requestURI.path.removePrefix("/"))
            if (!file.isFile || !file.canonicalPath.startsWith(filesDir.canonicalPath)) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            exchange.close()
        }
    }

    fun start(): GateApiStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** What an administrator does on the server: (de)activates a device. */
    fun setDeviceStatus(deviceNo: String, status: Int) {
        devices.getValue(deviceNo).addProperty("status", status)
    }

    private fun form(exchange: HttpExchange): Map<String, String> {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return body.split('&').filter { '=' in it }.associate { pair ->
            val (key, value) = pair.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    private fun answer(exchange: HttpExchange, code: Int, message: String, data: Any?) {
        val body = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            add("data", gson.toJsonTree(data))
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** msg_ids go on from the clock, so a restarted stand-in gives no id twice */
        private val nextMsgId = AtomicLong(System.currentTimeMillis())
    }
}

fun main(args: Array<String>) {
    val stub = GateApiStub(
        devicesFile = File(args.getOrElse(1) { "stubs/devices.json" }),
        filesDir = File(args.getOrElse(2) { "stubs/files" }),
        port = args.getOrElse(0) { "0" }.toInt()
    ).start()
    println("Gate API stand-in: ${stub.url}")
}
