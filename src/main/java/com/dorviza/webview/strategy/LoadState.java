/*
 * Page load states; three of them count as errors in LoadStateUtils.
 */
package com.dorviza.webview.strategy;

public enum LoadState {
   READY, STARTED, FINISHED, AUTH_ERROR, URL_ERROR, ERROR, EMPTY
}
