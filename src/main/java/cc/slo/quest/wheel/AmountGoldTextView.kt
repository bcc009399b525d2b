/*
 * Shows text in gold with a white outline by drawing it twice in onDraw: first as a white stroke,
 * then as a vertical gold gradient fill with a soft drop shadow on top. The two private helpers
 * switch the shared text paint between these states. Because of that, each pass must set every
 * paint property it needs.
 */
package cc.slo.quest.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class AmountGoldTextView : AppCompatTextView {

    private fun setPaintToOutline() {
        paint.apply {
            style = Paint.Style.STROKE
            strokeWidth = 4.0f
            isAntiAlias = true
        }
        setTextColor(0xFFFFFFFF.toInt())
        // The shader is cleared so the stroke uses the plain white colour rather than the gradient
        // left from the fill pass.
        paint.shader = null
    }

    private fun setPaintToRegular() {
        paint.apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            strokeWidth = 0.0f
            // The gradient runs from y 0 to textSize and is clamped beyond that, so glyph parts
            // outside that band take the end colours.
            shader = LinearGradient(
                0.0f,
                0.0f,
                0.0f,
                textSize,
                Color.parseColor("#ffd700"),
                Color.parseColor("#ccac00"),
                Shader.TileMode.CLAMP
            )
        }
        // Nothing clears this shadow layer, so from the second draw onward the outline pass also
        // carries it.
        setShadowLayer(4.0f, 0.0f, 4.0f, Color.argb(64, 0, 0, 0))

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The outline state is set before measuring, so layout sees the same paint state as the
        // first draw pass.
        setPaintToOutline()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        setPaintToOutline()
        super.onDraw(canvas)
        setPaintToRegular()
        super.onDraw(canvas)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

}
