/*
 * Decodes each submitted JPEG into a bitmap on the caller's thread and posts it to the view's UI
 * thread for display. It also posts a one-time first-frame callback and a frame-rate report about
 * once per second. reset() starts a new stream, so the first-frame callback and the rate window
 * begin again.
 */
package cn.zenrerel.quickcam.legacy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.ImageView

class FrameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    @Volatile var lastJpeg: ByteArray? = null
        private set

    @Volatile var decodeFail = 0
        private set
    @Volatile var lastFrameAt = 0L
        private set
    @Volatile var frameWidth = 0
        private set
    @Volatile var frameHeight = 0
        private set
    var onFirstFrame: (() -> Unit)? = null
    var onStats: ((fps: Int, w: Int, h: Int) -> Unit)? = null

    private var firstFrameFired = false
    private var frames = 0
    private var windowStart = System.currentTimeMillis()

    fun reset() {
        lastJpeg = null
        lastFrameAt = 0L
        frameWidth = 0
        frameHeight = 0
        decodeFail = 0
        firstFrameFired = false
        frames = 0
        windowStart = System.currentTimeMillis()
        post { setImageDrawable(null) }
    }

    fun submit(jpeg: ByteArray) {
        val bmp: Bitmap? = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Data that fails to decode is only counted. The previous image, size, timestamp and
        // lastJpeg stay as they were.
        if (bmp == null) { decodeFail++; return }
        lastJpeg = jpeg
        lastFrameAt = System.currentTimeMillis()
        frameWidth = bmp.width; frameHeight = bmp.height
        post { setImageBitmap(bmp) }
        frames++
        if (!firstFrameFired) {
            firstFrameFired = true
            post { onFirstFrame?.invoke() }
        }
        val now = System.currentTimeMillis()
        if (now - windowStart >= 1000) {
            // This is frames over the elapsed window. For example, 31 frames in 1240 ms gives
            // 31000 / 1240 = 25. The counter then restarts from now.
            val fps = (frames * 1000 / (now - windowStart)).toInt()
            post { onStats?.invoke(fps, bmp.width, bmp.height) }
            frames = 0; windowStart = now
        }
    }
}
