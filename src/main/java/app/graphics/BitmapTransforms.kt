/*
 * Blurs a bitmap in place with RenderScript and makes scaled copies whose longer side matches a
 * target size. createScaledCopy gets its ratio from getScaleFactorToMatch.
 */
package app.graphics

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

fun Bitmap.applyBlur(context: Context, radius: Float): Bitmap {
    val rs = RenderScript.create(context)
    val tmpIn = Allocation.createFromBitmap(rs, this)
    val tmpOut = Allocation.createTyped(rs, tmpIn.type)
    // ScriptIntrinsicBlur accepts radii only in (0, 25], and the U8_4 element expects four bytes
    // per pixel.
    val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).apply {
        setRadius(radius)
        setInput(tmpIn)
        forEach(tmpOut)
    }
    // The blurred pixels overwrite the receiver, and the same instance is returned.
    tmpOut.copyTo(this)
    theIntrinsic.destroy()
    tmpIn.destroy()
    tmpOut.destroy()
    rs.destroy()
    return this
}

fun Bitmap.createScaledCopy(size: Int): Bitmap {
    val factor = getScaleFactorToMatch(size)
    return Bitmap.createScaledBitmap(this, (this.width * factor).toInt(), (this.height * factor).toInt(), false)
}

fun Bitmap.getScaleFactorToMatch(size: Int): Double {
    val max = Math.max(this.width, this.height)
    // For a 400x200 bitmap and size 100, the factor is 0.25, so the copy is 100x50. A size larger
    // than the longer side scales the bitmap up.
    return size / max.toDouble()
}
