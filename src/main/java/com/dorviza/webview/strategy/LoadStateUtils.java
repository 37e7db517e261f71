/*
 * Reports AUTH_ERROR, URL_ERROR and ERROR as errors; a null state throws NullPointerException.
 */
package com.dorviza.webview.strategy;

public class LoadStateUtils {

    public static boolean isError(LoadState result) {
        return result.equals(LoadState.AUTH_ERROR)
                || result.equals(LoadState.URL_ERROR)
                || result.equals(LoadState.ERROR);
    }
}
