// Stand-in for the one AndroidX ViewCompat method that TapTargetView calls; hands on to the support library.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    public static boolean isLaidOut(View view) {
        return android.support.v4.view.ViewCompat.isLaidOut(view);
    }
}
