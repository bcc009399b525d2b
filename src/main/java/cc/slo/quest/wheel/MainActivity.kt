/*
 * Runs a credit-based wheel game. The activity builds eight slices, hands them to LuckyWheelView
 * and, on each button press, spends one credit and spins to a random slice. The selection callback
 * then adds that slice's number to the credit total. The credit count is kept only as the text of
 * amountText, and canScroll keeps a new spin from starting until the current one reports its
 * result.
 */
package cc.slo.quest.wheel

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cc.slo.quest.wheel.LuckyWheelView.LuckyRoundItemSelectedListener
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Random

class MainActivity : AppCompatActivity() {
    var data: ArrayList<LuckyItem> = ArrayList()
    /**
     * This flag is cleared when a spin starts. It is set again only in the selection callback or
     * when credits run out, so taps during a spin are ignored.
     */
    private var canScroll: Boolean = true

    override fun onResume() {
        super.onResume()
        window?.let {
            val decorView = it.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            it.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = it.attributes
                lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A slice with empty topText gives no credits. Every other slice's topText must parse as
        // an integer.
        var item = LuckyItem()
        item.topText = "2"
        item.color = Color.parseColor("#fbaf01")

        data.add(item)

        item = LuckyItem()
        item.topText = ""
        item.color = Color.parseColor("#e0536d")
        data.add(item)

        item = LuckyItem()
        item.topText = "2"
        item.color = Color.parseColor("#32479e")
        data.add(item)

        item = LuckyItem()
        item.topText = ""
        item.color = Color.parseColor("#4189c5")
        data.add(item)

        item = LuckyItem()
        item.topText = "3"
        item.color = Color.parseColor("#8a203e")
        data.add(item)

        item = LuckyItem()
        item.topText = ""
        item.color = Color.parseColor("#e0536d")
        data.add(item)



        item = LuckyItem()
        item.topText = "3"
        item.color = Color.parseColor("#272e3f")
        data.add(item)

        item = LuckyItem()
        item.topText = "2"
        item.color = Color.parseColor("#57ae8f")
        data.add(item)


        luckyWheelView.setData(data)
        luckyWheelView.setRound(5)


        btnStart.setOnClickListener {
            if (canScroll) {
                canScroll = false

                // amountText must hold an integer string, or toInt throws. With 3 credits, the
                // text becomes 2 and the spin starts; with 0, the toast shows and no credit is
                // taken.
                if (amountText.text.toString().toInt() >= 1) {
                    amountText.text = "${amountText.text.toString().toInt() - 1}"
                    val rand = getRandomIndex()
                    luckyWheelView.startLuckyWheelWithTargetIndex(rand)

                } else {
                    Toast.makeText(this, "Not enough credits", Toast.LENGTH_SHORT).show()
                    canScroll = true
                }
            }
        }
        // The selected index comes back from the wheel. With 2 credits and slice "3", the text
        // becomes 5. An empty slice leaves the total unchanged.
        luckyWheelView.setLuckyRoundItemSelectedListener(object : LuckyRoundItemSelectedListener {
            override fun LuckyRoundItemSelected(index: Int) {
                var sum = amountText.text.toString().toInt()
                if (data[index].topText == "") {
                    amountText.text = "$sum"
                } else {

                    amountText.text = "${sum + data[index].topText.toInt()}"

                }
                canScroll = true
            }

        })

    }

    private fun getRandomIndex(): Int {
        val rand = Random()
        // nextInt(data.size) returns 0 to size-1; with 8 items that is 0..7.
        return rand.nextInt(data.size)
    }

    private fun getRandomRound(): Int {
        val rand = Random()
        // The result is 15 to 24 inclusive.
        return rand.nextInt(10) + 15
    }
}
