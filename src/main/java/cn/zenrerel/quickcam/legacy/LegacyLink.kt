/*
 * Keeps one TCP connection to port 10000 alive on a background thread. It reads length-framed JPEG
 * payloads from the connection and writes fixed 13-byte control frames to it. loop() connects and
 * runs readFrames() until the stream ends or fails. It then reports the drop and retries after
 * growing delays. The volatile status fields are written by that thread for others to read. The
 * control calls share the current output stream under writeLock.
 */
package cn.zenrerel.quickcam.legacy

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * 旧版直连：直连 TCP :10000 收 MJPEG + 发控制帧。
 */
class LegacyLink {

    interface Listener {
        fun onFrame(jpeg: ByteArray, width: Int, height: Int)
        fun onConnected(host: String)
        fun onDisconnected(reason: String)
    }

    @Volatile var connected = false; private set
    @Volatile var lastError = ""; private set
    @Volatile var lastHost = ""; private set
    @Volatile var connectedAt = 0L; private set
    @Volatile var rxBytes = 0L; private set
    @Volatile var framesRx = 0; private set
    @Volatile var decodeFail = 0; private set
    @Volatile var reconnectCount = 0; private set
    @Volatile var sessionCount = 0; private set
    @Volatile var lastDropAt = 0L; private set
    @Volatile var videoEnabled = true
    @Volatile var firstPrefix = ""; private set
    @Volatile var dropReason = ""; private set

    private var thread: Thread? = null
    private var backoff = 0
    @Volatile private var running = false
    @Volatile private var socket: Socket? = null
    @Volatile private var out: OutputStream? = null
    private val writeLock = Any()

    var listener: Listener? = null

    /**
     * Replaces any earlier session. The old thread is flagged and interrupted, and its socket is
     * closed so a blocked connect or read fails. It is joined for at most 600 ms before a new thread
     * starts with zeroed backoff.
     */
    fun start(hostProvider: () -> String) {
        val stale = thread
        running = false
        stale?.interrupt()
        closeSocket()
        connected = false
        if (stale != null) try { stale.join(600) } catch (_: InterruptedException) {}
        thread = null
        running = true
        backoff = 0
        reconnectCount = 0
        thread = Thread({ loop(hostProvider) }, "legacy-tcp").also { it.start() }
    }

