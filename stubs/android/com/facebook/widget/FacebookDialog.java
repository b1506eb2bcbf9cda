// Stand-in for the Facebook SDK, used under Robolectric.
package com.facebook.widget;

import android.content.Context;

public class FacebookDialog {

    /**
     * No Facebook app is installed to share through.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }
}
