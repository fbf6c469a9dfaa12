/*
 * Runs once per process before any activity. It registers the Parse subclasses, points Parse at
 * the configured server, and then creates the billing processor that other classes reach through
 * the static bp.
 */
package braronex.com.sticker_widgets;

import braronex.com.sticker_widgets.Models.Category;
import braronex.com.sticker_widgets.Models.IconModel;

import android.app.Application;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Sets up the Parse backend and the Google Play billing processor that the fragments use.
 */
public class App extends Application {

    public static BillingProcessor bp;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before initialize so that queries return IconModel and Category objects.
        ParseObject.registerSubclass(IconModel.class);
        ParseObject.registerSubclass(Category.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        bp = new BillingProcessor(this, getString(R.string.play_license_key), null);
    }
}