    /**
     * Unlike start, this does not wait for the thread. Closing the socket makes the thread's
     * blocking read throw, and the cleared running flag makes loop exit without calling
     * onDisconnected.
     */
    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
        closeSocket()
        connected = false
        connectedAt = 0L
    }

    private fun closeSocket() {
        val s = socket
        socket = null
        out = null
        if (s != null) {
            try { s.shutdownOutput() } catch (_: Exception) {}
            try { s.close() } catch (_: Exception) {}
        }
    }

    private fun validTarget(host: String): Boolean {
        if (host.isBlank() || host == "0.0.0.0" || host.contains(":") || host.startsWith("127.")) return false
        return true
    }

    private fun loop(hostProvider: () -> String) {
        while (running) {
            var target = hostProvider().trim()
            if (!validTarget(target)) target = "192.168.4.1"
            lastHost = target
            try {
                val s = Socket()
                s.tcpNoDelay = true
                s.keepAlive = true
                socket = s
                s.connect(InetSocketAddress(target, 10000), 5000)
                s.soTimeout = 5000
                out = s.getOutputStream()
                connected = true
                lastError = ""
                backoff = 0
                resetCounters()
                sessionCount++
                connectedAt = System.currentTimeMillis()
                listener?.onConnected(target)
                readFrames(BufferedInputStream(s.getInputStream(), 65536))
                // readFrames returning while still running means the stream ended, so it is turned
                // into an error to take the disconnect path.
                if (running) throw IOException("对端关闭连接")
            } catch (e: Exception) {
                // A failure caused by stop() or start() closing the socket exits quietly.
                if (!running) break
                lastError = "${e.javaClass.simpleName}: ${e.message ?: ""}"
                dropReason = lastError
                lastDropAt = System.currentTimeMillis()
                connected = false
                closeSocket()
                listener?.onDisconnected(lastError)
            }
            if (!running) break
            reconnectCount++
            backoff = minOf(backoff + 1, 3)
            try { Thread.sleep(longArrayOf(2500, 5000, 8000)[backoff - 1]) } catch (_: InterruptedException) { break }
        }
    }

    private fun resetCounters() {
        rxBytes = 0L; framesRx = 0; decodeFail = 0; firstPrefix = ""
    }

    private fun readFrames(input: BufferedInputStream) {
        while (running) {
            try {
                val b0 = readByte(input) ?: break
                rxBytes++
                if (b0 != 0xF0) continue
                val b1 = readByte(input) ?: break
                rxBytes++
                if (b1 == 0xF0) {
                    readFully(input, ByteArray(4)) // pad
                    rxBytes += 4
                    val len = readLE32(input); rxBytes += 4
                    if (!validLen(len)) { resync(input); continue }
                    val jpeg = ByteArray(len)
                    readFully(input, jpeg)
                    rxBytes += len
                    maybeDeliver(jpeg)
                    continue
                }
                val b2 = readByte(input) ?: break
                rxBytes++
                val b3 = readByte(input) ?: break
                rxBytes++
                val b4 = readByte(input) ?: break
                rxBytes++
                val lenTotal = b1 or (b2 shl 8) or (b3 shl 16) or (b4 shl 24)
                if (lenTotal < 6 || lenTotal > 300000) { resync(input); continue }
                // Example: F0 0A 00 00 00 gives a total of 10 and a 5-byte payload.
                val len = lenTotal - 5
                if (!validLen(len)) { resync(input); continue }
                val jpeg = ByteArray(len)
                readFully(input, jpeg)
                rxBytes += len
                maybeDeliver(jpeg)
            } catch (_: SocketTimeoutException) { /* read deadline: keep reading */ }
        }
    }

    /**
     * Discards bytes up to and including the next 0xF0, or until end of stream or stop.
     */
    private fun resync(input: BufferedInputStream) {
        while (running) {
            val b = readByte(input) ?: break
            rxBytes++
            if (b == 0xF0) break
        }
    }

    private fun maybeDeliver(jpeg: ByteArray) {
        // With video off, frames are still read, which keeps the stream aligned, but they are not
        // checked, counted or delivered.
        if (!videoEnabled) return
        deliver(jpeg)
    }

    private fun deliver(jpeg: ByteArray) {
        // Payloads that don't start with the JPEG start-of-image marker FF D8 are counted in
        // decodeFail and dropped.
        if (jpeg.size < 2 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) { decodeFail++; return }
        framesRx++
        if (firstPrefix.isEmpty()) firstPrefix = jpeg.copyOf(minOf(12, jpeg.size)).joinToString(" ") { "%02X".format(it) }
        // Width and height are passed as 0 because nothing is decoded here.
        listener?.onFrame(jpeg, 0, 0)
    }

    private fun readFully(input: BufferedInputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            // A read deadline inside a frame keeps reading, so the frame is not cut.
            val n = try { input.read(buf, off, buf.size - off) } catch (_: SocketTimeoutException) { continue }
            // End of stream in the middle of a frame is an error rather than a short read.
            if (n < 0) throw IOException("视频流中断")
            off += n
        }
    }

    private fun readByte(input: BufferedInputStream): Int? {
        val v = input.read()
        return if (v < 0) null else v
    }

    private fun readLE32(input: BufferedInputStream): Int {
        val b = ByteArray(4); readFully(input, b)
        return (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8) or ((b[2].toInt() and 0xFF) shl 16) or ((b[3].toInt() and 0xFF) shl 24)
    }

    /** 控制：驱动。angle 限制在 -180..180，grade 限制在 0..10。 */
    @Throws(IOException::class)
    fun drive(angle: Int, grade: Int) {
        val a = angle.coerceIn(-180, 180)
        val g = grade.coerceIn(0, 10)
        sendCmd(1, a, g)
    }

    @Throws(IOException::class)
    fun stopCar() { sendCmd(1, 0, 0) }

    @Throws(IOException::class)
    fun led(level: Int) { sendCmd(3, level.coerceIn(0, 255), 0) }

    /**
     * Layout: F0, then 12 (the count of bytes after it), then action, then arg1 and arg2 as
     * little-endian 32-bit values, then CR LF. For example, drive(-90, 5) sends F0 0C 01 A6 FF FF
     * FF 05 00 00 00 0D 0A.
     */
    private fun sendCmd(action: Int, arg1: Int, arg2: Int) {
        val frame = ByteArray(13)
        frame[0] = 0xF0.toByte()
        frame[1] = 12
        frame[2] = action.toByte()
        frame[3] = (arg1 and 0xFF).toByte()
        frame[4] = ((arg1 shr 8) and 0xFF).toByte()
        frame[5] = ((arg1 shr 16) and 0xFF).toByte()
        frame[6] = ((arg1 shr 24) and 0xFF).toByte()
        frame[7] = (arg2 and 0xFF).toByte()
        frame[8] = ((arg2 shr 8) and 0xFF).toByte()
        frame[9] = ((arg2 shr 16) and 0xFF).toByte()
        frame[10] = ((arg2 shr 24) and 0xFF).toByte()
        frame[11] = 0x0D
        frame[12] = 0x0A
        val o = out ?: throw IOException("TCP 未连接")
        // Serializing the write and flush keeps frames from different callers from interleaving.
        synchronized(writeLock) {
            o.write(frame)
            o.flush()
        }
    }

    private fun validLen(len: Int): Boolean = len in 1..300000
}
