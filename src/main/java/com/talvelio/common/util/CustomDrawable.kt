/*
 * Builds drawables and bitmaps for the UI: rounded and pill-shaped rectangles, linear and circular
 * progress layers, numbered badges, an arrow path fitted to a rectangle, circular crops and a
 * three-state button background, plus a colour blend and memory-saving bitmap decoding. The
 * progress builders and SetProgress work as a pair: the builders tag layers with the platform
 * background and progress ids, and SetProgress finds the progress layer by that id to set its clip
 * level. The two ReSampled decoders each run a bounds-only decode, pass the measured size to
 * calculateInSampleSize, then decode again with the chosen power-of-two step. Some helpers read
 * scale and language settings from ZApplication.
 */
package com.talvelio.common.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.Gravity
import android.widget.Button

object CustomDrawable {

    /**
     * Blends in HSV space, moving hue, saturation and value each in a straight line from a toward
     * b; proportion 0 returns a's colour, 1 returns b's, and hues 0 and 120 at 0.5 give hue 60.
     */
    fun InterpolateColor(a: Int, b: Int, proportion: Float): Int {
        val hsva = FloatArray(3)
        val hsvb = FloatArray(3)
        Color.colorToHSV(a, hsva)
        Color.colorToHSV(b, hsvb)
        for (i in 0..2) {
            hsvb[i] = hsva[i] + (hsvb[i] - hsva[i]) * proportion
        }
        return Color.HSVToColor(hsvb)
    }

    fun FullRoundRectangle(width: Int, height: Int, color: Int): Drawable {
        val rect = GradientDrawable()
        rect.shape = GradientDrawable.RECTANGLE
        rect.setSize(width, height)
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left; half the height on every corner gives fully round ends, so height 40 yields
        // radius 20.
        rect.cornerRadii = floatArrayOf(
            (height / 2.0f), (height / 2.0f), (height / 2.0f), (height / 2.0f),
            (height / 2.0f), (height / 2.0f), (height / 2.0f), (height / 2.0f)
        )
        rect.setColor(color)
        return rect
    }

    fun RoundRectangle(color: Int, radius: Float = 0f, radii: IntArray? = null): Drawable {
        val rect = GradientDrawable()
        rect.shape = GradientDrawable.RECTANGLE

        // When given, radii must hold at least four entries, one per corner in the order top-left,
        // top-right, bottom-right, bottom-left, each used for both the x and y radius; otherwise
        // every corner gets radius, and the default 0 gives square corners.
        if (radii != null) {
            rect.cornerRadii = floatArrayOf(
                radii[0].toFloat(),
                radii[0].toFloat(),
                radii[1].toFloat(),
                radii[1].toFloat(),
                radii[2].toFloat(),
                radii[2].toFloat(),
                radii[3].toFloat(),
                radii[3].toFloat()
            )
        } else {
            rect.cornerRadii = floatArrayOf(
                radius,
                radius,
                radius,
                radius,
                radius,
                radius,
                radius,
                radius
            )
        }

        rect.setColor(color)
        return rect
    }

    fun ProgressDrawable(
        backgroundColor: Int,
        progressColor: Int,
        cornerRadius: Int
    ): Drawable {
        // Initialize a new GradientDrawable for background
        val bkgDrawable = GradientDrawable()
        bkgDrawable.shape = GradientDrawable.RECTANGLE
        bkgDrawable.cornerRadii =
            floatArrayOf(
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat()
            )
        bkgDrawable.setColor(backgroundColor)

        // Initialize a new GradientDrawable for progress bar
        val progressDrawable =
            GradientDrawable()
        progressDrawable.shape = GradientDrawable.RECTANGLE
        progressDrawable.cornerRadii =
            floatArrayOf(
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat()
            )
        progressDrawable.setColor(progressColor)

        //initialize a clip drawable for progress
        val clipDrawable =
            ClipDrawable(
                progressDrawable,
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL
            )

        //Finally return a LayerDrawable as progress bar
        val layers: Array<Drawable> =
            arrayOf(
                bkgDrawable,
                clipDrawable
            )
        val layerdr = LayerDrawable(layers)
        // These ids let a ProgressBar and SetProgress locate the two layers; index 0 is the
        // background and index 1 the clipped progress.
        layerdr.setId(0, android.R.id.background)
        layerdr.setId(1, android.R.id.progress)
        return layerdr
    }

