/*
 * Shows the paid stickers in a grid and starts a purchase for the tapped one. onCreate builds the
 * adapter over the models list and starts a background Parse query. When results arrive, the list
 * is refilled and the adapter notified, so the grid fills in whether or not it is already
 * attached. onCreateView attaches that adapter, and the click listener maps the tapped position
 * back into the same list to get the product id passed to App.bp.
 */
package braronex.com.sticker_widgets.Fragments;

import braronex.com.sticker_widgets.Adapters.GridViewAdapter;
import braronex.com.sticker_widgets.App;
import braronex.com.sticker_widgets.Models.IconModel;
import braronex.com.sticker_widgets.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the stickers that are not free. Tapping one starts its Google Play purchase.
 */
public class InAppFragment extends Fragment {

    private GridViewAdapter mAdapter;
    /**
     * Shared with the adapter by reference; it is only refilled in place, never reassigned.
     */
    final List<IconModel> models = new ArrayList<>();

    public static InAppFragment newInstance() {
        return new InAppFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new GridViewAdapter(getActivity().getApplicationContext(), models);

        // An absent "free" counts as paid, as in IconModel.isFree.
        ParseQuery<IconModel> query = ParseQuery.getQuery(IconModel.class);
        query.whereNotEqualTo("free", true);
        // Name order fixes the positions the tap handler reads, e.g. Bear at 0 and Cherry at 1.
        query.orderByAscending("name");

        query.findInBackground(new FindCallback<IconModel>() {
            @Override
            public void done(List<IconModel> iconModels, ParseException e) {
                // A null list leaves the grid as it was.
                if (iconModels != null) {
                    models.clear();
                    models.addAll(iconModels);
                    mAdapter.notifyDataSetChanged();
                }
                if (e != null) {
                    Log.d("PARSE", e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        GridView gridView = rootView.findViewById(R.id.gridLayout);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes models directly, which is valid because the adapter draws
                // from that same list.
                App.bp.purchase(getActivity(), models.get(position).inAppId());
            }
        });

        return rootView;
    }
}
