/*
 * Shows a grid of sticker icons fetched from Parse and, when one is tapped, applies it to the
 * home-screen widget whose id the fragment was created with. onCreate builds the adapter over the
 * models list and starts a background query, whose callback refills that list and asks the adapter
 * to redraw. A tap on a free or purchased icon draws the drawable named by the icon into the
 * widget, stores that name under the widget id in the preferences file NewAppWidget reads, and
 * returns RESULT_OK to end widget configuration. A tap on any other icon opens a dialog leading to
 * InAppFragment.
 */
package braronex.com.sticker_widgets.Fragments;

import braronex.com.sticker_widgets.Adapters.GridViewAdapter;
import braronex.com.sticker_widgets.App;
import braronex.com.sticker_widgets.Models.Category;
import braronex.com.sticker_widgets.Models.IconModel;
import braronex.com.sticker_widgets.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RemoteViews;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {
    /**
     * Same file name as NewAppWidget.PREFS_NAME; both classes key it by the widget id as a string,
     * with the chosen image name as the value.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    private static final String ARG_WIDGET_ID = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Target widget id read from the arguments; the tap handler does nothing while it is -1.
     */
    private int widgetId;

    private GridViewAdapter mAdapter;
    private GridView gridView;
    /**
     * Icons from the latest query, refilled in place; a grid position is used directly as an index
     * into this list.
     */
    final List<IconModel> models = new ArrayList<>();




    public MainFragment() {
    }
    /**
     * Stores the widget id in the argument bundle so onCreate reads it back, including when the
     * fragment is recreated.
     */
    public static MainFragment newInstance(int widgetId) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WIDGET_ID, widgetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            widgetId = getArguments().getInt(ARG_WIDGET_ID);
        }



        // The adapter is built here, before onCreateView, so the grid can attach it and the query
        // can notify it; passing null loads icons of every category.
        mAdapter = new GridViewAdapter(getActivity().getApplicationContext(), models);
        makeParseQuery(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);


        gridView = rootView.findViewById(R.id.gridLayout);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                Context context = getActivity().getBaseContext();

                if (widgetId != -1) {

                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                    IconModel model = models.get(position);
                    final String imageName = model.getImage();

                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.new_app_widget);

                    TransactionDetails transactionDetails = App.bp.getPurchaseTransactionDetails(model.inAppId());

                    // An icon is applied only when it is marked free or a purchase record exists
                    // for its in-app id; otherwise the purchase prompt below is shown.
                    if (model.isFree() || transactionDetails != null ) {

                        // getIdentifier returns 0 when no drawable has this name; then no image is
                        // loaded, but the widget is still updated and the name still saved.
                        int imgId = context.getApplicationContext().getResources().getIdentifier(imageName, "drawable", context.getPackageName());

                        if (imgId!=0)
                        Picasso.with(context).load(imgId).into(views, R.id.icon, new int[]{widgetId});

                        widgetManager.updateAppWidget(widgetId, views);

                        SharedPreferences widgetPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        // Saving the name under the widget id lets NewAppWidget redraw the same
                        // image on later updates; apply writes asynchronously.
                        widgetPreferences.edit().putString(String.valueOf(widgetId), imageName).apply();

                        // Under the widget configuration contract, RESULT_OK with
                        // EXTRA_APPWIDGET_ID tells the host to keep the widget, and finish closes
                        // the picker.
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        getActivity().setResult(Activity.RESULT_OK, resultValue);
                        getActivity().finish();
                    }
                    else
                    {
                        // The dialog is cancelable and has only a positive button, so dismissing
                        // it leaves the grid unchanged.
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        alertDialogBuilder
                                .setTitle("Premium Content")
                                .setMessage("Do you want to buy this sticker widget?")
                                .setCancelable(true)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Added to the back stack so Back returns from the
                                        // purchase screen to this grid.
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.container, InAppFragment.newInstance())
                                                .addToBackStack(null).commit();

                                    }
                                });



                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }


                }

            }
        });

        return  rootView;
    }



    /**
     * Fetches icons ordered by name ascending, limited to the given category or unfiltered when
     * category is null; results arrive later through the callback.
     */
    public void makeParseQuery( Category category)
    {
        ParseQuery<IconModel> query = ParseQuery.getQuery(IconModel.class);

        if (category!=null)
        query.whereEqualTo("category",category);

        query.orderByAscending("name");

        query.findInBackground(new FindCallback<IconModel>() {
            @Override
            public void done(List<IconModel> iconModels, ParseException e) {
                // A null list leaves the current models untouched; otherwise the list is cleared
                // before filling, so repeated queries do not accumulate entries.
                if (iconModels!=null)
                {
                    models.clear();
                    models.addAll(iconModels);

                    Log.d("PARSE", iconModels.toString());
                    // getActivity() is null once the fragment is detached, and then the redraw is
                    // skipped; otherwise the adapter update is posted to the UI thread.
                    if (getActivity()!=null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // The error is only logged, and it is checked independently of the result list.
                if (e!=null)
                {
                    Log.d("PARSE", e.getLocalizedMessage());
                }
            }
        });
    }
}
