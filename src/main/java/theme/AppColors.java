package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.melvovio.app.TCApplication;

/**
 * Colours of the app theme by name: a colour resource of that name, else the theme attribute of
 * that name (for example colorPrimaryDark), else black.
 */
public class AppColors {

    public static int getColor(String name) {
        Context context = TCApplication.getInstance();
        if (context == null) {
            return Color.BLACK;
        }
        int colorId = context.getResources().getIdentifier(name, "color", context.getPackageName());
        if (colorId != 0) {
            return ContextCompat.getColor(context, colorId);
        }
        int attrId = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (attrId != 0) {
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attrId});
            try {
                return a.getColor(0, Color.BLACK);
            } finally {
                a.recycle();
            }
        }
        return Color.BLACK;
    }
}
