/*
 * Installs MultiDex at startup and builds the ad request settings that both activities read,
 * including the flag that decides whether ads are shown at all.
 */
package av.codeyadbegir.tajestan;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class MyApplication extends Application {

    /**
     * There is no setter for showAds, so it keeps its initial value.
     */
    private boolean showAds = true; // for show = true, for hide = false
    private boolean NPA = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    public AdRequest getAdRequest() {
        Bundle extras = new Bundle();
        // Each call builds a fresh request whose extras ask AdMob for G-rated ads designed for
        // families.
        extras.putString("max_ad_content_rating", "G");
        extras.putBoolean("is_designed_for_families", true);
        // non-personalized ads only when NPA is set
        if (NPA) {
            Log.d("npa", "1");
            extras.putString("npa", "1");
        } else {
            Log.d("npa", "0");
        }

        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    public boolean getShowAds() {
        return showAds;
    }

    public void setNPA(boolean NPA) {
        this.NPA = NPA;
    }
}