    fun CircleProgressDrawable(
        foreground: Drawable,
        backgroundColor: Int,
        progressColor: Int
    ): Drawable {
        // Both ShapeDrawables share one OvalShape; the intrinsic size of 10 only sets a default,
        // and the layer stretches them to whatever bounds it is given.
        val shape = OvalShape()

        // Initialize a new ShapeDrawable for background
        val bkgDrawable = ShapeDrawable(shape)
        bkgDrawable.paint.color = backgroundColor
        bkgDrawable.intrinsicWidth = 10
        bkgDrawable.intrinsicHeight = 10

        // Initialize a new ShapeDrawable for progress bar
        val progressDrawable = ShapeDrawable(shape)
        progressDrawable.paint.color = progressColor
        progressDrawable.intrinsicWidth = 10
        progressDrawable.intrinsicHeight = 10

        //initialize a clip drawable for progress
        val clipDrawable =
            ClipDrawable(progressDrawable, Gravity.TOP, ClipDrawable.VERTICAL)

        //Finally return a LayerDrawable as progress bar
        val layerdr = LayerDrawable(arrayOf(bkgDrawable, clipDrawable, foreground))
        layerdr.setId(0, android.R.id.background)
        layerdr.setId(1, android.R.id.progress)
        return layerdr
    }

    /**
     * progress is a percentage: multiplying by 100 maps 0..100 onto the clip level range 0..10000,
     * so 45 shows 45 percent. d must be a LayerDrawable with a progress layer, such as one from
     * ProgressDrawable or CircleProgressDrawable; any other drawable fails on the cast or the
     * lookup.
     */
    fun SetProgress(d: Drawable, progress: Int) {
        val layerDrawable = d as LayerDrawable
        val progressBar = layerDrawable.findDrawableByLayerId(android.R.id.progress)
        progressBar.level = progress * 100
    }

    fun GetNumberedDrawable(bmp: Bitmap, number: Int): Drawable {
        // Canvas needs a mutable bitmap, so the text is drawn on an ARGB_8888 copy and bmp is left
        // untouched.
        val b = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.WHITE
        // Text scales with the image: for a 120x120 bitmap the size is 40, the centred text sits
        // at x 54, and its baseline is at y 50.
        paint.textSize = (b.height / 3).toFloat()
        paint.isAntiAlias = true
        paint.isDither = true
        val canvas = Canvas(b)
        canvas.drawText(
            StringFormatPersian.format(number, ZApplication.isFarsi),
            (b.width * 9 / 20).toFloat(),
            (b.height * 5 / 12).toFloat(),
            paint
        )
        return BitmapDrawable(ZApplication.appContext.getResources(), b)
    }

    fun GetArrowPath(rect: RectF): Path {
        // The arrow is drawn in its own units: x spans -5 to 15 and y spans 0 to 29, so its bounds
        // are 20 wide and 29 tall.
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(10f, 0f)
        path.lineTo(10f, 15f)
        path.lineTo(15f, 15f)
        path.lineTo(5f, 29f)
        path.lineTo(-5f, 15f)
        path.lineTo(0f, 15f)
        path.close()

        // compute the scale by comparing rectangle and path sizes
        val matrix = Matrix()
        val bnds = RectF()
        path.computeBounds(bnds, true)
        val sx = rect.width() / bnds.width()
        val sy = rect.height() / bnds.height()
        // Using the smaller ratio keeps the aspect and fits both sides; for a 40x29 rect, sx is 2,
        // sy is 1, and s is 1.
        val s = Math.min(sx, sy)
        // The translation runs first so that the path centre lands on the rect centre, and the
        // following scale about that same point then leaves it centred.
        matrix.postTranslate(
            rect.centerX() - bnds.centerX(),
            rect.centerY() - bnds.centerY()
        )
        matrix.postScale(s, s, rect.centerX(), rect.centerY())
        path.transform(matrix)
        return path
    }

    /**
     * options must already hold outWidth and outHeight from a bounds-only decode. The result
     * doubles while both halved sides, divided by it, still reach the request: 4000x3000 with a
     * 1000x750 request goes 1, 2, then 4, and a 4x step decodes to exactly 1000x750. An image no
     * larger than the request keeps 1.
     */
    fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        var inSampleSize = 1
        val height = options.outHeight
        val width = options.outWidth
        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            val heightRatio = height / 2
            val widthRatio = width / 2

