/*
 * Picasso transformation that paints the loaded bitmap, through a clamped shader, as a rounded
 * rectangle on a new ARGB_8888 bitmap of the same size, so pixels outside the corner arcs stay
 * transparent.
 */
package custom

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the corners of the loaded image by radius pixels.
 */
class RoundedCornerTransformation(private val radius: Int, private val corners: Corners) : Transformation {

    /**
     * The one value appears only in key(); transform rounds all four corners whatever is passed.
     */
    enum class Corners {
        ALL
    }

    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        Canvas(output).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        // Picasso expects a transformation that returns a new bitmap to recycle the source, which
        // must not be used afterwards.
        source.recycle()
        return output
    }

    override fun key(): String {
        return "rounded(radius=$radius, corners=$corners)"
    }
}
