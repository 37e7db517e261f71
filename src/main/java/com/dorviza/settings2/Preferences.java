/*
 * Single shared store for the app's settings, backed by the default SharedPreferences of the
 * context passed to initialize. Each getter reads one key and returns a fixed default when the key
 * is unset, and each setter writes through one shared editor and commits synchronously. It also
 * keeps two values only in memory, the context and a ready flag. initialize must run before any
 * other call, because prefs and editor stay null until then.
 */
package com.dorviza.settings2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorviza.sip.SoundType;

public enum Preferences {

    INSTANCE;
    /**
     * Null until initialize; every getter and setter depends on it.
     */
    private SharedPreferences prefs;
    /**
     * One editor is reused by all setters; each setter puts a single value and commits it straight
     * away.
     */
    private SharedPreferences.Editor editor;

    /**
     * Can be called again with a new context; it rebinds the store and editor and resets ready to
     * false.
     */
    public void initialize(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = this.prefs.edit();
        this.context = context;
        this.ready = false;
    }

    public void setDorvizaId(final String dorvizaId) {
        editor.putString("dorvizaID", dorvizaId);
        // commit writes synchronously on the calling thread, and its boolean result is ignored
        // here.
        editor.commit();
    }

    public String getDorvizaId() {
        // Strings default to an empty string, so SettingsChecker's isNullOrEmpty counts an unset
        // key as missing.
        return this.prefs.getString("dorvizaID", "");
    }

    public void setPassword(final String s) {
        editor.putString("password", s);
        editor.commit();
    }


    public String getPassword() {
        return this.prefs.getString("password", "");
    }

    public boolean isDemoMode() {
        return this.prefs.getBoolean("demoMode", false);
    }


    public String getLocalUrl() {
        return this.prefs.getString("localURL", "");
    }

    public String getRemoteUrl() {
        return this.prefs.getString("remoteURL", "");
    }


    public void setLocalUrl(final String s) {
        editor.putString("localURL", s);
        editor.commit();
    }

    public void setRemoteUrl(final String s) {
        editor.putString("remoteURL", s);
        editor.commit();
    }

    public String getIntercomPort() {
        // Ports are stored and returned as strings; no range or format check happens here.
        return this.prefs.getString("intercomPort", "5061");
    }

    public String getRingtoneType() {
        // When unset, this falls back to the label of SoundType.RINGTONE rather than to a constant
        // string.
        return this.prefs.getString("ringtoneType", SoundType.RINGTONE.getLabel());
    }

    public void setIntercomPort(final String s) {
        editor.putString("intercomPort", s);
        editor.commit();
    }

    public void setRingtoneType(String type) {
        editor.putString("ringtoneType", type);
        editor.commit();
    }

    public void setClearCache(boolean clear) {
        editor.putBoolean("clearCache", clear);
        editor.commit();
    }

    public boolean isClearCache() {
        return this.prefs.getBoolean("clearCache", false);
    }


    public String getSipUrl() {
        return this.prefs.getString("sipURL", "");
    }

    public String getSipTcpUdp() {
        return this.prefs.getString("sipTcpUdp", "TCP");
    }

    public String getSipUser() {
        return this.prefs.getString("sipUser", "");
    }

    public String getSipIntercomUser() {
        return this.prefs.getString("sipIntercomUser", "");
    }

    public String getSipPassword() {
        return this.prefs.getString("sipPassword", "");
    }

    public String getSipPort() {
        return this.prefs.getString("sipPort", "5065");
    }

    public void setSipUrl(final String s) {
        editor.putString("sipURL", s);
        editor.commit();
    }

    public void setSipTcpUdp(final String s) {
        editor.putString("sipTcpUdp", s);
        editor.commit();
    }

    public void setSipUser(final String s) {
        editor.putString("sipUser", s);
        editor.commit();
    }

    public void setSipIntercomUser(final String s) {
        editor.putString("sipIntercomUser", s);
        editor.commit();
    }

    public void setSipPassword(final String s) {
        editor.putString("sipPassword", s);
        editor.commit();
    }

    public void setSipPort(final String s) {
        editor.putString("sipPort", s);
        editor.commit();
    }

    /**
     * Stores a duration in milliseconds; ProgressThread saves each measured page load here.
     */
    public void setUrlLoadingTime(final long t) {
        editor.putLong("urlLoadingTime", t);
        editor.commit();
    }

    /**
     * Returns 10000 ms until a load has been measured; ProgressThread reads it as the expected
     * load time for its bar.
     */
    public long getUrlLoadingTime() {
        return this.prefs.getLong("urlLoadingTime", 10000L);
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean isReady) {
        this.ready = isReady;
    }

    /**
     * Kept exactly as passed to initialize; not part of the stored settings.
     */
    private Context context;

    /**
     * Returns the context passed to the last initialize call.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Memory-only flag that is never written to SharedPreferences; initialize resets it to false.
     */
    private boolean ready;

    public boolean isFullScreenOn() {
        return this.prefs.getBoolean("fullScreenOn", false);
    }

    public void setFullScreenOn(boolean b) {
        editor.putBoolean("fullScreenOn", b);
        editor.commit();
    }

    public boolean isKeepScreenOn() {
        return this.prefs.getBoolean("keepScreenOn", false);
    }

    public void setKeepScreenOn(boolean b) {
        editor.putBoolean("keepScreenOn", b);
        editor.commit();
    }

    public boolean isStartForegroundService() {
        return this.prefs.getBoolean("startForegroundService", false);
    }

    public void setStartForegroundService(boolean b) {
        editor.putBoolean("startForegroundService", b);
        editor.commit();
    }

    public boolean isClearIntercomCache() {
        return this.prefs.getBoolean("clearIntercomCache", false);
    }

    public void setClearIntercomCache(boolean b) {
        editor.putBoolean("clearIntercomCache", b);
        editor.commit();
    }

    public void setWaitForSocketSynchronization(boolean isWait) {
        editor.putBoolean("waitForSocketSynchronization", isWait);
        editor.commit();
    }

    public boolean isWaitForSocketSynchronization() {
        // DorvizaWebViewClient reads this to decide whether to wait 4000 ms before revealing the
        // loaded page.
        return this.prefs.getBoolean("waitForSocketSynchronization", false);
    }

}
