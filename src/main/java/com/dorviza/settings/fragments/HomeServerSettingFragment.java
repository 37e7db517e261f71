/*
 * Shows the home server settings screen with the same flow as the app settings screen. The
 * presenter built in onCreateView fills the fields from Preferences, cancel goes back, and save
 * stores the fields, goes back and reloads the web view page.
 */
package com.dorviza.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dorviza.R;
import com.dorviza.webview.WebViewManager;
import com.dorviza.settings.presenters.HomeServerSettingPresenter;

public class HomeServerSettingFragment extends Fragment {

    private HomeServerSettingPresenter presenter;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, so all
     * setup happens in the lifecycle methods.
     */
    public HomeServerSettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_server_setting_layout, container, false);
        this.presenter = new HomeServerSettingPresenter(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button cancel = view.findViewById(R.id.cancel_setting_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button ok = view.findViewById(R.id.save_setting_button);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Storing first means the page reload comes after the new server values are in
                // Preferences.
                presenter.save();
                getActivity().onBackPressed();
                WebViewManager.INSTANCE.loadPage();
            }
        });

    }
}
