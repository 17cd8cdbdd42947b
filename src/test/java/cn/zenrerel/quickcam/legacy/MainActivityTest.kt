/*
 * Drives MainActivity under Robolectric while a separate car process listens at Phone.CAR and
 * prints one line per control frame to target/car.log. Each test sets the hotspot Wi-Fi through
 * Phone, launches or clicks through the activity, and checks views, preferences, toasts and
 * private fields read by reflection. The car runs in real time but the main looper only moves when
 * idled, so waitFor steps the two together. carSays reads the log strictly forward, so a test can
 * expect several commands in sequence.
 */
package cn.zenrerel.quickcam.legacy

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewFlipper
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** One test for each thing the app does, through MainActivity, against the stand-in car (stubs/car.sh). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh controller; the
     * activity is only created by launch() or by Robolectric.setupActivity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val carLog = File("target/car.log")
    /**
     * Lines already in the log when the test starts count as seen, so commands from earlier tests
     * can't satisfy carSays; the log must exist before each test instance is built.
     */
    private var carSeen = carLog.readLines().size

    @Before fun onTheCarsHotspot() = Phone.onCarHotspot()

    @After fun close() {
        controller.pause().stop().destroy()
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the first page is showing
     * with its listeners set.
     */
    private fun launch(): MainActivity = controller.setup().get()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun page() = view<ViewFlipper>(R.id.flipper).displayedChild

    /**
     * This is the same preferences file the activity uses, read through the application, so tests
     * can seed and check values such as controlOnly and ledLevel.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("legacy", Context.MODE_PRIVATE)

    /** A private member of MainActivity that no view shows. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String) = MainActivity::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(activity) as T

    private fun link() = field<LegacyLink>("link")

    /** Runs the main looper, its clock along with real time, until [done] holds; fails after 10 s. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The limit is 10 s of real time, not looper time.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            // Sleeping 20 ms and then advancing the looper 20 ms keeps delayed posts, such as the
            // 200 ms drive repeat, close to real time while the car runs on its own clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Waits for the car to print [line] after the lines already seen, and takes all up to it as seen. */
    private fun carSays(line: String) = waitFor("the car to say $line") {
        // Rereads the whole log each time and searches only past carSeen; with carSeen 5 and STOP
        // at index 1 of the rest, carSeen becomes 7.
        val at = carLog.readLines().drop(carSeen).indexOf(line)
        // Moving past the match means a repeated line has to be printed again before it matches
        // again.
        if (at >= 0) carSeen += at + 1
        at >= 0
    }

    /** Enters the control page by hand, and waits for the link's STOP and light level on connect. */
    private fun enter(full: Boolean = false) {
        if (full) view<Button>(R.id.btnModeFull).performClick()
        view<Button>(R.id.btnApManual).performClick()
        // On connect the car must print STOP and then LED 0, in that order, when no light level is
        // stored.
        carSays("STOP")
        carSays("LED 0")
    }

    private fun launchControl(full: Boolean = false) {
        launch()
        enter(full)
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view<JoystickView>(R.id.joystick).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    @Test fun modeChoiceIsShownAndRemembered() {
        // This activity is separate from controller, so the second launch can learn the choice
        // only from preferences.
        val first = Robolectric.setupActivity(MainActivity::class.java)
        first.findViewById<Button>(R.id.btnModeFull).performClick()
        val again = launch()
        val full = again.findViewById<Button>(R.id.btnModeFull)
        // Comparing constantState checks for the same drawable resource without needing the same
        // instance.
        assertSame(again.getDrawable(R.drawable.bg_btn_active)!!.constantState, full.background.constantState)
        assertEquals(Typeface.BOLD, full.typeface.style)
        // A button whose typeface was never set has none, which counts as normal.
        assertEquals(Typeface.NORMAL, again.findViewById<Button>(R.id.btnModeCtrl).typeface?.style ?: Typeface.NORMAL)
        assertFalse(prefs().getBoolean("controlOnly", true))
    }

    @Test fun autoJoinAsksForLocationThenBindsTheCarsNetwork() {
        launch()
        view<Button>(R.id.btnApConnect).performClick()
        // Location permission is requested with code 100 before any network request.
        assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(100, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(text(R.id.tvHomeMsg).startsWith("需要定位权限"))

        val cm = activity.getSystemService(ConnectivityManager::class.java)
        activity.onRequestPermissionsResult(100, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // single() needs exactly one registered callback; onUnavailable plays a request that found
        // no hotspot.
        shadowOf(cm).networkCallbacks.single().onUnavailable()
        // The message is posted, so the looper has to run before it shows.
        waitFor("the timeout message") { text(R.id.tvHomeMsg).startsWith("未连上热点") }

        // With the permission held, the click must register a new network callback by itself, and
        // the earlier callback must be gone for single() to pass.
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        view<Button>(R.id.btnApConnect).performClick()
        val network = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.single().onAvailable(network)
        waitFor("the control page") { page() == 1 }
        // The car's network is bound for the whole process.
        assertEquals(network, cm.boundNetworkForProcess)
        carSays("LED 0")
    }

    @Test fun manualEntryRefusesAnotherWifiOrNone() {
        launch()
        Phone.onCarHotspot(ssid = "Other")
        view<Button>(R.id.btnApManual).performClick()
        assertTrue(text(R.id.tvHomeMsg).startsWith("当前 WiFi 是「Other」"))
        // With no network at all, the no-Wi-Fi message is expected, and the page stays at 0 in
        // both cases.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        view<Button>(R.id.btnApManual).performClick()
        assertTrue(text(R.id.tvHomeMsg).startsWith("未检测到已连接的 WiFi"))
        assertEquals(0, page())
    }

    @Test fun linkRestoresTheRememberedLightOnConnect() {
        // commit writes at once, so the level is in place before the activity reads it at launch.
        prefs().edit().putInt("ledLevel", 80).commit()
        launch()
        view<Button>(R.id.btnApManual).performClick()
        waitFor("the link") { text(R.id.tvConn).startsWith("● 已连接") }
        carSays("STOP")
        carSays("LED 80")
    }

    @Test fun aDroppedLinkIsShownAndRetried() {
        // The gateway is the phone's own address, so the connect is refused and the status shows a
        // ConnectException.
        Phone.onCarHotspot(gateway = Phone.OWN) // nothing listens there
        launch()
        view<Button>(R.id.btnApManual).performClick()
        waitFor("the drop") { text(R.id.tvConn) == "● 连接断开" && text(R.id.tvStatus).contains("ConnectException") }
        // Reaching 2 needs the link to try again after the refused connect without any click.
        waitFor("a retry") { link().reconnectCount == 2 }
    }

    @Test fun fullModeShowsTheVideoUntilTurnedOff() {
        launchControl(full = true)
        // The hint hides once a frame is drawn; 160×120 matches the car's frames.
        waitFor("the first frame") { view<View>(R.id.tvVideoHint).visibility == View.GONE }
        waitFor("the stats") { text(R.id.tvConn) == "● 直连在线" && text(R.id.tvStatus).contains("fps · 160×120") }

        view<Button>(R.id.btnVideo).performClick()
        assertEquals("视频·关闭（仅控制）", text(R.id.btnVideo))
        assertTrue(prefs().getBoolean("controlOnly", false))
        val bytes = link().rxBytes
        // rxBytes keeps growing with video off; the first 2000 bytes let frames already being read
        // finish, then 4000 more bytes arrive with framesRx unchanged.
        waitFor("frames in flight") { link().rxBytes > bytes + 2000 }
        val frames = link().framesRx
        waitFor("more frames read") { link().rxBytes > bytes + 6000 }
        assertEquals(frames, link().framesRx)
        assertEquals(View.VISIBLE, view<View>(R.id.tvVideoHint).visibility)
    }

    @Test fun joystickDrivesWhileHeldAndStopsOnRelease() {
        launchControl()
        val js = view<JoystickView>(R.id.joystick)
        // x 0 at mid height is full left: the car must log angle 90, speed 10.
        touch(MotionEvent.ACTION_DOWN, 0f, js.height / 2f) // full left
        repeat(3) { carSays("DRIVE angle=90 speed=10") } // at once, then every 200 ms while held
        touch(MotionEvent.ACTION_UP, 0f, js.height / 2f)
        repeat(2) { carSays("STOP") }
        // Two pixels right of centre is inside the dead zone, so a press there sends STOP and no
        // drive.
        touch(MotionEvent.ACTION_DOWN, js.width / 2f + 2, js.height / 2f) // dead zone
        carSays("STOP")
    }

    @Test fun emergencyStop() {
        launchControl()
        view<Button>(R.id.btnStop).performClick()
        carSays("STOP")
        assertEquals("已急停", ShadowToast.getTextOfLatestToast())
    }

    @Test fun lightTogglesStepsSlidesAndIsRemembered() {
        launchControl()
        // From 0 the toggle goes to full, 255, shown as 100%.
        view<Button>(R.id.btnLed).performClick()
        carSays("LED 255")
        assertEquals("100%", text(R.id.tvLedVal))
        view<Button>(R.id.btnLed).performLongClick()
        carSays("LED 160")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("车灯亮度 160/255"))

        val bar = view<SeekBar>(R.id.sbLed)
        // The listener is reached through the shadow to play a drag without touch events.
        val slide = shadowOf(bar).onSeekBarChangeListener
        slide.onStartTrackingTouch(bar)
        // 128 of 255 shows as 50% and is sent while the drag is still going.
        slide.onProgressChanged(bar, 128, true)
        assertEquals("50%", text(R.id.tvLedVal))
        carSays("LED 128")
        // Ending the drag sends the level again, and the test expects it stored as ledLevel.
        slide.onStopTrackingTouch(bar)
        carSays("LED 128")
        assertEquals(128, prefs().getInt("ledLevel", 0))
    }

    @Test fun snapshotSavesTheLastFrame() {
        launch()
        view<Button>(R.id.btnSnap).performClick()
        // With no frame received yet, the snapshot is refused.
        assertEquals("还没有收到视频帧，无法拍照", ShadowToast.getTextOfLatestToast())

        enter(full = true)
        val video = view<FrameView>(R.id.video)
        // lastJpeg on the video view is the frame the snapshot saves.
        waitFor("a frame") { video.lastJpeg != null }
        val jpeg = video.lastJpeg
        view<Button>(R.id.btnSnap).performClick()
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast().startsWith("已保存到相册 Pictures/ROVERKIT/IMG_") }
        // Id 1 assumes this is the first image inserted into Robolectric's media store during the
        // test.
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        // The toast ends in the path, whose last segment is the file name.
        val name = ShadowToast.getTextOfLatestToast().substringAfterLast('/')
        val columns = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH)
        activity.contentResolver.query(uri, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf(name, "Pictures/ROVERKIT"), listOf(it.getString(0), it.getString(1)))
        }
        // The saved bytes must equal the frame exactly as received.
        assertArrayEquals(jpeg, activity.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test fun leavingStopsTheCarAndReleasesTheWifi() {
        launchControl()
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        view<Button>(R.id.btnCtrlBack).performClick()
        carSays("STOP")
        // The car prints client left once the connection closes, after the STOP.
        carSays("client left")
        assertEquals(0, page())
        // Leaving also unbinds the process from the car's network.
        assertNull(cm.boundNetworkForProcess)

        view<Button>(R.id.btnApManual).performClick()
        carSays("LED 0")
        // Back key down and up must leave the control page just as the button does.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        carSays("STOP")
        carSays("client left")
        assertEquals(0, page())

        view<Button>(R.id.btnApManual).performClick()
        carSays("LED 0")
        // Pausing alone must stop the car; resume puts the activity back so close() can pause it
        // again.
        controller.pause()
        carSays("STOP")
        controller.resume()
    }

    @Test fun diagnosticsListTheLinkAndReconnect() {
        launchControl()
        view<Button>(R.id.btnDiag).performClick()
        // Page 2 of the flipper is diagnostics.
        assertEquals(2, page())
        val diag = text(R.id.tvDiag)
        // Each line is looked for as a substring; the SSID line includes its newline so that
        // nothing may follow Quicker.
        for (line in listOf("WiFi SSID：Quicker\n", "网关来源：DHCP", "网关（小车 IP）：${Phone.CAR}", "实际连接主机：${Phone.CAR}:10000",
                "本机 IP：${Phone.OWN}", "TCP 链路：已连接", "会话次数：1", "接入模式：仅控制", "车灯亮度：0/255"))
            assertTrue("$line in $diag", diag.contains(line))
        view<Button>(R.id.btnReconnect).performClick()
        // sessionCount reaches 2 only when the reconnect has opened a new session.
        waitFor("a second session") { link().sessionCount == 2 }
        // The SSID changes while on the control page, and diagnostics must read it again when
        // reopened.
        Phone.onCarHotspot(ssid = "Other")
        view<Button>(R.id.btnDiag).performClick()
        assertTrue(text(R.id.tvDiag).contains("WiFi SSID：Other  ⚠ 不是 Quicker 热点"))
        view<Button>(R.id.btnDiagBack).performClick()
        assertEquals(1, page())
    }

    @Test fun aFailedCommandIsShownOncePerThreeSeconds() {
        // Launched without entering, so the link is not connected and any command fails.
        launch() // no link yet
        view<Button>(R.id.btnStop).performClick()
        waitFor("the error") { text(R.id.tvConn) == "● 指令异常" }
        assertEquals("指令失败：IOException TCP 未连接", text(R.id.tvStatus))
        // Clearing the status shows whether the second failure writes it again.
        view<TextView>(R.id.tvStatus).text = ""
        view<Button>(R.id.btnStop).performClick()
        // Waits for an empty task on io and then idles the main looper, so any status posted by
        // the second command would have appeared.
        field<ExecutorService>("io").submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        // Still empty: a second failure within three seconds is not shown.
        assertEquals("", text(R.id.tvStatus))
    }
}
