/*
 * Shows the intercom SIP settings screen, backed by a presenter that fills the fields from
 * Preferences when onCreateView builds it. Save stores the fields and goes back without reloading
 * any page. The refresh button stores the fields, renews the Firebase topic subscription for the
 * stored id, and restarts the SIP client against the status text on this screen. A checkbox
 * toggles whether the SIP password is shown, and passwordToggleState tracks which way it is set.
 */
package com.dorviza.settings.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dorviza.R;
import com.dorviza.settings2.Preferences;
import com.dorviza.sip.SipClient;
import com.dorviza.settings.presenters.IntercomSettingPresenter;
import com.dorviza.toast.ToastManager;

public class IntercomSettingFragment extends Fragment {

    private IntercomSettingPresenter presenter;

    /**
     * 1 means the password is hidden and the next checkbox click reveals it, and 0 means it is
     * shown and the next click hides it. It starts at 1.
     */
    private int passwordToggleState = 1;

    public IntercomSettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intercom_setting_layout, container, false);
        this.presenter = new IntercomSettingPresenter(view);
        return view;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        final Button cancel = rootView.findViewById(R.id.cancel_setting_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        final Button ok = rootView.findViewById(R.id.save_setting_button);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.save();
                getActivity().onBackPressed();
            }
        });

        final Button intercomRefresh = rootView.findViewById(R.id.intercom_refresh);
        intercomRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.save();
                // Unsubscribing and then subscribing to the same topic renews the subscription for
                // the id that Preferences holds.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(Preferences.INSTANCE.getDorvizaId());
                FirebaseMessaging.getInstance().subscribeToTopic(Preferences.INSTANCE.getDorvizaId());

                ToastManager.INSTANCE.showToast("Połączenie zostało zaktualizowane");
                presenter.save();
                TextView tv = rootView.findViewById(R.id.intercom_connection_status);
                // SipClient gets this screen's connection status TextView before it is initialised
                // with the hosting activity.
                SipClient.INSTANCE.setStatusView(tv);
                SipClient.INSTANCE.init(getActivity());
            }
        });

        final CheckBox showPasswordCheckbox = rootView.findViewById(R.id.showPasswordCheckbox);
        showPasswordCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText editText = rootView.findViewById(R.id.sipPassword);

                if (passwordToggleState == 1) { // view password
                    // On the first click the state is 1, so the text becomes visible and the state
                    // flips to 0, and the next click hides it again.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordToggleState = 0;
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordToggleState = 1;
                }

                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                editText.setSelection(editText.length());
            }
        });

    }
}
