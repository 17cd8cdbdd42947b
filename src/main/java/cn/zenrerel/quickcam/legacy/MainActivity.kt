/*
 * Runs a remote control for a car reached over a Wi-Fi hotspot, with one ViewFlipper switching
 * between home (child 0), control (child 1) and diagnostics (child 2). WifiBind handles the Wi-Fi
 * connection and host lookup, LegacyLink holds the TCP session, and its Listener callbacks land
 * here and are posted to the main Handler before any view is touched. Joystick, stop and light
 * commands are built on the UI thread and run on a single worker thread, so they reach the link in
 * the order they were queued. The light level and the control-only choice are saved in the
 * "legacy" preferences and restored in onCreate.
 */
package cn.zenrerel.quickcam.legacy

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * 原厂 Quicker 兼容版主界面（单 Activity + ViewFlipper：主页 / 控制页 / 诊断页）。
 *
 * ★ 默认“仅控制模式”（不开启画面），可用按钮切换到“控制+视频”，所选模式会被记住。
 * ★ 车灯：点按=开/关；长按=逐级调亮度；拖动条无级调光（0~255），亮度会被记住。
 */
class MainActivity : Activity(), LegacyLink.Listener {

    // =========================== 成员 ===========================

    private val main = Handler(Looper.getMainLooper())
    /**
     * Single worker thread for every blocking link call (drive, stop, light) and for the photo
     * write, which keeps them in submission order; onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()

    private lateinit var link: LegacyLink
    private lateinit var wifi: WifiBind

    // 视图（主界面 / 控制页 合集：同一 MainActivity 上用 ViewFlipper 切，不另开 Activity）
    private lateinit var flipper: ViewFlipper
    private lateinit var tvHomeMsg: TextView
    private lateinit var tvConn: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvVideoHint: TextView
    private lateinit var video: FrameView
    private lateinit var joystick: JoystickView
    private lateinit var btnStop: Button
    private lateinit var btnLed: Button
    private lateinit var btnSnap: Button
    private lateinit var btnDiag: Button
    private lateinit var btnVideo: Button
    private lateinit var btnModeCtrl: Button
    private lateinit var btnModeFull: Button
    private lateinit var sbLed: SeekBar
    private lateinit var tvLedVal: TextView
    private lateinit var tvDiag: TextView

    // 状态
    @Volatile private var jx = 0
    /**
     * Latest joystick offsets, together with jx above, written by the joystick listener; sendDrive
     * copies both before computing angle and speed.
     */
    @Volatile private var jy = 0
    /**
     * True while the stick is held. The first move after a release sets it and starts the resend
     * loop; release, the stop button, leaving the page and onPause clear it.
     */
    @Volatile private var joystickActive = false
    /**
     * Handle of the posted resend Runnable so stopDriveTick can remove it from the main Handler;
     * null when no loop is scheduled.
     */
    private var driveTick: Runnable? = null

    /**
     * Throttle flag for slider drags: while it is set, further progress changes only update
     * ledLevel, and the send already scheduled picks up the newest value.
     */
    private var ledSendPending = false
    /**
     * Position in ledSteps for long-press cycling; toggleLed sets it to 0 or 3 so the next long
     * press continues from the matching step.
     */
    private var ledStepIdx = 3                       // 默认 3 = 关
    /**
     * A value of 0 counts as off for the button text and background; every value loaded from
     * preferences or taken from the slider is clamped to 0..255.
     */
    private var ledLevel = 0                         // 0~255
    private val ledSteps = intArrayOf(255, 160, 80, 0)   // 长按切档：满→半→弱→关

    /**
     * Whether frames are wanted in the current session; enterControl sets it to the opposite of
     * controlOnly each time the control page opens.
     */
    @Volatile private var videoOn: Boolean = true
    @Volatile private var controlOnly: Boolean = true  // 默认 控制模式
    /**
     * Time of the last error shown, so failures update the UI at most once per 3 seconds.
     */
    private var lastCmdErrAt = 0L
    /**
     * Latest stats from the video view; a width of 0 means no frame size is known, and the size is
     * then left out of the status text.
     */
    private var fps = 0
    private var frameW = 0
    private var frameH = 0

    // =========================== 生命周期 ===========================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        link = LegacyLink()
        link.listener = this
        wifi = WifiBind(this)

