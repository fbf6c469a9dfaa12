/*
 * Home-screen widget provider that draws each widget's chosen sticker from a preferences file
 * keyed by widget id. MainFragment writes an image name under a widget id; onUpdate redraws every
 * listed widget that has an entry, onDeleted drops entries for removed widgets, and onRestored
 * moves entries from old ids to new ones after a restore. Each redraw resolves the name to a
 * drawable resource and pushes a fresh RemoteViews to the widget manager.
 */
package braronex.com.sticker_widgets.Widgets;

import braronex.com.sticker_widgets.R;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class NewAppWidget extends AppWidgetProvider {

    /**
     * Must match MainFragment.PREFS_NAME, since both classes read and write the same entries.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {


        refreshWidgets(context, appWidgetManager, appWidgetIds);
    }

    private void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {

        SharedPreferences widgetPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        for (int i=0; i<appWidgetIds.length; i++)
        {
            Log.d("PREFERENCES",String.valueOf(widgetPreferences.getAll()));
            Log.d("WIDGET", String.valueOf(appWidgetIds[i]));
            Log.d("ID",String.valueOf(i));

            final String id = String.valueOf(appWidgetIds[i]);

            // Widgets with no saved entry, such as one whose picker was closed without a choice,
            // are left as they are.
            if (widgetPreferences.contains(id))
            {

                updateAppWidget(context, appWidgetManager, appWidgetIds[i], widgetPreferences.getString(id , ""));
            }
        }

    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        for (int j =0; j<appWidgetIds.length ; j++)
        {
            final String id = String.valueOf(appWidgetIds[j]);

            // Removing entries stops the file from keeping names for ids the host no longer uses;
            // ids without an entry are skipped.
            SharedPreferences widgetPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            if (widgetPreferences.contains(id))
            {
                widgetPreferences.edit().remove(id).apply();
            }

        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);


        SharedPreferences widgetPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetPreferences.edit();

        // Move each saved image name from the old widget id to the new one
        for (int i=0; i<oldWidgetIds.length; i++)
        {
            // The two arrays are parallel: the old id at index i becomes the new id at index i.
            // For example, old id 7 with image "cat" and new id 15 give key "15" = "cat" with key
            // "7" removed. Reads see the stored values, not pending edits, because nothing is
            // written until the single apply below.
            final String imageName = widgetPreferences.getString(String.valueOf(oldWidgetIds[i]), null);

            if (imageName!=null) {
                editor.putString(String.valueOf(newWidgetIds[i]), imageName);
                editor.remove(String.valueOf(oldWidgetIds[i]));
            }
        }

        editor.apply();
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, String imageName) {

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.new_app_widget);


        // The layout is rebuilt in full each time, so the RemoteViews sent carries only the icon
        // image set here, resolved from imageName to a drawable resource id.
        int imgId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

        views.setImageViewResource(R.id.icon,imgId);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
