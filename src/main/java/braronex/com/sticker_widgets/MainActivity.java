/*
 * Hosts the sticker grid and passes MainFragment the widget id from the launching intent, or -1
 * when there is none. The fragment is added only on a fresh start, because after recreation the
 * fragment manager restores it. Activity results go to the billing processor first and reach the
 * superclass only if it does not handle them.
 */
package braronex.com.sticker_widgets;

import braronex.com.sticker_widgets.Fragments.MainFragment;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The widget configuration activity, also started from the launcher, where it has no widget id.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MainFragment.newInstance(widgetId)).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!App.bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
