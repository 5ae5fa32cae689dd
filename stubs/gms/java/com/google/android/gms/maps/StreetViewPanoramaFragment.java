// Stand-in for Google Play services' maps API: no tiles are drawn, the map only keeps its state.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Shows a street view panorama (a platform fragment, as the screen finds it). */
public class StreetViewPanoramaFragment extends Fragment {
  private StreetViewPanorama panorama;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = new FrameLayout(inflater.getContext());
    panorama = new StreetViewPanorama(view);
    return view;
  }

  public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
    // getView() is null before onCreateView here, so this call fails that early; the real fragment
    // also queues callbacks given before its view exists.
    getView().post(() -> callback.onStreetViewPanoramaReady(panorama));
  }
}
