/*
 * Draws its text in two passes per frame. The first fills the glyphs with a top-to-bottom metallic
 * gradient made from metalColors. When shineProgress is above -2, a second pass draws over it with
 * a horizontal translucent band centred at that fraction of the width. Both passes set the shader
 * on the view's own text paint and clear it when they finish.
 */
package com.galvonia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class ShineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Must hold exactly four colours, because onDraw pairs them with four stop positions and
     * LinearGradient rejects arrays of different lengths.
     */
    var metalColors: IntArray = intArrayOf(
        Color.rgb(0xF8, 0xFA, 0xFC),
        Color.rgb(0xC7, 0xCE, 0xDA),
        Color.rgb(0x8E, 0x99, 0xAD),
        Color.rgb(0xE8, 0xED, 0xF5)
    )

    /** Highlight centre as a fraction of the width; values at or below -2 skip the highlight. */
    var shineProgress: Float = -10f
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout the size is zero and the gradient would have no span, so the text is drawn
        // plainly.
        if (w <= 0f || h <= 0f) { super.onDraw(canvas); return }

        val tp = paint
        tp.shader = LinearGradient(
            0f, 0f, 0f, h,
            metalColors, floatArrayOf(0f, 0.45f, 0.62f, 1f),
            Shader.TileMode.CLAMP
        )
        super.onDraw(canvas)

        if (shineProgress > -2f) {
            // The band spreads 34% of the width to each side of its centre; with w = 300 and
            // progress 0.45 the centre is 135 and the band runs from 33 to 237, with transparent
            // ends clamped outside it.
            val band = w * 0.34f
            val center = shineProgress * w
            tp.shader = LinearGradient(
                center - band, 0f, center + band, 0f,
                intArrayOf(0, Color.argb(150, 0xFF, 0xD6, 0x6A), Color.argb(235, 0xFF, 0xF8, 0xDC), Color.argb(150, 0xFF, 0xD6, 0x6A), 0),
                floatArrayOf(0f, 0.35f, 0.5f, 0.65f, 1f),
                Shader.TileMode.CLAMP
            )
            super.onDraw(canvas)
        }
        // Clears the shader so the gradient is not left on the paint after this draw.
        tp.shader = null
    }
}
