/*
 * Stand-in for com.labters.lottiealertdialoglibrary.DialogTypes (library not served by the
 * registry), written from the app's callers, which pass these codes to
 * LottieAlertDialog.Builder. TYPE_LOADING is for the app's loading dialog.
 */
package com.labters.lottiealertdialoglibrary;

public class DialogTypes {
    public static final int TYPE_LOADING = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_WARNING = 3;
    public static final int TYPE_QUESTION = 4;
}
