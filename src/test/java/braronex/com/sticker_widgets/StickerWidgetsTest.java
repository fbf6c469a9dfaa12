/*
 * Robolectric tests that drive the real activity and fragments against a live Parse server and
 * check widgets through ShadowAppWidgetManager. Queries and image loads finish later, so tests
 * poll with waitFor, which also runs queued main-looper work. A sticker is recognised by the
 * centre pixel of the drawn bitmap. A widget's choice is read from the preferences entry keyed by
 * its id.
 */
package braronex.com.sticker_widgets;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import braronex.com.sticker_widgets.Fragments.InAppFragment;
import braronex.com.sticker_widgets.Fragments.MainFragment;
import braronex.com.sticker_widgets.Models.Category;
import braronex.com.sticker_widgets.Models.IconModel;
import braronex.com.sticker_widgets.Widgets.NewAppWidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Runs against the Parse Server that server/start.sh seeds: Apple, Bear, Cherry, Dog. */
@RunWith(RobolectricTestRunner.class)
public class StickerWidgetsTest {
    /**
     * Expected centre colours of the apple, cherry and dog drawables; Bear has none because no
     * test draws it.
     */
    private static final int APPLE = Color.rgb(220, 30, 30), CHERRY = Color.rgb(150, 30, 170), DOG = Color.rgb(30, 90, 220);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file the app writes: keys are widget ids as strings, values are image names.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(MainFragment.PREFS_NAME, Context.MODE_PRIVATE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Before
    public void resetPicasso() throws Exception {
        // Picasso.with keeps a static instance; clearing it makes the next call build one for this
        // test's application instead of an earlier test's.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    private static void waitFor(BooleanSupplier done) {
        // Each round runs main-looper tasks due within the next 100 ms, then sleeps 20 ms so
        // background threads can deliver, and the test fails after 30 s.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(20_000_000);
        }
    }

