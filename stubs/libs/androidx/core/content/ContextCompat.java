// Stand-in for the one AndroidX ContextCompat method that TapTargetView calls; hands on to the support library.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return android.support.v4.content.ContextCompat.getColor(context, id);
    }
}
