// Stands in for Google Maps (com.google.android.gms.maps, not served; a renderer and an online service):
// a fragment showing a plain view, whose GoogleMap is handed over once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pending != null) pending.onMapReady(map);
        pending = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) callback.onMapReady(map);
        else pending = callback;
    }
}
