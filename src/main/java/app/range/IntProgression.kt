package app.range

/**
 * The values from [first] to [last] by [step]; [last] is the last value the steps reach, not over endInclusive.
 */
public open class IntProgression(start: Int, endInclusive: Int, public val step: Int) {

    public val first: Int = start

    public val last: Int = when {
        step > 0 && start < endInclusive -> endInclusive - Math.floorMod(endInclusive - start, step)
        step < 0 && start > endInclusive -> endInclusive + Math.floorMod(start - endInclusive, -step)
        else -> endInclusive
    }

    public open fun isEmpty(): Boolean = if (step > 0) first > last else first < last
}
