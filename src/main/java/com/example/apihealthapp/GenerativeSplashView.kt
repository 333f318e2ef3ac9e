/*
 * Draws eight wavy rings around the view's centre that drift outward, fade as they grow, and jump
 * back to the inner radius to start again. Each onDraw reads the dark-mode setting for the stroke
 * colour, builds every ring from the shared time counter, then advances that counter and calls
 * invalidate, so each frame schedules the next. The speed therefore follows how often frames are
 * drawn, not elapsed time.
 */
package com.example.apihealthapp

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class GenerativeSplashView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    // Tiempo de la animación
    private var time = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 1. COLOR SEGÚN EL MODO OSCURO
        val isDarkMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val color = if (isDarkMode) {
            Color.parseColor("#00CCD1")
        } else {
            Color.parseColor("#1e293b")
        }
        paint.color = color

        val cx = width / 2f
        val cy = height / 2f
        val density = context.resources.displayMetrics.density

        // 2. PARÁMETROS DE LA CURVA PLANA
        val startRadius = 60f * density
        val endRadius = 110f * density

        for (i in 1..8) {
            val path = Path()

            // Desplazamiento del anillo según el tiempo, acotado por módulo
            val offset = (time * 20f + i * 18f) * density % endRadius
            val currentRadius = startRadius + offset

            // Transparencia decreciente con el desplazamiento
            val alpha = (160 * (1f - (offset / endRadius))).toInt().coerceIn(0, 160)
            paint.alpha = alpha

            // Angles 0 to 360 in steps of 3 give 121 points; the last point repeats the first
            // angle, and close() joins the outline.
            for (angle in 0..360 step 3) {
                val rad = Math.toRadians(angle.toDouble()).toFloat()

                // Radio ondulado alrededor del centro
                val turbulence = sin(rad * 25f + time * 8f) * (0.5f * density)
                val flow = sin(rad * 5f + time * 0.5f) * (1.5f * density)
                val r = currentRadius + turbulence + flow

                val x = cx + r * cos(rad)
                val y = cy + r * sin(rad)

                if (angle == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, paint)
        }

        // Avance de la animación
        time += 0.008f
        invalidate()
    }
}