        // 视图
        flipper = findViewById(R.id.flipper)
        tvHomeMsg = findViewById(R.id.tvHomeMsg)
        tvConn = findViewById(R.id.tvConn)
        tvStatus = findViewById(R.id.tvStatus)
        tvVideoHint = findViewById(R.id.tvVideoHint)
        video = findViewById(R.id.video)
        joystick = findViewById(R.id.joystick)
        btnStop = findViewById(R.id.btnStop)
        btnLed = findViewById(R.id.btnLed)
        btnSnap = findViewById(R.id.btnSnap)
        btnDiag = findViewById(R.id.btnDiag)
        btnVideo = findViewById(R.id.btnVideo)
        btnModeCtrl = findViewById(R.id.btnModeCtrl)
        btnModeFull = findViewById(R.id.btnModeFull)
        sbLed = findViewById(R.id.sbLed)
        tvLedVal = findViewById(R.id.tvLedVal)
        tvDiag = findViewById(R.id.tvDiag)

        // 车灯初始亮度（上次记忆的值）
        ledLevel = getSharedPreferences("legacy", MODE_PRIVATE).getInt("ledLevel", 0).coerceIn(0, 255)
        // The slider listener is only attached further down, so restoring the saved level here
        // sends nothing to the car.
        sbLed.progress = ledLevel
        renderLed()

