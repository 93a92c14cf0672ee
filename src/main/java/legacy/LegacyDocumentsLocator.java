package legacy;

import android.content.Context;

/**
 * Earlier versions of the app kept their documents in the private "app_flutter" folder, beside
 * today's files folder.
 */
public final class LegacyDocumentsLocator {
    public static String getDocumentsDirectory(Context context) {
        return context.getDir("flutter", Context.MODE_PRIVATE).getPath();
    }
}
