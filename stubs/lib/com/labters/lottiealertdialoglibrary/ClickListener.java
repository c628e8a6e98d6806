/*
 * Stand-in for com.labters.lottiealertdialoglibrary.ClickListener (library not served by the
 * registry), written from the app's callers: each dialog button reports its click with the dialog.
 */
package com.labters.lottiealertdialoglibrary;

public interface ClickListener {
    void onClick(LottieAlertDialog dialog);
}
