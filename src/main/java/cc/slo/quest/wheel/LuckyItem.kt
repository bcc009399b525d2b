package cc.slo.quest.wheel

/**
 * One segment of the wheel: topText is drawn on it, color fills it.
 */
class LuckyItem {
    var topText: String = ""
    var color: Int = 0
}
