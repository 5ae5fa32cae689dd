// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** Shows a map: a plain view whose size the map's projection uses. */
public class SupportMapFragment extends Fragment {
  private GoogleMap map;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = new FrameLayout(inflater.getContext());
    map = new GoogleMap(view);
    return view;
  }

  /** Hands the map over once the view is laid out, then reports its first camera. */
  public void getMapAsync(OnMapReadyCallback callback) {
    // getView() is null before onCreateView here, so this call fails that early; the real fragment
    // also queues callbacks given before its view exists.
    getView().post(() -> {
      callback.onMapReady(map);
      map.reportCamera();
    });
  }
}
