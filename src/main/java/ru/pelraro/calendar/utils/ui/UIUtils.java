package ru.pelraro.calendar.utils.ui;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Color;
import ru.pelraro.calendar.utils.C;

/**
 * Вспомогательные методы для работы с View.
 * 
 */

public class UIUtils {
	
	/**
	 * Установка backgroundDrawable c учетом версии ОС
	 * 
	 * @param view вью, для которой нужно установить backgroundDrawable
	 * @param drawable backgroundDrawable
	 */
	public static void setBackgroundDrawable(final View view, final Drawable drawable) {
		// View.setBackground exists only from API 16. Older levels use the earlier
		// setBackgroundDrawable.
		if (C.OS_DEVICE >= 16) {
			setBackgroundDrawable16(view, drawable);
        } else {
        	view.setBackgroundDrawable(drawable);
        }
	}

	/**
     * Получить текст вью, для дальнейшего сохранения
     * @param view view
     * @return текст, либо пустая строка
     */
    public static String getText(final TextView view) {
        CharSequence text = view.getText();
        
        // A null text gives "". Otherwise surrounding whitespace is dropped, so "  abc " is
        // returned as "abc".
        String field = (text != null) ? text.toString().trim() : "";
        
        return field;
    }
    
	/**
	 * Установка backgroundDrawable для API 16 и выше
	 * 
	 * @param view вью, для которой нужно установить backgroundDrawable
	 * @param drawable backgroundDrawable
	 */
	@TargetApi(16)
	private static void setBackgroundDrawable16(final View view, final Drawable drawable) {
		view.setBackground(drawable);
	}
	
	/**
     * Фон со скругленными краями
     * 
     * @param resources ресурсы
     * @param color цвет
     * @return фон со скругленными краями
     */
    public static Drawable getRoundCornerRectangle(final Resources resources, final Color color) {
    	// The entity's colour string goes through Color.parseColor, which accepts forms like
    	// "#RRGGBB" and throws IllegalArgumentException on an unknown string.
    	int cl = android.graphics.Color.parseColor(color.getColor());
    	return getRoundCornerRectangle(resources, cl);
    }
    
    /**
     * Фон со скругленными краями
     * 
     * @param resources ресурсы
     * @param color цвет
     * @return фон со скругленными краями
     */
    public static Drawable getRoundCornerRectangle(final Resources resources, final int color) {
        // The cast requires the resource to inflate to a GradientDrawable (a shape). Any other
        // drawable type throws ClassCastException.
        GradientDrawable bgShape = (GradientDrawable)resources.getDrawable(R.drawable.bg__rounded_calendar).mutate();
        bgShape.setColor(color);
        
        return bgShape;
    }
}
