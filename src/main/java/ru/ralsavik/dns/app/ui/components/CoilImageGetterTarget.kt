package ru.ralsavik.dns.app.ui.components

import android.graphics.drawable.Drawable
import coil.target.Target

/**
 * Таргет для загрузки изображения и обновления EmptyDrawable
 */
internal class CoilImageGetterTarget(
    private val drawable: CoilImageGetter.EmptyDrawable
) : Target {
    /**
     * The loading placeholder is ignored, so nothing shows until success.
     */
    override fun onStart(placeholder: Drawable?) {
    }
    
    /**
     * Fills the placeholder that was already handed back to Html.
     */
    override fun onSuccess(result: Drawable) {
        drawable.setDrawable(result)
    }
    
    override fun onError(error: Drawable?) {
        // Ошибка загрузки - оставляем пустой Drawable
    }
}
