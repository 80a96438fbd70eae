/*
 * Static helpers that read theme settings from the "app_settings" preferences, append timestamped
 * lines to a private log file and build a rating prompt. getThemeResource turns the number from
 * getSelectedTheme into a style, and the rating dialog colors its buttons through getThemeColor.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.lanrizo.hptlibrary.R;

public class AppUtils {
    /**
     * Resolves one color attribute against the context's theme and returns 0 when no color is
     * found; the TypedArray is recycled before returning because it is a pooled object.
     */
    public static int getThemeColor(Context context, int attribute) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{attribute});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * With nothing stored, getSelectedTheme yields 3, which maps to BaseAppTheme; any stored
     * number outside 1 to 4 also falls back to BaseAppTheme.
     */
    public static int getThemeResource(Context context) {
        switch (getSelectedTheme(context)) {
            case 1:
                return R.style.WhiteAppTheme;
            case 2:
                return R.style.YellowAppTheme;
            case 3:
                return R.style.BaseAppTheme;
            case 4:
                return R.style.PinkAppTheme;
            default:
                return R.style.BaseAppTheme;
        }
    }

    public static boolean isNightModeOn(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("night_mode_is_on", false);
    }

    public static int getSelectedTheme(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("selected_theme", 3);
    }

    /**
     * Appends a line of the form timestamp, colon, message, newline to logs_file.txt in
     * app-private storage, and MODE_APPEND keeps earlier entries. An IOException is caught and
     * dropped, so callers never see a failure. The English locale keeps the timestamp layout
     * independent of the device locale.
     */
    public static void writeLog(Context context, String log) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("logs_file.txt", Context.MODE_APPEND))) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            String time = simpleDateFormat.format(new Date());
            log = time + ": " + log + "\n";
            outputStreamWriter.write(log);
        } catch (IOException e) {
        }
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). Only OK calls
     * contentSource.init with the same context; "Maybe later" just dismisses.
     */
    public static AlertDialog buildRateDialog(final Context context, final ContentSource contentSource) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog dialog;

        dialogBuilder.setTitle(R.string.prompt_to_rate_title);
        dialogBuilder.setMessage(R.string.prompt_to_rate_message);

        dialogBuilder.setNegativeButton("Maybe later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                d.dismiss();
            }
        });

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                contentSource.init(context);
                d.dismiss();
            }
        });

        dialog = dialogBuilder.create();
        // Dialog buttons can be fetched only once the dialog is shown, so the accent color is
        // applied here rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppUtils.getThemeColor(context, R.attr.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppUtils.getThemeColor(context, R.attr.colorAccent));
            }
        });

        return dialog;
    }
}
