/*
 * Fills a case_list_item row for each case in the list. Views are reused when Android offers one.
 */
package com.zalnebex.SunCloud.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnebex.SunCloud.R;
import com.zalnebex.SunCloud.entity.Case;

import java.util.ArrayList;

/**
 * One row per case: case number, patient name, status and ship date. The adapter shows the
 * caller's list itself, so rows added to it appear on notifyDataSetChanged.
 */
public class CaseListAdapter extends ArrayAdapter<Case> {
    public CaseListAdapter(Context context, ArrayList<Case> cases) {
        // The resource ID 0 is never inflated, because getView inflates its own layout.
        super(context, 0, cases);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row keeps its old texts, but all four are overwritten below, so no stale text
        // remains.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.case_list_item, parent, false);
        }

        Case aCase = getItem(position);
        ((TextView) row.findViewById(R.id.case_item_number_text_view)).setText(aCase.getCaseNumber());
        ((TextView) row.findViewById(R.id.case_item_patient_text_view)).setText(
                String.format("%s %s", aCase.getPatientFirst(), aCase.getPatientLast()));
        ((TextView) row.findViewById(R.id.case_item_status_text_view)).setText(aCase.getStatus());
        ((TextView) row.findViewById(R.id.case_item_ship_date_text_view)).setText(
                aCase.getReadableShipDateWithFullFormat(getContext(), false));

        return row;
    }
}
