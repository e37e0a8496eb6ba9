package ru.pelraro.calendar.utils.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.utils.C;

/**
 * Хелпер для работы с диалоговыми окнами.
 *
 */

public class DialogHelper {
    
    /**
     * Создание окна с принятием решения, с кнопками "ОК" и "Отмена" 
     * 
     * @param context текущий контекст
     * @param message сообщение
     * @param labelBtnOk заголовок кнопки "Ок". Если передается пустой текст, то текст для кнопки "Ок" будет по-умолчанию.
     * @param onOk событие нажатия на кнопку "ОК"
     * @param onCancel событие нажатия на кнопку "Отмена"
     */
    public static void showConfirmDialog(final Context context, final String message, final String labelBtnOk, 
                                  final DialogInterface.OnClickListener onOk,  final DialogInterface.OnClickListener onCancel) {
        // Both dialogs share this builder, so the app's alert style is applied wherever it can be.
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(context.getString(R.string.dlg_title__attention));
            
        builder.setMessage(message);
        // The back key does not close the dialog; only the two buttons do.
        builder.setCancelable(false);
        
        String textBtnOk = labelBtnOk;
        // Both null and "" fall back to the default "OK" label.
        if (TextUtils.isEmpty(textBtnOk)) {
            textBtnOk = context.getString(R.string.btn__ok);
        }
        
        builder.setPositiveButton(textBtnOk, onOk);
        builder.setNegativeButton(context.getString(R.string.btn__cancel), onCancel);
        builder.show();
    }
    
    
    /**
     * Показать диалоговое окно с сообщением об ошибке и кнопкой "Ок"
     * 
     * @param context текущий контекст
     * @param message сообщение
     * @param onOk событие нажатия на кнопку "Ок"
     */
    public static void showErrorDialog(final Context context, final String message, final DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(context.getString(R.string.dlg_title__attention));
            
        // A null or empty message is replaced by the internal-error text, so the dialog never
        // shows without a body.
        if(!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        } else {
            builder.setMessage(context.getString(R.string.err__internal));
        }
        
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.btn__ok), onOk);

        builder.show();
    }
    
    
    /**
     * The builder constructor that takes a theme exists only from API 11. Keeping the call in its
     * own method keeps it out of the branch below 11.
     */
    @TargetApi(11)
    private static AlertDialog.Builder getBuilderForApi11(Context context) {
        return new AlertDialog.Builder(context, R.style.Calendar_Alert_Dialog);
    }
    
    
    /**
     * Создание экземпляра Builder
     * 
     * @param context текущий контекст
     * @return экземпляр Builder
     */
    public static AlertDialog.Builder createBuilder(final Context context) {
        // Below 11 the dialog is built without the app's alert style.
        if (C.OS_DEVICE < 11) {
            return new AlertDialog.Builder(context);
        } else {
            return getBuilderForApi11(context);
        }
    }
}
