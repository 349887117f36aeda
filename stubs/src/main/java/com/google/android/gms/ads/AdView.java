// Stand-in for Google's ads library, which is not served here: a plain view that shows no ads.
// loadAd only logs the request under the tag "Ads"; nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A plain View here, unlike the library's AdView, which is a ViewGroup.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "ad requested; this stand-in shows no ads");
    }
}
