package ru.ralsavik.dns.app.ui.components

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

/**
 * Класс для загрузки изображений по URL в Html.fromHtml()
 * Используется с Coil для отображения тегов <img src="URL">
 * 
 * ВАЖНЫЙ НЮАНС: Html.fromHtml() не поддерживает suspend функции,
 * поэтому изображение загружается асинхронно через ImageLoader.enqueue()
 */
internal class CoilImageGetter(
    private val context: Context,
    private val imageLoader: ImageLoader,
    private val textView: TextView
) : Html.ImageGetter {
    
    override fun getDrawable(source: String?): Drawable? {
        // A null or blank source gets no request; Html then has no drawable for that img tag.
        if (source.isNullOrBlank()) {
            Log.w("CoilImageGetter", "Попытка загрузить изображение с пустым или null source в HtmlText.kt")
            return null
        }
        
        // Создаем пустой Drawable, который будет асинхронно заменен загруженным изображением
        // Это решение: Html.fromHtml() не может ждать suspend функции, поэтому используем
        // ImageRequest с таргетом, который обновит Drawable после загрузки
        val emptyDrawable = EmptyDrawable(textView)
        
        val request = ImageRequest.Builder(context)
            .data(source)
            .target(CoilImageGetterTarget(emptyDrawable))
            .build()
        
        imageLoader.enqueue(request)
        // Returned before the load finishes. Its bounds stay empty until setDrawable runs, so the
        // image takes no space in the text at first.
        return emptyDrawable
    }
    
    /**
     * Пустой Drawable, который будет обновлен после загрузки изображения через ImageRequest
     */
    internal class EmptyDrawable(private val textView: TextView) : Drawable() {
        private var loadedDrawable: Drawable? = null
        
        fun setDrawable(drawable: Drawable) {
            loadedDrawable = drawable
            // Bounds follow the loaded image's intrinsic size, e.g. a 200x100 result gives bounds
            // 0,0,200,100.
            // The loaded image draws within its own bounds, so it gets the same.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            invalidateSelf()
            // The text measured the image span with empty bounds: setting it again lays it out
            // with the new ones.
            textView.post { textView.text = textView.text }
        }
        
        override fun draw(canvas: Canvas) {
            // Draws nothing while no image has arrived.
            loadedDrawable?.draw(canvas)
        }
        
        /**
         * Alpha or colour filter set before the image arrives is dropped and not applied later.
         */
        override fun setAlpha(alpha: Int) {
            loadedDrawable?.alpha = alpha
        }
        
        override fun setColorFilter(colorFilter: ColorFilter?) {
            loadedDrawable?.colorFilter = colorFilter
        }
        
        override fun getOpacity(): Int {
            // Reports transparent while empty.
            return loadedDrawable?.opacity ?: PixelFormat.TRANSPARENT
        }
    }
}
