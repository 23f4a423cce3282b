// Stand-in for Google Maps' SupportMapFragment (Google Play services can't run here): see README.
// A support-library fragment whose view is a plain blank panel; it hands its map to each
// callback once it is attached to an activity.
package com.google.android.gms.maps;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back at once when added, where the library always calls back later on the main
        // thread.
        if (isAdded()) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        for (OnMapReadyCallback callback : waiting) {
            callback.onMapReady(map);
        }
        waiting.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View panel = new View(getActivity());
        panel.setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
        return panel;
    }
}
