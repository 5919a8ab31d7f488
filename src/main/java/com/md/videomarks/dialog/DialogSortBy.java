/*
 * Shows four sort orders as a single-choice list, with the choice stored in preferences checked
 * when it opens. Picking a different order saves its list position as the new preference and
 * broadcasts a restart command on the shared main intent. Picking the current order only closes
 * the dialog.
 */
package com.md.videomarks.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.md.videomarks.Consts;
import com.md.videomarks.R;
import com.md.videomarks.Utils;

import java.util.ArrayList;
import java.util.List;

public class DialogSortBy extends DialogFragment {
    private Context context;
    private int sortBy;

    public static DialogSortBy newInstance() {
        return new DialogSortBy();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_sort_by, null);

        context = getActivity();
        sortBy = Utils.readPreferenceInt(context, R.string.pref_key_sort_by, Consts.SORT_BY_DATE_ASK);

        List<String> selectStrs = new ArrayList<>();
        // add(index, value) throws if the index is larger than the current size, so these
        // constants have to run 0, 1, 2, 3 in this order; that also makes each list position equal
        // its constant.
        selectStrs.add(Consts.SORT_BY_DATE_ASK, getString(R.string.sort_by_date_ask));
        selectStrs.add(Consts.SORT_BY_DATE_DESK, getString(R.string.sort_by_date_desk));
        selectStrs.add(Consts.SORT_BY_NAME, getString(R.string.sort_by_name));
        selectStrs.add(Consts.SORT_BY_AUTHOR_NAME, getString(R.string.sort_by_author_name));

        ListView listView = rootView.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_activated_1, selectStrs));
        listView.setOnItemClickListener(itemClickListener);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The stored value is used directly as a list position, which works because positions
        // equal the sort constants.
        listView.setItemChecked(sortBy, true);

        return rootView;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click position is saved as the sort constant. Choosing the order already in use
            // saves nothing and sends no restart.
            if (position != sortBy) {
                Utils.savePreferenceInt(context, R.string.pref_key_sort_by, position);
                Intent intent = new Intent("com.md.videomarks.intent.main");
                intent.putExtra("DO", "com.md.videomarks_restart");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }

            dismiss();
        }
    };

}