        // 亮度条无级调光
        sbLed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                // While dragging, only the throttled queueLed send happens; onStopTrackingTouch
                // then calls applyLed, which saves and sends the final value.
                if (fromUser) { ledLevel = p.coerceIn(0, 255); renderLed(); queueLed() }
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) { ledLevel = s.progress.coerceIn(0, 255); applyLed() }
        })

        // 模式（控制 / 完整），默认 控制
        controlOnly = getSharedPreferences("legacy", MODE_PRIVATE).getBoolean("controlOnly", true)
        // Paints the mode buttons from the saved choice before any click.
        renderModeBtns()
        btnModeCtrl.setOnClickListener { setMode(true) }
        btnModeFull.setOnClickListener { setMode(false) }

        // ===== 主页 =====
        findViewById<Button>(R.id.btnApConnect).setOnClickListener {
            // Request code 100 is matched in onRequestPermissionsResult, which continues with
            // startApConnect once the permission is granted.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 100)
            } else startApConnect()
        }
        findViewById<Button>(R.id.btnApManual).setOnClickListener {
            // 我已用系统「连接 Quicker」：确保进程绑到 WiFi，再进控制页
            if (!wifi.bindExistingWifi()) {
                tvHomeMsg.text = "未检测到已连接的 WiFi：请先在系统设置连接 Quicker（密码 12345678）"
                return@setOnClickListener
            }
            // 进入前先确认当前连的是 Quicker 热点
            val ssid = wifi.currentSsid()
            // A null SSID is let through, so entry is refused only when a name is known and
            // differs from Quicker.
            if (ssid != null && ssid != "Quicker") {
                tvHomeMsg.text = "当前 WiFi 是「$ssid」，不是原厂小车热点 Quicker；请先在系统设置切换后再进入"
                return@setOnClickListener
            }
            enterControl()
        }

        // ===== 控制页 =====
        findViewById<Button>(R.id.btnCtrlBack).setOnClickListener { leaveControl() }

        // Every move updates the offsets, but only the first move after a release sends at once
        // and starts the resend loop; later moves are picked up by the next tick.
        joystick.listener = { x, y ->
            jx = x
            jy = y
            if (!joystickActive) {
                joystickActive = true
                sendDrive()
                startDriveTick()
            }
        }
        joystick.onRelease = {
            joystickActive = false
            stopDriveTick()
            sendStop()
        }

        // Clearing joystickActive before removing the tick means a tick already in the queue
        // returns without resending.
        btnStop.setOnClickListener { joystickActive = false; stopDriveTick(); sendStop(); toast("已急停") }
        // 车灯：按钮点=开/关（0 与 255 切换）；长按=逐级调亮度；下方拖动条无级调光
        btnLed.setOnClickListener { toggleLed() }
        btnLed.setOnLongClickListener { cycleLed(); true }
        btnSnap.setOnClickListener { takeSnap() }
        // The diagnostics text is a snapshot built on entry and on reconnect; it is not refreshed
        // while the page stays open.
        btnDiag.setOnClickListener { flipper.displayedChild = 2; renderDiag() }
        btnVideo.setOnClickListener { toggleVideo() }

        // 诊断页
        findViewById<Button>(R.id.btnDiagBack).setOnClickListener { flipper.displayedChild = 1 }
        findViewById<Button>(R.id.btnReconnect).setOnClickListener {
            toast("重新连接…")
            video.reset()
            // Passes a lambda that asks WifiBind for the host rather than a fixed address string.
            link.start { wifi.resolveHost() }
            renderDiag()
        }

        video.onFirstFrame = { tvVideoHint.visibility = View.GONE }
        // Each stats report stores fps and frame size, then redraws the status line.
        video.onStats = { f, w, h ->
            fps = f; frameW = w; frameH = h
            renderStatus()
        }
    }

    // =========================== 权限回调 ===========================

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because one permission was requested; an empty result
        // array falls through to the message.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startApConnect()
            else tvHomeMsg.text = "需要定位权限才能自动连接热点；也可手动连 Quicker 后选“直接进入”"
        }
    }

    private fun startApConnect() {
        tvHomeMsg.text = "正在请求连接 Quicker…请在系统弹窗中确认连接"
        // First callback runs on success and opens the control page; second shows the failure text
        // on the home page.
        wifi.connect(
            {
                tvHomeMsg.text = ""
                enterControl()
            },
            { msg -> tvHomeMsg.text = msg }
        )
    }

    // =========================== 控制页 进入 / 退出 ===========================

    private fun enterControl() {
        flipper.displayedChild = 1
        // Clears stats so the status line does not show numbers from a previous session.
        fps = 0; frameW = 0; frameH = 0
        sbLed.progress = ledLevel
        // Video follows the remembered mode each time the page opens; the video button can change
        // it later in the session.
        videoOn = !controlOnly
        link.videoEnabled = videoOn
        renderLed()   // 刷新车灯按钮/百分比
        renderVideoBtn()
        video.reset()
        tvConn.text = "● 连接中"
        tvConn.setTextColor(Color.parseColor("#8B98A5"))
        tvStatus.text = "TCP ${wifi.resolveHost()}:10000 · ${if (videoOn) "等待视频…" else "仅控制模式"}"
        tvVideoHint.text =
            if (videoOn) "正在连接小车 TCP 10000 端口…（原厂固件 V1.0/V1.1）"
            else "仅控制模式 · 画面未开启\n点下方“视频”按钮可开启画面"
        tvVideoHint.visibility = View.VISIBLE
        link.start { wifi.resolveHost() }
    }

    private fun leaveControl() {
        joystickActive = false
        stopDriveTick()
        sendStop()
        // 让 STOP 帧有时间发出去再关 socket
        main.postDelayed({
            link.stop()
            video.reset()
        }, 150)
        // 释放 WiFi 进程绑定
        wifi.release()
        flipper.displayedChild = 0
    }

    // =========================== 摇杆发送 ===========================

    /** 摇杆按住期间每 200ms 重发一次行驶指令。 */
    private fun startDriveTick() {
        // Removing any earlier loop first keeps at most one tick Runnable posted.
        stopDriveTick()
        val r = object : Runnable {
            override fun run() {
                // The flag is checked on every run, so a tick still queued after release ends the
                // loop instead of resending.
                if (!joystickActive) return
                sendDrive()
                main.postDelayed(this, 200)
            }
        }
        driveTick = r
        // The first resend comes 200 ms after the immediate sendDrive made by the listener.
        main.postDelayed(r, 200)
    }

    private fun stopDriveTick() {
        driveTick?.let { main.removeCallbacks(it) }
        driveTick = null
    }

    private fun sendDrive() {
        val x = jx
        val y = jy
        val mag = hypot(x.toDouble(), y.toDouble())
        // Offsets closer than 8 to the centre count as neutral and send a stop instead of a drive.
        if (mag < 8) { sendStop(); return }
        // 角度 = atan2(-x, y)（度）；速度 1~10
        val angle = Math.toDegrees(atan2(-x.toDouble(), y.toDouble())).roundToInt()
        // Example: x=30, y=40 gives magnitude 50, angle atan2(-30, 40) = -36.87° → -37 and speed
        // round(5.0) = 5; magnitude 8.2 rounds to 1, magnitude 120 gives 12, clamped to 10.
        val speed = (mag / 10).roundToInt().coerceIn(1, 10)
        io.execute {
            try { link.drive(angle, speed) } catch (e: Exception) { cmdError(e) }
        }
    }

    private fun sendStop() {
        io.execute {
            // Stop is written twice in a row; if the first write throws, the second is skipped and
            // the error goes to cmdError.
            try { link.stopCar(); link.stopCar() } catch (e: Exception) { cmdError(e) }
        }
    }

    /**
     * Called on the io thread. The 3-second check drops repeated errors, and the view update is
     * posted to the main thread.
     */
    private fun cmdError(e: Exception) {
        val now = System.currentTimeMillis()
        if (now - lastCmdErrAt > 3000) {
            lastCmdErrAt = now
            main.post {
                tvConn.text = "● 指令异常"
                tvConn.setTextColor(Color.parseColor("#EF4444"))
                tvStatus.text = "指令失败：${e.javaClass.simpleName} ${e.message ?: ""}"
            }
        }
    }

    // =========================== 模式开关 ===========================

    private fun setMode(ctrlOnly: Boolean) {
        controlOnly = ctrlOnly
        // Saves the choice at once; it takes effect on the next enterControl, while the running
        // session keeps its current videoOn.
        getSharedPreferences("legacy", MODE_PRIVATE).edit().putBoolean("controlOnly", ctrlOnly).apply()
        renderModeBtns()
    }

    private fun renderModeBtns() {
        btnModeCtrl.setBackgroundResource(if (controlOnly) R.drawable.bg_btn_active else R.drawable.bg_btn)
        btnModeFull.setBackgroundResource(if (controlOnly) R.drawable.bg_btn else R.drawable.bg_btn_active)
        btnModeCtrl.setTypeface(null, if (controlOnly) Typeface.BOLD else Typeface.NORMAL)
        btnModeFull.setTypeface(null, if (!controlOnly) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * 画面开关：切换视频接收，并同步记忆默认模式。
     * 关闭时给提示文字说明仅控制模式。
     */
    private fun toggleVideo() {
        // Flipping video also rewrites the saved mode, so the choice carries into the next
        // session; both branches reset the view so no old frame stays on screen.
        videoOn = !videoOn
        link.videoEnabled = videoOn
        setMode(!videoOn)   // 同步记忆默认模式
        renderVideoBtn()
        if (videoOn) {
            video.reset()
            tvVideoHint.text = "正在接收画面…"
            tvVideoHint.visibility = View.VISIBLE
        } else {
            video.reset()
            tvVideoHint.text = "仅控制模式 · 画面已关闭\n遥控控制不受影响"
            tvVideoHint.visibility = View.VISIBLE
        }
        renderStatus()
    }

    private fun renderVideoBtn() {
        btnVideo.setBackgroundResource(if (videoOn) R.drawable.bg_btn_active else R.drawable.bg_btn)
        btnVideo.text = if (videoOn) "视频·开启（控制+视频）" else "视频·关闭（仅控制）"
    }

    // =========================== 车灯（亮度 0~255） ===========================

    /** 按钮点：开/关切换（0 ⇄ 255）。 */
    private fun toggleLed() {
        // Any non-zero level turns the light off and 0 goes to full 255; the step index is
        // matched, where 3 is the 0 step and 0 is the 255 step.
        ledLevel = if (ledLevel > 0) 0 else 255
        ledStepIdx = if (ledLevel <= 0) 3 else 0
        applyLed()
    }

    /** 长按按钮：逐级调亮（满→半→弱→关 循环）。 */
    private fun cycleLed() {
        // From index 3 (off) long presses give 255, 160, 80, then 0 again. Slider drags do not
        // move the index, so cycling continues from the last step set by the button.
        ledStepIdx = (ledStepIdx + 1) % ledSteps.size
        ledLevel = ledSteps[ledStepIdx]
        applyLed()
        toast("车灯亮度 $ledLevel/255（也可拖动亮度条无级调光）")
    }

    private fun queueLed() {
        // Sends at most one light command per 100 ms during a drag; the level is read when the
        // delayed block runs, so the newest value goes out.
        if (ledSendPending) return
        ledSendPending = true
        main.postDelayed({
            ledSendPending = false
            val v = ledLevel
            io.execute { try { link.led(v) } catch (e: Exception) { cmdError(e) } }
        }, 100)
    }

    private fun applyLed() {
        // Saves, redraws and sends at once; used for taps, long presses and the end of a drag.
        getSharedPreferences("legacy", MODE_PRIVATE).edit().putInt("ledLevel", ledLevel).apply()
        renderLed()
        io.execute { try { link.led(ledLevel) } catch (e: Exception) { cmdError(e) } }
    }

    private fun renderLed() {
        btnLed.setBackgroundResource(if (ledLevel > 0) R.drawable.bg_btn_active else R.drawable.bg_btn)
        btnLed.text = if (ledLevel > 0) "车灯·开" else "车灯·关"
        // Writes progress only when it differs; a change made from code reports fromUser = false,
        // so the slider listener queues no extra send.
        if (sbLed.progress != ledLevel) sbLed.progress = ledLevel
        // Example: level 160 gives 160 × 100 / 255 = 62.7, shown as 63%.
        tvLedVal.text = "${(ledLevel * 100f / 255f).roundToInt()}%"
    }

    // =========================== 拍照（保存当前帧到相册 Pictures/ROVERKIT） ===========================

    private fun takeSnap() {
        val jpeg = video.lastJpeg
        // lastJpeg holds the bytes of the most recent frame; null means no frame has arrived yet.
        if (jpeg == null) { toast("还没有收到视频帧，无法拍照"); return }
        io.execute {
            try {
                val name = "IMG_${System.currentTimeMillis()}.jpg"
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ROVERKIT")
                }
                // A null insert result is turned into an exception so it reaches the catch and the
                // failure toast.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: throw RuntimeException("相册写入失败")
                // use closes the output stream after the single write.
                contentResolver.openOutputStream(uri)?.use { it.write(jpeg) }
                main.post { toast("已保存到相册 Pictures/ROVERKIT/$name") }
            } catch (e: Exception) {
                main.post { toast("拍照失败：${e.message}") }
            }
        }
    }

    // =========================== LegacyLink.Listener ===========================

    override fun onFrame(jpeg: ByteArray, width: Int, height: Int) {
        video.submit(jpeg)
    }

    override fun onConnected(host: String) {
        // After a connect, the car is told to stop and the saved light level is resent;
        // runCatching ignores failures of either call.
        main.post {
            tvConn.text = "● 已连接"
            tvConn.setTextColor(Color.parseColor("#22C55E"))
            renderStatus()
            // 连上后：停车并恢复车灯亮度
            io.execute {
                runCatching { link.stopCar() }
                runCatching { link.led(ledLevel) }
            }
        }
    }

    override fun onDisconnected(reason: String) {
        // The status text shows the reason the link reported, and the hint text differs depending
        // on whether video is on.
        main.post {
            tvConn.text = "● 连接断开"
            tvConn.setTextColor(Color.parseColor("#EF4444"))
            tvStatus.text = "控制链路断开：$reason · 自动重连中…注意：原厂固件断线后可能保持最后速度，请靠近小车断电保护"
            tvVideoHint.text = (if (videoOn) "控制链路断开，自动重连中…\n" else "仅控制模式 · 控制链路断开，自动重连中…\n") + reason
            tvVideoHint.visibility = View.VISIBLE
        }
    }

    // =========================== 渲染/诊断 ===========================

    private fun renderStatus() {
        val now = System.currentTimeMillis()
        // Video counts as live if a frame arrived within the last 3 seconds. The connection label
        // is rewritten only while the link reports connected, so the disconnect label set in
        // onDisconnected stays.
        val videoOk = now - video.lastFrameAt < 3_000
        if (link.connected) {
            tvConn.text = if (videoOk) "● 直连在线" else "● 已连接·无画面"
            tvConn.setTextColor(Color.parseColor(if (videoOk) "#22C55E" else "#EAB308"))
        }
        val linkStr = if (link.connected) "TCP 已连接" else "TCP 断开"
        val vidStr = if (!videoOn) "仅控制模式" else if (videoOk) "${fps}fps" else "无画面"
        tvStatus.text = "$linkStr · $vidStr${if (frameW > 0) " · ${frameW}×${frameH}" else ""} · 原厂固件"
    }

    /** 诊断页：SSID / 网关 / 本机IP / TCP 链路 / 解析量 / 首帧前缀。回答"见不到图像"的常见原因。 */
    private fun renderDiag() {
        // Reads current values from WifiBind, LegacyLink and the video view; the decode-failure
        // count adds the link's and the view's counters.
        val ssid = wifi.currentSsid()
        val own = wifi.ownIp() ?: "--"
        val gwSrc = wifi.gatewaySource
        val gw = wifi.gatewayIp() ?: "--"
        val lastHost = link.lastHost.ifEmpty { "--" }
        val now = System.currentTimeMillis()
        val ledPct = (ledLevel * 100f / 255f).roundToInt()
        val sb = StringBuilder()
        sb.append("WiFi SSID：${ssid ?: "--"}")
        if (ssid != null && ssid != "Quicker") sb.append("  ⚠ 不是 Quicker 热点")
        sb.append('\n')
        sb.append("网关来源：$gwSrc\n")
        sb.append("网关（小车 IP）：$gw（默认 192.168.4.1）\n")
        sb.append("实际连接主机：$lastHost:10000\n")
        sb.append("本机 IP：$own（应为 192.168.4.x）\n")
        sb.append("TCP 链路：${if (link.connected) "已连接" else "未连接"}\n")
        sb.append("重连次数：${link.reconnectCount} · 会话次数：${link.sessionCount}\n")
        if (link.connected && link.connectedAt > 0)
            sb.append("本次已连接：${fmtDuration(now - link.connectedAt)}\n")
        if (link.lastDropAt > 0)
            sb.append("最近断开：${fmtTime(link.lastDropAt)} · ${link.dropReason.ifEmpty { "无" }}\n")
        sb.append("接入模式：${if (!link.videoEnabled) "仅控制（不解码画面，控制最稳）" else "控制+视频"}\n")
        sb.append("车灯亮度：$ledLevel/255（${ledPct}%）\n")
        sb.append("最近错误：${link.lastError.ifEmpty { "无" }}\n")
        sb.append("视频：${fps}fps ${if (frameW > 0) "${frameW}×$frameH" else ""}\n")
        sb.append("接收字节：${link.rxBytes}\n")
        sb.append("已解析帧：${link.framesRx} · 解码失败：${link.decodeFail + video.decodeFail}\n")
        sb.append("首帧前缀：${link.firstPrefix.ifEmpty { "未收到帧" }}\n\n")
        sb.append("排查提示：\n")
        sb.append("1. SSID 不是 Quicker → 手机连错热点；\n")
        sb.append("2. 网关来源“未取到”、本机无 192.168.4.x → DHCP 未完成，稍候按“重新连接”；\n")
        sb.append("3. 实际连接主机若是 127.0.0.1 / localhost → 说明未绑定到小车 WiFi，请退出后重连热点；\n")
        sb.append("4. Connection refused → 原厂固件只允许 1 个客户端，请关闭原厂 Quicker APP 或其他占用连接的设备；\n")
        sb.append("5. 若小车已刷网站新固件（roverkit_fw），请改用「ROVERKIT 视觉小车」App。")
        tvDiag.text = sb.toString()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** HH:mm:ss 时间戳 */
    private fun fmtTime(ms: Long): String =
        java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(ms))

    /** x分xx秒 */
    private fun fmtDuration(ms: Long): String {
        // Example: 125000 ms gives s=125, m=2, r=5 and the text 2分05秒; zero or a negative duration
        // gives --.
        if (ms <= 0) return "--"
        val s = ms / 1000; val m = s / 60; val r = s % 60
        return "%d分%02d秒".format(m, r)
    }

    // =========================== 生命周期收尾 ===========================

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back from control leaves the session and back from diagnostics returns to control; only
        // the home page lets the system handle it.
        when (flipper.displayedChild) {
            1 -> leaveControl()
            2 -> flipper.displayedChild = 1
            else -> super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // 切后台就不再发指令，直接 STOP
        if (flipper.displayedChild == 1) {
            joystickActive = false
            stopDriveTick()
            sendStop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stop is sent straight from the main thread here, because shutdownNow below discards
        // tasks still queued on io.
        runCatching { link.stopCar() }
        link.stop()
        video.reset()
        wifi.release()
        io.shutdownNow()
    }
}
