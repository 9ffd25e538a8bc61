// Stand-in for androidx.core's ContextCompat (not on Maven Central): hands on to the platform's own call.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
