/*
 * Builds the equalizer dialog from an EqualizerSettings source and writes the user's choice back
 * through it. createDialog reads the support flag, the preset names, the enabled state and the
 * current preset, and builds one of two dialogs: a plain notice, or a form with a checkbox and a
 * spinner. The dialog object itself listens for the Apply button and reads the widgets that
 * createDialog stored in fields. That means onClick only works after createDialog has built the
 * full form.
 */
package playmusic.android.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import info.fountainpig.stplay.mv.R;

public class EqualizerDialog implements DialogInterface.OnClickListener {
    /**
     * Callback contract supplied by the owner; the preset index passed to saveSettings is a
     * position in the getPresetNames array.
     */
    public interface EqualizerSettings {
        boolean isEnabled();
        int getPreset();
        String[] getPresetNames();
        void saveSettings(boolean enabled, int preset);
        boolean isSupported();
    }

    private EqualizerSettings settings;

    /**
     * Both arguments are required; a null fails at construction rather than later, when the dialog
     * is built.
     */
    public EqualizerDialog(Context context, EqualizerSettings setting) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        if (setting == null) {
            throw new IllegalArgumentException("OnEqualizerSettingInterface is null");
        }
        this.context = context;
        this.settings = setting;
    }

    private Context context;
    private CheckBox enabledCheck;
    private Spinner presetSpinner;
    private ArrayAdapter<String> presetAdapter;

    public Dialog createDialog() {
        // When the equalizer is unsupported, only an OK notice is shown, and the widget fields
        // stay null.
        if (!settings.isSupported()) {
            return new AlertDialog.Builder(context)
                    .setMessage(R.string.equalizer_not_available)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }

        // The adapter is built empty and then filled, so a null name array gives a spinner with no
        // entries.
        presetAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, android.R.id.text1);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] presetNames = settings.getPresetNames();
        if (presetNames != null) {
            for (String name: presetNames) {
                presetAdapter.add(name);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View body = inflater.inflate(R.layout.dialog_equalizer, null, false);
        enabledCheck = (CheckBox) body.findViewById(R.id.checkbox_equalizer);
        presetSpinner = (Spinner) body.findViewById(R.id.spinner_equalizer_presets);

        presetSpinner.setAdapter(presetAdapter);
        enabledCheck.setChecked(settings.isEnabled());
        // The stored preset is used directly as a spinner position and must fall inside the list
        // of names loaded above.
        presetSpinner.setSelection(settings.getPreset());

        return new AlertDialog.Builder(context)
                .setTitle(R.string.equalizer)
                .setView(body)
                .setPositiveButton(R.string.apply, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button saves, and it saves the checkbox and spinner state as they are
        // when the button is pressed.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            boolean enabled = enabledCheck.isChecked();
            // A spinner with no entries reports an invalid position here, and that value is passed
            // on to saveSettings unchanged.
            int preset = presetSpinner.getSelectedItemPosition();
            settings.saveSettings(enabled, preset);
        }
    }
}
