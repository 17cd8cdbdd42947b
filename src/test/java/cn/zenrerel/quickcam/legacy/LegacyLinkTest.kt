/*
 * Runs a LegacyLink against a ServerSocket on localhost port 10000 that plays the car. Each test
 * does one of three things: writes framed video bytes and checks what the listener and counters
 * report, reads the 13-byte control frames the link sends, or checks that a restart ends a connect
 * still in progress. The link is wired to two queues and started in the constructor, so every test
 * begins with a connect already made to the server. close() stops the link before it closes the
 * server.
 */
package cn.zenrerel.quickcam.legacy

import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** LegacyLink's framing against a car served on localhost, which validTarget lets through. */
class LegacyLinkTest {
    /**
     * The backlog of 1 keeps the accept queue short, which the restart test relies on to make a
     * later connect hang.
     */
    private val server = ServerSocket(10000, 1, InetAddress.getByName("localhost"))
    private val link = LegacyLink()
    /**
     * Listener callbacks come from the link's own thread, and blocking queues with poll timeouts
     * hand them to the test thread in order.
     */
    private val frames = LinkedBlockingQueue<ByteArray>()
    private val events = LinkedBlockingQueue<String>()

    init {
        link.listener = object : LegacyLink.Listener {
            override fun onFrame(jpeg: ByteArray, width: Int, height: Int) { frames.add(jpeg) }
            override fun onConnected(host: String) { events.add("up $host") }
            override fun onDisconnected(reason: String) { events.add("down $reason") }
        }
        // Starting here means the connect is under way before any test body runs; the lambda gives
        // the host the link connects to.
        link.start { "localhost" }
    }

    @After fun close() {
        link.stop()
        server.close()
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * Little-endian 32-bit, for example le32(14) gives 0E 00 00 00; toByte keeps only the low 8
     * bits of each shift.
     */
    private fun le32(v: Int) = bytes(v, v shr 8, v shr 16, v shr 24)

    private fun hex(b: ByteArray) = b.joinToString(" ") { "%02X".format(it) }

    @Test fun readsBothFrameFormsResyncsAndCountsNonJpeg() {
        val a = bytes(0xFF, 0xD8, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
        val b = bytes(0xFF, 0xD8, 0x42)
        val c = bytes(0xFF, 0xD8, 0x43)
        server.accept().use { car ->
            car.getOutputStream().apply {
                // a is 14 bytes, so its header is F0 F0, four pad bytes and 0E 00 00 00, and the
                // leading 00 has to be skipped.
                write(bytes(0x00, 0xF0, 0xF0, 0, 0, 0, 0) + le32(a.size) + a) // junk first, then the F0 F0 form
                // In this form the length counts the 5 header bytes as well: 3 + 5 = 8.
                write(bytes(0xF0) + le32(b.size + 5) + b) // F0 + total
                write(bytes(0xF0, 0xF0, 0, 0, 0, 0) + le32(400_000) + bytes(0x11, 0xF0)) // bad length: skipped through the next F0
                write(bytes(0xF0, 0xF0, 0, 0, 0, 0) + le32(2) + bytes(0x41, 0x42)) // not a JPEG
                write(bytes(0xF0) + le32(c.size + 5) + c)
                flush()
            }
            // poll gives null after 5 s, so a missing or reordered frame fails here, and the
            // non-JPEG frame must never reach onFrame.
            for (want in listOf(a, b, c)) assertArrayEquals(want, frames.poll(5, SECONDS))
        }
        // The drop is only reported once the use block has closed the socket.
        assertEquals("up localhost", events.poll(5, SECONDS))
        assertEquals("down IOException: 对端关闭连接", events.poll(5, SECONDS))
        // Three frames are delivered and one is rejected for not starting with FF D8; the
        // bad-length header counts as neither.
        assertEquals(3, link.framesRx)
        assertEquals(1, link.decodeFail)
        // Only the first twelve bytes of the first frame, a, are kept.
        assertEquals("FF D8 01 02 03 04 05 06 07 08 09 0A", link.firstPrefix)
    }

    @Test fun controlFramesAreClampedInto13Bytes() {
        server.accept().use { car ->
            assertEquals("up localhost", events.poll(5, SECONDS))
            // -90 stays as is and goes out in two's complement as A6 FF FF FF.
            link.drive(-90, 5)
            // 500 is clamped to 180 (B4) and speed 20 to 10 (0A).
            link.drive(500, 20)
            link.stopCar()
            link.led(300)
            // 52 = 4 × 13; readFully blocks until all four frames have arrived.
            val got = ByteArray(52).also { DataInputStream(car.getInputStream()).readFully(it) }
            // Each frame is F0 0C, an action byte (01 drive, 03 light), the first and second
            // arguments as LE32, then 0D 0A; stopCar is a drive with both arguments zero, and
            // led(300) is clamped to 255.
            assertEquals(listOf(
                "F0 0C 01 A6 FF FF FF 05 00 00 00 0D 0A",
                "F0 0C 01 B4 00 00 00 0A 00 00 00 0D 0A",
                "F0 0C 01 00 00 00 00 00 00 00 00 0D 0A",
                "F0 0C 03 FF 00 00 00 00 00 00 00 0D 0A",
            ), (0 until 4).map { hex(got.copyOfRange(it * 13, it * 13 + 13)) })
        }
    }

    @Test fun restartEndsAThreadStillConnecting() {
        // No accept is ever made here: the link's connect completes into the backlog, which is
        // enough for it to report up.
        assertEquals("up localhost", events.poll(5, SECONDS))
        // With the backlog full, the car drops further connection attempts, so a new connect hangs.
        val fillers = generateSequence { runCatching { Socket().apply { connect(InetSocketAddress("localhost", 10000), 300) } }.getOrNull() }.toList()
        link.start { "localhost" }
        // Gives the new thread time to enter its blocked connect.
        Thread.sleep(300)
        val connecting = LegacyLink::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(link) as Thread
        link.start { "localhost" }
        // start must have ended the earlier thread by the time it returns, even though that thread
        // was blocked in connect.
        assertFalse(connecting.isAlive)
        fillers.forEach { it.close() }
    }
}
