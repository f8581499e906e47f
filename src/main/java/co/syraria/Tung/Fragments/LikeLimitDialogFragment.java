/*
 * Shows a dialog counting down the time until the user's like limit is lifted, updated every
 * second, and closes itself when the countdown ends. Its upgrade button opens
 * UpgradeDialogFragment and closes this dialog, and destroying the view stops the timer.
 */
package co.syraria.Tung.Fragments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.syraria.Tung.R;
import co.syraria.Tung.Services.SparkerSingleton;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LikeLimitDialogFragment extends DialogFragment {
    TextView likeLimitTimerLabel;
    CountDownTimer timer;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the custom layout
        View view = inflater.inflate(R.layout.fragment_like_limit, container, false);
        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        likeLimitTimerLabel = (TextView) view.findViewById(R.id.like_limit_timer);
        // Set up timer
        Date now = new Date();
        // getLikeLimitLifted() is treated as seconds and converted to milliseconds remaining, with
        // a floor of 5000 ms when the time has passed, e.g. a limit 90 s away gives a 90000 ms
        // countdown.
        timer = new CountDownTimer(Math.max(5000L, SparkerSingleton.getInstance().userSettings.getLikeLimitLifted() * 1000L - now.getTime()), 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Formats the remainder as hours:minutes:seconds, e.g. 3725000 ms shows 01:02:05;
                // hours are not wrapped.
                likeLimitTimerLabel.setText(String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)));
            }
            @Override
            public void onFinish() {
                dismiss();
            }
        }.start();

        // Set up upgrade button
         Button button = (Button) view.findViewById(R.id.upgradeButton);
         button.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 FragmentManager fm = getFragmentManager();
                 UpgradeDialogFragment upgradeDialog = new UpgradeDialogFragment();
                 upgradeDialog.show(fm, "fragment_upgrade_dialog");
                 // Closes this dialog once the upgrade dialog has been shown.
                 dismiss();
             }
         });

         return view;
     }

    /**
     * Cancelling stops later ticks from writing to a destroyed label and stops onFinish from
     * calling dismiss afterwards.
     */
    @Override
    public void onDestroyView() {
        // Closed before the countdown ends
        timer.cancel();
        super.onDestroyView();
    }
    }
