package cc.slo.quest.wheel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val amount = activity.findViewById<AmountGoldTextView>(R.id.amountText)
    private val start = activity.findViewById<Button>(R.id.btnStart)

    private fun credits() = amount.text.toString().toInt()

    private fun spinToTheEnd() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    private fun render(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    // The colour of the wheel just below its pointer, between the centre and the numbers.
    private fun colourUnderPointer(wheel: View): Int {
        val radius = minOf(wheel.width, wheel.height) / 2
        return render(wheel).getPixel(wheel.width / 2, wheel.height / 2 - radius * 2 / 5)
    }

    @Test
    fun spinCostsACreditAndAddsTheLandedNumber() {
        assertEquals(10, credits())
        start.performClick()
        assertEquals(9, credits())
        start.performClick()
        assertEquals(9, credits())

        spinToTheEnd()
        val wheel = activity.findViewById<LuckyWheelView>(R.id.luckyWheelView)
        val landed = activity.data.filter { it.color == colourUnderPointer(wheel) }
        assertTrue(landed.isNotEmpty())
        assertEquals(9 + (landed[0].topText.toIntOrNull() ?: 0), credits())

        start.performClick()
        assertEquals(8 + (landed[0].topText.toIntOrNull() ?: 0), credits())
    }

    @Test
    fun theLastCreditSpinsThenEachPressWarns() {
        amount.text = "1"
        start.performClick()
        assertEquals(0, credits())
        spinToTheEnd()
        amount.text = "0"
        start.performClick()
        start.performClick()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Not enough credits", ShadowToast.getTextOfLatestToast())
        assertEquals(0, credits())
    }

    @Test
    fun wheelStopsWithTheTargetUnderThePointerAndReportsIt() {
        val wheel = LuckyWheelView(activity, null)
        wheel.setData(activity.data)
        wheel.setRound(5)
        wheel.layout(0, 0, 400, 400)
        val reported = ArrayList<Int>()
        wheel.setLuckyRoundItemSelectedListener(object :
            LuckyWheelView.LuckyRoundItemSelectedListener {
            override fun LuckyRoundItemSelected(index: Int) {
                reported.add(index)
            }
        })
        for (target in listOf(0, 7)) {
            wheel.startLuckyWheelWithTargetIndex(target)
            spinToTheEnd()
            assertEquals(activity.data[target].color, colourUnderPointer(wheel))
        }
        assertEquals(listOf(0, 7), reported)
    }

    @Test
    fun everySegmentCanBeTheTarget() {
        val getRandomIndex = MainActivity::class.java.getDeclaredMethod("getRandomIndex")
        getRandomIndex.isAccessible = true
        val picked = (1..500).map { getRandomIndex.invoke(activity) as Int }.toSet()
        assertEquals((0..7).toSet(), picked)
    }

    @Test
    fun goldCreditsAreDrawnOverAWhiteOutline() {
        amount.textSize = 60f
        amount.measure(0, 0)
        amount.layout(0, 0, amount.measuredWidth, amount.measuredHeight)
        val bitmap = render(amount)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val white = pixels.count { Color.red(it) > 240 && Color.green(it) > 240 && Color.blue(it) > 240 }
        val gold = pixels.count {
            Color.red(it) > 190 && Color.green(it) in 150..225 && Color.blue(it) < 60
        }
        assertTrue("white outline pixels: $white", white > 0)
        assertTrue("gold fill pixels: $gold", gold > 0)
    }
}
