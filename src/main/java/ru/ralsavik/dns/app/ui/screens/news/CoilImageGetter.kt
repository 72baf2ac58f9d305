package ru.ralsavik.dns.app.ui.screens.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.Html
import android.util.Log
import android.widget.TextView
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target

/**
 * Кастомный ImageGetter для Html.fromHtml() на основе Coil
 *
 * Использует ImageLoader для загрузки изображений в HTML-контенте
 */
internal class CoilImageGetter(
    private val textView: TextView,
    private val context: Context,
    private val imageLoader: ImageLoader
) : Html.ImageGetter {
    override fun getDrawable(source: String?): Drawable? {
        // A null or blank source returns null and starts no request.
        if (source.isNullOrBlank()) {
            Log.w("CoilImageGetter", "Попытка загрузить изображение с пустым или null source в NewsDetailScreen.kt")
            return null
        }

        // The placeholder starts with empty bounds, so the text lays out with no space for the
        // image until it loads.
        val drawable = EmptyDrawable(textView)

        // Запускаем загрузку изображения
        val request = ImageRequest.Builder(context)
            .data(source)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {
                    // Загрузка началась
                }

                override fun onSuccess(result: Drawable) {
                    drawable.setDrawable(result)
                }

                // On error no drawable is set, so the placeholder keeps drawing nothing.
                override fun onError(error: Drawable?) {
                    // Ошибка загрузки - показываем пустой контейнер
                }
            })
            .build()

        imageLoader.enqueue(request)

        return drawable
    }

    /**
     * Пустой Drawable-контейнер, который отображает изображение после загрузки
     */
    private class EmptyDrawable(private val textView: TextView) : Drawable() {
        private var loadedDrawable: Drawable? = null

        fun setDrawable(drawable: Drawable) {
            loadedDrawable = drawable
            // Bounds follow the loaded image's intrinsic size. A 640×480 result gets bounds (0, 0,
            // 640, 480).
            // The loaded image draws within its own bounds, so it gets the same.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            invalidateSelf()
            // Trigger TextView to re-layout with the new drawable bounds
            textView.post {
                // Reassigning the text makes the TextView measure its image spans again with the
                // new bounds.
                textView.text = textView.text
                textView.requestLayout()
            }
        }

        override fun draw(canvas: Canvas) {
            loadedDrawable?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {
            loadedDrawable?.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            loadedDrawable?.colorFilter = colorFilter
        }

        @Deprecated(message = "Deprecated in Java")
        override fun getOpacity(): Int = loadedDrawable?.opacity ?: PixelFormat.TRANSPARENT
    }
}
