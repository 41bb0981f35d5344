/*
 * Lets the user view and edit a pair of min and max numbers stored in SharedPref under the keys
 * "max" and "min", and seeds them with 99 and 93 on first use. onAttach stores the Context that
 * onCreateView then passes to SharedPref.init, so attach must happen before the view is created.
 * Tapping the floating button requests an interstitial ad and opens an input dialog. Its submit
 * handler runs validate, and only on success writes both values and refreshes the two text views
 * through viewData. Failed checks show showDialog popups and field errors while the input dialog
 * stays open.
 */
package com.obvirel.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvirel.R;
import com.obvirel.utils.SharedPref;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class HomeFragment extends Fragment {

    private FloatingActionButton fab;
    private EditText addMinEt, addMaxEt;
    private TextView max_tv, min_tv;
    private String addMin, addMax;
    private Button addblt_bt;
    /**
     * Set in onAttach; every SharedPref, inflater and dialog call in this class depends on it
     * being non-null.
     */
    private Context _Context;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        max_tv = (TextView) view.findViewById(R.id.max_et);
        min_tv = (TextView) view.findViewById(R.id.min_et);
        setFloatingActionButton();
        // Init must come before addMinMaxValue and viewData, because both read the stored keys.
        SharedPref.init(_Context);

        // Seeding before viewData means a fresh install shows 99 and 93 instead of the layout's
        // own text.
        addMinMaxValue();
        viewData();
        return view;
    }

    private void viewData() {
        String max = SharedPref.read("max", null);
        String min = SharedPref.read("min", null);
        // If either key is missing, both text views keep whatever the layout set.
        if (max != null && min != null) {
            max_tv.setText(max);
            min_tv.setText(min);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this._Context = context;
    }

    private void setFloatingActionButton() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is only requested here; it appears later, once loading finishes, possibly
                // over the dialog opened next.
                showAds();
                addMaxMinAlert();

            }
        });
    }

    private void addMaxMinAlert() {
        View promptView = LayoutInflater.from(_Context).inflate(R.layout.add_prompt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
        builder.setView(promptView);
        addMinEt = (EditText) promptView.findViewById(R.id.add_min_et);
        addMaxEt = (EditText) promptView.findViewById(R.id.add_max_et);
        // The empty positive listener is still needed so the dialog creates the button that is
        // fetched and overridden after show.
        builder.setCancelable(false)
                .setPositiveButton("submit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // getButton returns the button only after show has built the dialog, so the override below
        // must follow this call.
        alertDialog.show();
        // Replace the default handler so the dialog stays open when validation fails
        Button positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMin = addMinEt.getText().toString();
                addMax = addMaxEt.getText().toString();
                // Double.parseDouble inside validate throws on text such as "abc", and this catch
                // turns that into one popup while the dialog stays open.
                try {
                    if (validate(addMax, addMin, addMaxEt, addMinEt)) {
                        SharedPref.write("max", addMax);
                        SharedPref.write("min", addMin);
                        viewData();
                        alertDialog.dismiss();
                    }
                } catch (Exception e) {
                    showDialog(_Context, "Please type valid Number");
                }
            }
        });


    }

    /**
     * Runs every check without stopping, so several popups can stack, and returns false if any
     * check fails. Example: max 10 and min 50 give a difference of -40, which fails both the gap
     * check and the ordering check, so two dialogs appear.
     */
    private boolean validate(String max, String min, EditText maxEt, EditText minEt) {

        boolean valid = true;
        if (!max.equals("") && !min.equals("")) {
            // Example: max 99 and min 93 give 6 and pass; max 98 and min 95 give 3 and fail.
            if ((Double.parseDouble(max) - Double.parseDouble(min)) <= 5) {
                valid = false;
                showDialog(_Context, "Difference of Min and Max should be Greater than 5");

            }
        }

        // These are plain string matches, so "0.0" or "100.0" get past this check.
        if (min.equals("0") || min.equals("100")) {
            valid = false;
            showDialog(_Context, "Min cannot be zero or 100");
        }

        if (max.equals("0") || max.equals("100")) {
            valid = false;
            showDialog(_Context, "Max cannot be zero or 100");
        }

        if (!min.equals("") && !max.equals("")) {
            if (Double.parseDouble(max)< Double.parseDouble(min)) {
                valid = false;
                showDialog(_Context, "Max cannot be less than Min");
            }
        }

        if (max.equals("") || max.length() == 0) {
            maxEt.setError("Please type valid Number");
            maxEt.requestFocus();
            valid = false;
        } else {
            maxEt.setError(null);
        }

        // Min is checked last, so when both fields are empty the focus lands on the min field.
        if (min.equals("") || min.length() == 0) {
            minEt.setError("Please type valid Number");
            minEt.requestFocus();
            valid = false;
        } else {
            minEt.setError(null);
        }

        return valid;
    }

    /**
     * Uses the framework AlertDialog rather than the AndroidX one, and its single button only
     * dismisses it.
     */
    public static void showDialog(Context context, String error) {
        new android.app.AlertDialog.Builder(context)
                .setMessage(error)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void addMinMaxValue() {
        String max = SharedPref.read("max", null);
        String min = SharedPref.read("min", null);
        // Defaults are written only when both keys are absent; if just one exists, nothing is
        // seeded and viewData shows nothing.
        if (max == null && min == null) {
            SharedPref.write("max", "99");
            SharedPref.write("min", "93");
        }

    }

    // Add Ads
    private void showAds(){
        // A new interstitial is created on each tap, and its listener shows it as soon as it
        // reports loaded.
        final InterstitialAd mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(getString(R.string.ads_app_id));

        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }

}
