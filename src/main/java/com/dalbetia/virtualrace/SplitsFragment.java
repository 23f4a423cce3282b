/*
 * Shows a runner's split times as a list whose first row is a header. onCreateView binds the
 * ListView and immediately loads a two-row starter list: a "Distance"/"Time" header and a "1 Mile"
 * row showing "N/A". This means the list is never empty before real data arrives. loadSplitList
 * may be called again later, and each call builds a fresh SplitListAdapter over the given list.
 * The inner adapter reuses row views through a holder object and restyles every row, so header
 * rows and ordinary rows stay visually distinct.
 */
package com.dalbetia.virtualrace;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SplitsFragment extends Fragment {

    private ListView splitsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_split, container, false);

        splitsList = view.findViewById(R.id.splitsList);

        List<JSONModels.MySplitTime> startData = new ArrayList<>();

        // The name "Distance" is what getView checks to give this row the header style.
        JSONModels.MySplitTime overTime = new JSONModels.MySplitTime();
        overTime.setSplitName("Distance");
        overTime.setSplitTime("Time");
        startData.add(overTime);
        JSONModels.MySplitTime m1Time = new JSONModels.MySplitTime();
        m1Time.setSplitName("1 Mile");
        m1Time.setSplitTime("N/A");
        startData.add(m1Time);

        loadSplitList(startData);
        return view;
    }

    /**
     * Ignores a null list and keeps the current adapter. It needs onCreateView to have bound
     * splitsList and the fragment to be attached, because getActivity() is dereferenced here and
     * in the adapter constructor.
     */
    public void loadSplitList(List<JSONModels.MySplitTime> splitData)
    {
        if (splitData != null)
        {
            SplitListAdapter splitAdapter = new SplitListAdapter(getActivity().getApplicationContext(), R.layout.splitlistview, splitData);
            splitsList.setAdapter(splitAdapter);
        }
    }

    /**
     * A non-static inner class, so it can reach the fragment's getActivity() to obtain the
     * inflater.
     */
    public class SplitListAdapter extends ArrayAdapter<JSONModels.MySplitTime> {

        /**
         * The same list reference is given to the superclass; getView reads rows from it by
         * position.
         */
        private List<JSONModels.MySplitTime> splitModelList;
        private int resource;
        private LayoutInflater splitListInflater;

        public SplitListAdapter(Context context, int resource, List<JSONModels.MySplitTime>objects)
        {
            super(context, resource, objects);
            splitModelList = objects;
            this.resource = resource;
            splitListInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView when the ListView offers a recycled row, reading the holder from its
         * tag instead of calling findViewById again.
         */
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null)
            {
                //create layout from the row resource
                convertView = splitListInflater.inflate(resource, null);
                //setup holder pattern and save it
                holder = new ViewHolder();
                holder.splitName = convertView.findViewById(R.id.splitname);
                holder.splitTime = convertView.findViewById(R.id.splittime);
                convertView.setTag(holder);
            }
            else
            {
                //the getTag returns the view hold object so get it back
                holder = (ViewHolder) convertView.getTag();
            }

            holder.splitName.setText(splitModelList.get(position).getSplitName());
            holder.splitTime.setText(splitModelList.get(position).getSplitTime());


            // A row gets the header style when its name is exactly "Distance" or "Splits". Both
            // branches set the background, the text color and the name's gravity, because a
            // recycled view may still carry the other style. A null split name throws
            // NullPointerException here.
            if (splitModelList.get(position).getSplitName().equals("Distance")||splitModelList.get(position).getSplitName().equals("Splits"))
            {
                holder.splitName.setBackgroundResource(R.drawable.menubutton);
                holder.splitName.setTextColor(Color.WHITE);
                holder.splitName.setGravity(Gravity.CENTER);
                holder.splitTime.setBackgroundResource(R.drawable.menubutton);
                holder.splitTime.setTextColor(Color.WHITE);
            }
            else
            {
                holder.splitName.setBackgroundResource(R.color.colorWhite);
                holder.splitName.setTextColor(Color.BLACK);
                holder.splitName.setGravity(Gravity.START);
                holder.splitTime.setBackgroundResource(R.color.colorWhite);
                holder.splitTime.setTextColor(Color.BLACK);
            }

            return convertView;
        }

        /**
         * Caches the two TextViews of one row and is stored as that row view's tag.
         */
        class ViewHolder
        {
            private TextView splitName;
            private TextView splitTime;
        }
    }
}
