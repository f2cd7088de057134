/*
 * Builds interpolation tangents once in createMonotoneCubicSpline, then evaluates the curve
 * piecewise in interpolate. The factory computes each segment's slope and starts each inner
 * tangent as the mean of its neighbours' slopes. It then zeroes or shrinks tangents segment by
 * segment. interpolate finds the segment by a linear scan and blends its end values and tangents
 * with the Hermite basis.
 */
package com.talvelio.common.util

/**
 * A monotone cubic Hermite spline through (x, y) control points (Fritsch-Carlson tangents), so the
 * curve never overshoots: monotone y data gives a monotone curve.
 */
class Spline private constructor(private val x: FloatArray, private val y: FloatArray, private val m: FloatArray)
{
    /**
     * Inputs at or beyond the ends return the end y values, and NaN comes back unchanged. Example:
     * x [0, 1], y [0, 1] gives tangents 1 and 1, and xi 0.5 traces to 0.125 + 0.375 = 0.5.
     */
    fun interpolate(xi: Float): Float
    {
        val n = x.size
        if (xi.isNaN()) return xi
        if (xi <= x[0]) return y[0]
        if (xi >= x[n - 1]) return y[n - 1]

        var i = 0
        // The range checks above keep i + 1 within the array; an input equal to an inner knot
        // returns its y exactly.
        while (xi >= x[i + 1])
        {
            i++
            if (xi == x[i]) return y[i]
        }

        val h = x[i + 1] - x[i]
        val t = (xi - x[i]) / h
        return (y[i] * (1 + 2 * t) + h * m[i] * t) * (1 - t) * (1 - t) + (y[i + 1] * (3 - 2 * t) + h * m[i + 1] * (t - 1)) * t * t
    }

    companion object
    {
        /** @throws IllegalArgumentException for fewer than two points, x not strictly increasing or y not monotone */
        @JvmStatic
        fun createMonotoneCubicSpline(x: FloatArray, y: FloatArray): Spline
        {
            require(x.size == y.size && x.size >= 2) { "There must be at least two control points and the arrays must be of equal length." }

            val n = x.size
            val d = FloatArray(n - 1)
            val m = FloatArray(n)

            for (i in 0 until n - 1)
            {
                val h = x[i + 1] - x[i]
                require(h > 0f) { "The control points must all have strictly increasing X values." }
                d[i] = (y[i + 1] - y[i]) / h
            }

            m[0] = d[0]
            for (i in 1 until n - 1) m[i] = (d[i - 1] + d[i]) * 0.5f
            m[n - 1] = d[n - 2]

            for (i in 0 until n - 1)
            {
                // A flat segment needs both end tangents flat, or the curve would bulge between
                // equal y values.
                if (d[i] == 0f)
                {
                    m[i] = 0f
                    m[i + 1] = 0f
                }
                else
                {
                    val a = m[i] / d[i]
                    val b = m[i + 1] / d[i]
                    // A negative ratio means a tangent points against its segment's slope, as y
                    // values that rise and then fall can produce.
                    require(a >= 0f && b >= 0f) { "The control points must have monotonic Y values." }
                    val h = Math.hypot(a.toDouble(), b.toDouble()).toFloat()
                    // Ratio pairs outside a circle of radius 3 are scaled back onto it, which
                    // keeps the segment from overshooting.
                    if (h > 3f)
                    {
                        val t = 3f / h
                        m[i] = t * a * d[i]
                        m[i + 1] = t * b * d[i]
                    }
                }
            }
            return Spline(x, y, m)
        }
    }
}