            // Choose the largest power of two as inSampleSize value that keeps
            // both halved dimensions larger than or equal to the
            // requested height and width.
            while (heightRatio / inSampleSize >= reqHeight && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun ReSampledLargeBitmapFromFile(
        file: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels; its returned bitmap is not used.
        BitmapFactory.decodeFile(file, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        // The return is null if the file cannot be decoded.
        return BitmapFactory.decodeFile(file, options)
    }

    fun ReSampledBitmapFromResource(
        res: Resources,
        resId: Int,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeResource(
            res,
            resId, options
        )
    }


    /**
     * Returns null for null input; otherwise crops to a centred square and masks it to a circle on
     * a transparent background.
     */
    fun CircleBitmap(source: Bitmap?): Bitmap? {
        if (source != null) {
            var source = source
            var diameter = Math.min(source.width, source.height)
            if (source.width != source.height) {
                diameter = Math.min(source.width, source.height)
                // The extra length is split evenly so the crop stays centred: 300x200 gives
                // diameter 200, dx 100, and a 200x200 crop starting at x 50.
                val dx = source.width - diameter
                val dy = source.height - diameter
                source = Bitmap.createBitmap(
                    source,
                    dx / 2,
                    dy / 2,
                    source.width - dx,
                    source.height - dy
                )
            }
            val output = Bitmap.createBitmap(
                diameter, diameter,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(output)
            val paint = Paint()
            val rect = Rect(0, 0, diameter, diameter)

            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.isDither = true
            // Clears the output to fully transparent so that everything outside the circle stays
            // clear.
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = Color.parseColor("#BAB399")
            canvas.drawCircle(
                (diameter / 2).toFloat(), (diameter / 2).toFloat(),
                (diameter / 2).toFloat(), paint
            )
            // SRC_IN keeps source pixels only where the circle was drawn, so only the circle's
            // alpha matters, not its colour.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(source, rect, rect, paint)

            return output
        }
        return null
    }

    fun SetButtonDrawable(
        context: Context,
        button: Button,
        colorTop: Int,
        colorBottom: Int
    ) {
        // The enabled look is a vertical gradient from colorTop to colorBottom with a grey border;
        // the stroke width is ZApplication.psm rounded up, and the corner radius is 6 times psm,
        // truncated.
        val rectTop = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(colorTop, colorBottom)
        )
        rectTop.setStroke(
            Math.ceil(ZApplication.psm.toDouble()).toInt(), Color.rgb(100, 100, 100)
        )
        rectTop.cornerRadius = (6 * ZApplication.psm).toInt().toFloat()

        val layerTop = LayerDrawable(arrayOf<Drawable>(rectTop))

        val rectTopDisable = GradientDrawable()
        rectTopDisable.setColor(Color.rgb(200, 200, 200))
        rectTopDisable.setStroke(
            Math.ceil(ZApplication.psm.toDouble()).toInt(), Color.rgb(100, 100, 100)
        )
        rectTopDisable.cornerRadius = (6 * ZApplication.psm).toInt().toFloat()

        val layerTopDisable = LayerDrawable(arrayOf<Drawable>(rectTopDisable))

        // The pressed look is a flat colorTop with a colorBottom border, so pressing swaps the
        // gradient for a solid fill.
        val rectTopPressed = GradientDrawable()
        rectTopPressed.setColor(colorTop)
        rectTopPressed.setStroke(
            Math.ceil(ZApplication.psm.toDouble()).toInt(), colorBottom
        )
        rectTopPressed.cornerRadius = (6 * ZApplication.psm).toInt().toFloat()

        val layerTopPressed = LayerDrawable(arrayOf<Drawable>(rectTopPressed))

        // the first matching state wins, so the pressed state goes before the enabled one
        val states = StateListDrawable()
        states.addState(intArrayOf(android.R.attr.state_pressed), layerTopPressed)
        states.addState(intArrayOf(android.R.attr.state_enabled), layerTop)
        states.addState(intArrayOf(-android.R.attr.state_enabled), layerTopDisable)

        // The padding is replaced on all four sides, and minHeight 0 lets the button shrink to its
        // content plus that padding.
        val padding = (10 * ZApplication.psm).toInt()
        button.background = states
        button.setPadding(padding, padding, padding, padding)
        button.minHeight = 0
    }
}
