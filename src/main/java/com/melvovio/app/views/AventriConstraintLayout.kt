/*
 * Reads styled attributes at construction to pick a plain, selected or gradient background for a
 * ConstraintLayout. Both constructors obtain the attribute array, pass it to applyAttributes and
 * then recycle it, so every read happens inside that one call. Colours come from AppPrefs keys,
 * parsed strings or resource values, and a gradient drawable, when built, replaces any plain
 * colour set earlier.
 */
package com.melvovio.app.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvovio.app.utils.StringUtil
import appsettings.AppPrefs
import resources.Styleables

class AventriConstraintLayout : ConstraintLayout {
	private var backgroundColor : Int = -1
	private var selectedBackgroundColor : Int = -1
	
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		val array = context.obtainStyledAttributes(attrs, Styleables.Loopd)
		applyAttributes(array)
		// Recycling comes only after applyAttributes because a recycled TypedArray must not be
		// read again.
		array.recycle()
	}
	
	constructor(context: Context, attrs: AttributeSet?, def:Int) : super(context, attrs, def) {
		val array = context.obtainStyledAttributes(attrs, Styleables.Loopd)
		applyAttributes(array)
		array.recycle()
	}
	
	private fun applyAttributes(array: TypedArray) {
		// A ColorDrawable already set from the layout seeds the colour, and the branches below may
		// override it.
		if (background is ColorDrawable) {
			backgroundColor = (background as ColorDrawable).color
		}
		
		if (array.hasValue(10)
			|| array.hasValue(6)
		) {
			val alphaStr = array.getString(6)
			val colorStr = array.getString(10)
			// With no alpha string the fallback is white; otherwise the string goes to
			// Color.parseColor, which throws on a malformed value.
			val defaultColor = if (StringUtil.isBlankOrNull(alphaStr)) Color.WHITE else Color.parseColor(
				alphaStr
			)
			backgroundColor = AppPrefs.getIntOrDefault(colorStr, defaultColor)
		} else if (array.hasValue(0)) {
			backgroundColor = array.getColor(0, Color.WHITE)
		} else if (array.hasValue(5)) {
			backgroundColor = Color.parseColor(array.getString(5))
		}
		
		// Color.WHITE is -1 as an int, so a resolved white equals the sentinel and is not applied
		// here.
		if (-1 != backgroundColor) {
			setBackgroundColor(backgroundColor)
		}
		
		// value is read but not applied
		if (array.hasValue(27)) {
			AppPrefs.getInt(array.getString(27)!!)
		}
		
		if (array.hasValue(34)) {
			selectedBackgroundColor = AppPrefs.getInt(array.getString(34)!!)
		} else if (array.hasValue(3)) {
			selectedBackgroundColor = array.getColor(3, Color.WHITE)
		}
		
		// Selection is checked only once, during construction, so later changes to isSelected do
		// not switch colours here.
		if (isSelected && -1 != selectedBackgroundColor) {
			setBackgroundColor(selectedBackgroundColor)
		}
		
		//gradient
		if (array.hasValue(19)
			&& (array.hasValue(16) || array.hasValue(1))
		) {
			val gradientShapeStr = array.getString(19)
			// shape codes: 0 rectangle, 1 oval, 2 line, 3 ring, -1 none
			var gradientShape = -1
			if (gradientShapeStr?.isNotEmpty() == true) {
				gradientShape = when (gradientShapeStr) {
					"RECTANGLE" -> 0
					"OVAL" -> 1
					"LINE" -> 2
					"RING" -> 3
					else -> -1
				}
			}
			
			// An empty or unrecognised shape string ends applyAttributes without building a
			// drawable.
			if (-1 == gradientShape) return
			var startColor = Color.WHITE
			if (array.hasValue(16)) {
				val startColorStr = array.getString(16)!!
				startColor = AppPrefs.getInt(startColorStr)
			} else if (array.hasValue(1)) {
				startColor = array.getColor(1, Color.WHITE)
			}
			if (array.hasValue(17)) {
				val opa = array.getInt(17, 0)
				// An opacity of zero or less leaves the start colour as it is.
				if (opa > 0) {
					startColor = DialogFactory.colorWithOpacity(startColor, opa)
				}
			}
			var conerRadius = 0
			if (array.hasValue(18)) {
				conerRadius = array.getInt(18, 0)
			}
			var strokeWidth = 0
			var strokeColor = Color.WHITE
			// A stroke needs both width and colour; if either is missing, width 0 and white are
			// passed on.
			if (array.hasValue(14) && array.hasValue(15)) {
				strokeWidth = array.getInt(14, 0)
				val strokeColorStr = array.getString(15)!!
				strokeColor = AppPrefs.getInt(strokeColorStr)
			}
			val drawable = DialogFactory.createDrawable(gradientShape, startColor, conerRadius, strokeWidth, strokeColor)
			background = drawable
		}
	}
}
