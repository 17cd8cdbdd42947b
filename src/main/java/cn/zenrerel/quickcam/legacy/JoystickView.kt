/*
 * Draws a circular on-screen stick and turns touches into a pair of percentages. Each down or move
 * clamps the touch onto the disc and redraws the thumb there. It then reports x (right positive)
 * and y (up positive), each in -100..100, to listener. Lifting or cancelling snaps the thumb back
 * to the center and calls onRelease instead of sending a zero pair.
 */
package cn.zenrerel.quickcam.legacy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

class JoystickView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var listener: ((x: Int, y: Int) -> Unit)? = null

    private var cx = 0f; private var cy = 0f; private var radius = 0f
    private var thumbX = 0f; private var thumbY = 0f
    private var active = false

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#131A22"); style = Paint.Style.FILL }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1F2A36"); style = Paint.Style.STROKE; strokeWidth = 4f }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1F2A36"); style = Paint.Style.STROKE; strokeWidth = 2f }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#22C55E"); style = Paint.Style.FILL }
    private val thumbIdlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2C3A49"); style = Paint.Style.FILL }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cx = w / 2f; cy = h / 2f
        // This is the largest circle that fits the view, inset by 16 px so the ring stroke stays
        // inside the bounds.
        radius = min(w, h) / 2f - 16f
        thumbX = cx; thumbY = cy
    }

    override fun onDraw(canvas: Canvas) {
        // Base circle
        canvas.drawCircle(cx, cy, radius, basePaint)
        canvas.drawCircle(cx, cy, radius, ringPaint)
        // Cross hair
        canvas.drawLine(cx - radius * 0.6f, cy, cx + radius * 0.6f, cy, crossPaint)
        canvas.drawLine(cx, cy - radius * 0.6f, cx, cy + radius * 0.6f, crossPaint)
        // Thumb
        canvas.drawCircle(thumbX, thumbY, radius * 0.32f, if (active) thumbPaint else thumbIdlePaint)
    }

    var onRelease: (() -> Unit)? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                var dx = event.x - cx
                var dy = event.y - cy
                val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // A touch outside the disc is scaled back onto the rim, keeping its direction, so
                // the output never exceeds 100.
                if (dist > radius) { dx = dx / dist * radius; dy = dy / dist * radius }
                thumbX = cx + dx; thumbY = cy + dy
                active = true
                // Map: x = left/right -> [-100,100] ; y inverted -> forward positive
                val xv = ((dx / radius) * 100f).toInt().coerceIn(-100, 100)
                val yv = ((-dy / radius) * 100f).toInt().coerceIn(-100, 100)
                listener?.invoke(xv, yv)
                invalidate()
                // Returning true on the down event keeps the later move and up events coming to
                // this view.
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                thumbX = cx; thumbY = cy; active = false
                invalidate()
                onRelease?.invoke()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
