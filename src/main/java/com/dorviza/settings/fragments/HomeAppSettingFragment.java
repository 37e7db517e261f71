/*
 * Shows the home app settings screen. onCreateView inflates the layout and builds a presenter that
 * fills the checkboxes from Preferences. onViewCreated wires cancel to go back, and save to store
 * the values, go back and reload the web view page.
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
import com.dorviza.settings.presenters.HomeAppSettingPresenter;

public class HomeAppSettingFragment extends Fragment {
    private HomeAppSettingPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_app_setting_layout, container, false);
        // The presenter loads the stored values in its constructor, and it must exist before
        // onViewCreated wires the save button.
        presenter = new HomeAppSettingPresenter(view);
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

        final Button ok = view.findViewById(R.id.save_setting_button);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Values are written before loadPage runs, so the page reload happens after the
                // settings are stored.
                presenter.save();
                getActivity().onBackPressed();
                WebViewManager.INSTANCE.loadPage();
            }
        });
    }
}
