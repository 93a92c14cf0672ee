/*
 * Inflates the divine_vistas_config layout and holds its two spinners and its save and cancel
 * buttons as public final fields, looked up once in the constructor; callers show getRoot().
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import org.lorritor.sairhythms.R;

/** View binding for layout divine_vistas_config, written as the generated one would be. */
public final class DivineVistasConfigBinding {
    private final View rootView;
    public final Spinner collectionSpinner;
    public final Spinner refreshSpinner;
    public final Button saveButton;
    public final Button cancelButton;

    private DivineVistasConfigBinding(View rootView) {
        this.rootView = rootView;
        collectionSpinner = rootView.findViewById(R.id.collection_spinner);
        refreshSpinner = rootView.findViewById(R.id.refresh_spinner);
        saveButton = rootView.findViewById(R.id.save_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static DivineVistasConfigBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must put getRoot() on screen
        // itself, e.g. with setContentView.
        return new DivineVistasConfigBinding(inflater.inflate(R.layout.divine_vistas_config, null, false));
    }
}