    private int newWidget() {
        return widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget);
    }

    /** Starts MainActivity as the widget host does, or as the launcher does for -1. */
    private MainActivity start(int widgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        // Without the extra, MainActivity falls back to its -1 default.
        if (widgetId != -1) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Four items means the unfiltered query has returned.
        waitFor(() -> grid(activity).getCount() == 4);
        return activity;
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gridLayout);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) names.add(((IconModel) grid.getItemAtPosition(i)).getName());
        return names;
    }

    /** The centre pixel of an ImageView's bitmap, 0 when it shows nothing. */
    private static int colour(View view) {
        // A null view or drawable yields 0, e.g. a cell loaded with a null path.
        BitmapDrawable drawable = view == null ? null : (BitmapDrawable) ((ImageView) view).getDrawable();
        if (drawable == null) return 0;
        Bitmap bitmap = drawable.getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private void assertPicked(MainActivity activity, int widgetId, int position, String image, int colour) {
        grid(activity).performItemClick(null, position, position);
        // Polled until the colour matches; colour 0 means the widget must show no bitmap at all.
        waitFor(() -> colour(widgets.getViewFor(widgetId)) == colour);
        assertEquals(image, prefs.getString(String.valueOf(widgetId), null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }

    /** Taps Bear, whose "free" is absent, and says OK to the purchase dialog. */
    private MainActivity openInApp() {
        MainActivity activity = start(newWidget());
        // Position 1 is Bear in name order.
        grid(activity).performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Premium Content", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the fragment switch started by OK finish before the container is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InAppFragment);
        return activity;
    }

    @Test
    public void configureShowsEveryStickerByName() {
        MainActivity activity = start(newWidget());
        assertEquals(List.of("Apple", "Bear", "Cherry", "Dog"), names(grid(activity)));
        // Picasso loads cell 3 in the background, hence the wait.
        waitFor(() -> colour(grid(activity).getChildAt(3)) == DOG);
    }

    @Test
    public void freeStickerIsApplied() {
        int widgetId = newWidget(), other = newWidget();
        assertPicked(start(widgetId), widgetId, 0, "sticker_apple", APPLE);
        MainActivity activity = start(other);
        ((IconModel) grid(activity).getItemAtPosition(3)).put("image_name", "no_art");
        // Redraws cell 3 with the changed name, which resolves to no drawable.
        grid(activity).getAdapter().getView(3, null, null);
        // The name is stored as given even without art, and the widget then shows nothing, so the
        // expected colour is 0.
        assertPicked(activity, other, 3, "no_art", 0);
    }

    @Test
    public void ownedPaidStickerIsApplied() {
        int widgetId = newWidget();
        MainActivity activity = start(widgetId);
        // Swapped in after the activity starts; the stub reports a transaction only for
        // sticker_cherry, so Cherry at position 2 counts as owned.
        App.bp = new BillingProcessor(context, "", null) {
            @Override
            public TransactionDetails getPurchaseTransactionDetails(String productId) {
                return productId.equals("sticker_cherry") ? new TransactionDetails(new PurchaseInfo(
                        "{\"productId\":\"sticker_cherry\",\"purchaseToken\":\"token\"}", "")) : null;
            }
        };
        assertPicked(activity, widgetId, 2, "sticker_cherry", CHERRY);
    }

    @Test
    public void paidStickerNotOwnedOpensInAppAndBackReturns() {
        MainActivity activity = openInApp();
        // Nothing is saved for a sticker that is not owned.
        assertTrue(prefs.getAll().isEmpty());
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(4, grid(activity).getCount());
    }

    @Test
    public void inAppListsPaidStickersAndBuysTheTappedOne() {
        List<String> bought = new ArrayList<>();
        // Records calls in order before delegating, so the test can check both the product tapped
        // and that the activity result reached the processor.
        App.bp = new BillingProcessor(context, "", null) {
            @Override
            public boolean purchase(Activity activity, String productId) {
                bought.add(productId);
                return super.purchase(activity, productId);
            }

            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                bought.add("result " + requestCode);
                return super.handleActivityResult(requestCode, resultCode, data);
            }
        };
        MainActivity activity = openInApp();
        // Only Bear and Cherry come back from the paid query, in name order.
        waitFor(() -> grid(activity).getCount() == 2);
        assertEquals(List.of("Bear", "Cherry"), names(grid(activity)));
        // Position 1 is Cherry, so sticker_cherry is bought.
        grid(activity).performItemClick(null, 1, 1);
        // Called directly so that MainActivity hands the result to App.bp, which records its
        // request code.
        activity.onActivityResult(32459, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("sticker_cherry", "result 32459"), bought);
    }

    @Test
    public void launcherStartTapDoesNothing() {
        MainActivity activity = start(-1);
        // With no widget id, tapping Apple saves nothing and leaves the activity open.
        grid(activity).performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void updateRedrawsOnlySavedWidgets() {
        int saved = newWidget(), unsaved = newWidget();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        prefs.edit().putString(String.valueOf(unsaved), "sticker_apple").commit();
        // First draws unsaved with Apple while it still has an entry.
        new NewAppWidget().onUpdate(context, manager, new int[]{unsaved});
        // clear() is applied before the put, so afterwards only saved has an entry.
        prefs.edit().clear().putString(String.valueOf(saved), "sticker_dog").commit();
        new NewAppWidget().onUpdate(context, manager, new int[]{saved, unsaved});
        assertEquals(DOG, colour(widgets.getViewFor(saved)));
        // unsaved has no entry now yet still shows Apple, so an update leaves widgets without a
        // saved sticker untouched.
        assertEquals(APPLE, colour(widgets.getViewFor(unsaved)));
    }

    @Test
    public void deletedWidgetLosesItsSticker() {
        prefs.edit().putString("1", "sticker_apple").putString("2", "sticker_bear").commit();
        // Only key "1" is removed; other widgets keep their entries.
        new NewAppWidget().onDeleted(context, new int[]{1});
        assertFalse(prefs.contains("1"));
        assertEquals("sticker_bear", prefs.getString("2", null));
    }

    @Test
    public void restoredWidgetsGetTheirStickers() {
        prefs.edit().putString("1", "sticker_apple").putString("2", "sticker_bear").commit();
        // Old ids map to new ones by index: 1 to 11 and 2 to 12.
        new NewAppWidget().onRestored(context, new int[]{1, 2}, new int[]{11, 12});
        assertEquals("sticker_apple", prefs.getString("11", null));
        assertEquals("sticker_bear", prefs.getString("12", null));
        // Entries are moved, not copied.
        assertFalse(prefs.contains("1") || prefs.contains("2"));
    }

    @Test
    public void queryByCategoryKeepsOnlyThatCategory() {
        MainActivity activity = start(-1);
        // Kept in a local because the grid is still checked after its fragment is removed.
        GridView grid = grid(activity);
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // A Category pointer with id "fruit" and no fetched fields is enough to filter; Apple and
        // Cherry are expected.
        fragment.makeParseQuery(ParseObject.createWithoutData(Category.class, "fruit"));
        waitFor(() -> grid.getCount() == 2);
        assertEquals(List.of("Apple", "Cherry"), names(grid));
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // null means no category filter; results still reach the adapter after the fragment is
        // detached, giving all four.
        fragment.makeParseQuery(null);
        waitFor(() -> grid.getAdapter().getCount() == 4);
    }
}
