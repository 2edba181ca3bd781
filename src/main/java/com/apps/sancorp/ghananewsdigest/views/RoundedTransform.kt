/*
 * A Picasso transformation that draws the source through a shader into a new bitmap of the same
 * size with rounded corners, then recycles the source.
 */
package com.apps.sancorp.ghananewsdigest.views

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the corners of the image (the feed rows load it at 270x270).
 */
class RoundedTransform : Transformation {

    /**
     * In pixels, not dp; the radius is part of key(), so changing it gives separate cache entries.
     */
    private val radius = 16f

    override fun transform(source: Bitmap): Bitmap {
        val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(bitmap).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
        source.recycle()
        return bitmap
    }

    override fun key(): String = "rounded(radius=$radius)"
}
