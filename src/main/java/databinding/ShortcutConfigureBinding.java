/*
 * Inflates the shortcut_configure layout and exposes its screens spinner and its save and cancel
 * buttons as public final fields found once by id; getRoot() is the view to show.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import org.lorritor.sairhythms.R;

/** View binding for layout shortcut_configure, written as the generated one would be. */
public final class ShortcutConfigureBinding {
    private final View rootView;
    public final Spinner scConfigureScreensSpinner;
    public final Button scConfigureSaveButton;
    public final Button scConfigureCancelButton;

    private ShortcutConfigureBinding(View rootView) {
        this.rootView = rootView;
        scConfigureScreensSpinner = rootView.findViewById(R.id.sc_configure_screens_spinner);
        scConfigureSaveButton = rootView.findViewById(R.id.sc_configure_save_button);
        scConfigureCancelButton = rootView.findViewById(R.id.sc_configure_cancel_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static ShortcutConfigureBinding inflate(LayoutInflater inflater) {
        // No parent is passed and attachToRoot is false, so the caller attaches getRoot() itself,
        // e.g. with setContentView.
        return new ShortcutConfigureBinding(inflater.inflate(R.layout.shortcut_configure, null, false));
    }
}
