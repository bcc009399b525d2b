package cc.slo.quest.wheel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * A wheel of pie segments, one per [LuckyItem], under a fixed pointer at the top. A spin turns the
 * wheel some full rounds and stops with the target segment under the pointer.
 */
class LuckyWheelView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface LuckyRoundItemSelectedListener {
        fun LuckyRoundItemSelected(index: Int)
    }

    private var items: List<LuckyItem> = emptyList()
    private var round = 0
    private var listener: LuckyRoundItemSelectedListener? = null

    // Clockwise turn of the wheel, in degrees.
    private var angle = 0f
    private val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }
    private val pointer = Path()

    fun setData(data: List<LuckyItem>) {
        items = data
        invalidate()
    }

    fun setRound(round: Int) {
        this.round = round
    }

    fun setLuckyRoundItemSelectedListener(listener: LuckyRoundItemSelectedListener) {
        this.listener = listener
    }

    fun startLuckyWheelWithTargetIndex(index: Int) {
        // Before any turn, segment i is centred (i + 0.5) segments clockwise from the top.
        val target = round * 360f + 360f - (index + 0.5f) * 360f / items.size
        ValueAnimator.ofFloat(angle % 360f, target).apply {
            duration = 4000L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                angle = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    listener?.LuckyRoundItemSelected(index)
                }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (items.isEmpty()) return
        val radius = minOf(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        val sweep = 360f / items.size
        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        textPaint.textSize = radius / 6
        items.forEachIndexed { i, item ->
            segmentPaint.color = item.color
            canvas.drawArc(oval, angle - 90f + i * sweep, sweep, true, segmentPaint)
            canvas.save()
            canvas.rotate(angle + (i + 0.5f) * sweep, cx, cy)
            canvas.drawText(item.topText, cx, cy - radius * 0.65f, textPaint)
            canvas.restore()
        }
        pointer.reset()
        pointer.moveTo(cx - radius / 10, cy - radius)
        pointer.lineTo(cx + radius / 10, cy - radius)
        pointer.lineTo(cx, cy - radius * 0.8f)
        pointer.close()
        canvas.drawPath(pointer, textPaint)
    }
}
