/*
 * Inflates the songlist_config layout and exposes its songlists spinner and its save and cancel
 * buttons, found by id once in the constructor; getRoot() returns the inflated view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import org.lorritor.sairhythms.R;

/** View binding for layout songlist_config, written as the generated one would be. */
public final class SonglistConfigBinding {
    private final View rootView;
    public final Spinner slConfigureSonglistsSpinner;
    public final Button saveButton;
    public final Button cancelButton;

    private SonglistConfigBinding(View rootView) {
        this.rootView = rootView;
        slConfigureSonglistsSpinner = rootView.findViewById(R.id.sl_configure_songlists_spinner);
        saveButton = rootView.findViewById(R.id.save_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static SonglistConfigBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller must place getRoot() on screen itself.
        return new SonglistConfigBinding(inflater.inflate(R.layout.songlist_config, null, false));
    }
}
