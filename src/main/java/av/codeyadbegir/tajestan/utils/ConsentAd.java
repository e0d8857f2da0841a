/*
 * Manages ad-consent state. The stored choice lives in the "PrefFile" preferences, and
 * MyApplication's NPA flag is set from it. init must run first because it sets the context and
 * preferences that every other method uses. With a stored choice, init applies it straight away.
 * With no stored choice, checkEEA asks the consent SDK for the user's status and shows the dialog
 * only if the location is in the EEA or unknown. Either dialog button saves the choice, applies it
 * and swaps the prompt for a confirmation and a close button.
 */
package av.codeyadbegir.tajestan.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import av.codeyadbegir.tajestan.MyApplication;
import av.codeyadbegir.tajestan.R;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

public class ConsentAd {

    private final static String PREF_FILE_NAME = "PrefFile";

    private SharedPreferences mSharedPref;
    private ConsentInformation consentInformation;
    private Context mContext;
    /**
     * One of CONSENT_NOT_PROVIDED, CONSENT_ACCEPTED or CONSENT_DECLINED, as read from preferences
     * in init.
     */
    private int consentProvided;

    private static final int CONSENT_NOT_PROVIDED = 0;
    private static final int CONSENT_ACCEPTED = 1;
    private static final int CONSENT_DECLINED = 2;
    /**
     * The key is the package name followed by the consent_pref_key string, so init and both
     * buttons read and write the same entry.
     */
    private String getPrefKey(){
        return mContext.getPackageName() + mContext.getString(R.string.consent_pref_key);
    }

    public void init(Context c) {
        this.mContext = c;
        // Mode 0 is Context.MODE_PRIVATE.
        mSharedPref = mContext.getSharedPreferences(PREF_FILE_NAME, 0);
        consentProvided = mSharedPref.getInt(getPrefKey(), CONSENT_NOT_PROVIDED);
        if (consentProvided == CONSENT_NOT_PROVIDED) {
            // no stored choice yet: ask only if the user is in the EEA
            checkEEA();
        } else {
            initConsent(consentProvided);
        }
    }

    /**
     * NPA is switched on only for CONSENT_DECLINED. Passing CONSENT_ACCEPTED, or any other value,
     * sets it to false.
     */
    public void initConsent(int consentProvided) {
        ((MyApplication) mContext.getApplicationContext()).setNPA(consentProvided == CONSENT_DECLINED);
    }

    public void checkEEA() {
        consentInformation = ConsentInformation.getInstance(mContext);
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        String[] publisherIds = {mContext.getString(R.string.ad_pub_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    // location in EEA or unknown
                    Log.d("npa", "is EEA");
                    showDialog();
                } else {
                    Log.d("npa", "is NOT EEA");
                }
            }

            // Nothing is stored and no dialog is shown, so the choice stays NOT_PROVIDED and the
            // next init asks again.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    public void showDialog(){
        final Dialog consentDialog = new Dialog(mContext);
        // Back presses and outside taps cannot close the dialog, so it closes only through
        // closeWindow.
        consentDialog.setCancelable(false);
        consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        consentDialog.setContentView(R.layout.dialog_consent_ad);
        consentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView textView = consentDialog.findViewById(R.id.textView);
        final TextView textView2 = consentDialog.findViewById(R.id.textView2);
        final TextView textViewAccepted = consentDialog.findViewById(R.id.textViewAccepted);
        final TextView textViewDeclined = consentDialog.findViewById(R.id.textViewDeclined);

        final Button agreeButton = consentDialog.findViewById(R.id.agreeButton);
        final Button noAgreeButton = consentDialog.findViewById(R.id.noAgreeButton);

        final Button closeWindow = consentDialog.findViewById(R.id.closeWindow);
        closeWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentDialog.dismiss();
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // apply() writes asynchronously, while initConsent updates the in-memory flag at
                // once.
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putInt(getPrefKey(), CONSENT_ACCEPTED);
                editor.apply();
                initConsent(CONSENT_ACCEPTED);

                // INVISIBLE rather than GONE keeps the button row's space, so the layout does not
                // jump when closeWindow appears.
                agreeButton.setVisibility(View.INVISIBLE);
                noAgreeButton.setVisibility(View.INVISIBLE);
                closeWindow.setVisibility(View.VISIBLE);

                textView.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);
                textViewAccepted.setVisibility(View.VISIBLE);

            }
        });

        noAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same flow as the agree button, except that storing DECLINED makes initConsent
                // turn NPA on.
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putInt(getPrefKey(), CONSENT_DECLINED);
                editor.apply();
                initConsent(CONSENT_DECLINED);

                agreeButton.setVisibility(View.INVISIBLE);
                noAgreeButton.setVisibility(View.INVISIBLE);
                closeWindow.setVisibility(View.VISIBLE);

                textView.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);
                textViewDeclined.setVisibility(View.VISIBLE);

            }
        });

        consentDialog.show();
        // LinkMovementMethod makes links in these texts clickable; it is set on all three because
        // any of them may become visible.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textViewAccepted.setMovementMethod(LinkMovementMethod.getInstance());
        textViewDeclined.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
