/*
 * Moves the intercom SIP settings between the screen's fields and spinners and Preferences. The
 * constructor keeps the root view and calls loadSettings at once, and save writes every field
 * back. Text is stored as typed and trimmed only when shown, and each spinner is stored as its
 * selected item's text but restored by position.
 */
package com.dorviza.settings.presenters;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorviza.R;
import com.dorviza.settings2.Preferences;
import com.dorviza.sip.SoundType;

public class IntercomSettingPresenter {
    private final View view;

    public IntercomSettingPresenter(View view) {
        this.view = view;
        loadSettings();
    }

    public void save() {
        EditText sipUser = view.findViewById(R.id.sipUser);
        // Text is saved untrimmed, so surrounding spaces stay in Preferences until loadSettings
        // trims them on screen and a later save writes the trimmed text.
        Preferences.INSTANCE.setSipUser(sipUser.getText().toString());

        EditText sipPassword = view.findViewById(R.id.sipPassword);
        Preferences.INSTANCE.setSipPassword(sipPassword.getText().toString());

        EditText sipIntercomUser = view.findViewById(R.id.sipIntercomUser);
        Preferences.INSTANCE.setSipIntercomUser(sipIntercomUser.getText().toString());

        EditText sipURL = view.findViewById(R.id.sipURL);
        Preferences.INSTANCE.setSipUrl(sipURL.getText().toString());

        Spinner sipTcpUdpSpinner = view.findViewById(R.id.spinner);
        // Each spinner stores the text of its chosen item, and loadSettings maps that text back to
        // an index, so the item order in the layout must match those indices.
        Preferences.INSTANCE.setSipTcpUdp(sipTcpUdpSpinner.getSelectedItem().toString());

        EditText sipPort = view.findViewById(R.id.sipPort);
        Preferences.INSTANCE.setSipPort(sipPort.getText().toString());

        Spinner intercomPortSpinner = view.findViewById(R.id.intercomPortSpinner);
        Preferences.INSTANCE.setIntercomPort(intercomPortSpinner.getSelectedItem().toString());

        Spinner ringtoneTypeSpinner = view.findViewById(R.id.ringtoneType);
        Preferences.INSTANCE.setRingtoneType(ringtoneTypeSpinner.getSelectedItem().toString());
    }

    public void loadSettings() {
        EditText sipUser = view.findViewById(R.id.sipUser);
        sipUser.setText(Preferences.INSTANCE.getSipUser().trim());

        EditText sipPassword = view.findViewById(R.id.sipPassword);
        sipPassword.setText(Preferences.INSTANCE.getSipPassword().trim());

        EditText sipIntercomUser = view.findViewById(R.id.sipIntercomUser);
        sipIntercomUser.setText(Preferences.INSTANCE.getSipIntercomUser().trim());

        EditText sipURL = view.findViewById(R.id.sipURL);
        sipURL.setText(Preferences.INSTANCE.getSipUrl().trim());

        Spinner sipTcpUdpSpinner = view.findViewById(R.id.spinner);
        // TCP selects item 0 and any other stored value selects item 1, and the port spinner below
        // does the same with 5061.
        sipTcpUdpSpinner.setSelection((Preferences.INSTANCE.getSipTcpUdp().equals("TCP") ? 0 : 1));

        Spinner intercomPortSpinner = view.findViewById(R.id.intercomPortSpinner);
        intercomPortSpinner.setSelection((Preferences.INSTANCE.getIntercomPort().equals("5061") ? 0 : 1));

        EditText sipPort = view.findViewById(R.id.sipPort);
        // Unlike the other text fields, the port is shown without trimming.
        sipPort.setText(Preferences.INSTANCE.getSipPort());

        Spinner ringtoneTypeSpinner = view.findViewById(R.id.ringtoneType);
        // The ringtone label picks item 0, the alarm label item 1, and any other stored value item
        // 2.
        ringtoneTypeSpinner.setSelection(Preferences.INSTANCE.getRingtoneType().equals(SoundType.RINGTONE.getLabel())
                ? 0 : Preferences.INSTANCE.getRingtoneType().equals(SoundType.ALARM.getLabel())
                ? 1 : 2
        );
    }
}
