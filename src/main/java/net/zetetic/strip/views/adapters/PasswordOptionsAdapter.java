/*
 * Shows three password generator settings rows: the current format name, a length slider and a
 * checkbox for leaving out indistinguishable characters. The three empty strings given to the
 * superclass only set the row count; each row's content is chosen by position and read from
 * PasswordPreferenceRepository. Changes the user makes are written inside a RunnableTask, and its
 * onPostExecute tells the PasswordOptionsChangedListener. Each call inflates a new row, so
 * recycled views are not reused for positions 0 to 2.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.RunnableWithResult;
import net.zetetic.strip.repositories.PasswordPreferenceRepository;
import net.zetetic.strip.tasks.RunnableTask;
import net.zetetic.strip.views.listeners.PasswordOptionsChangedListener;

public class PasswordOptionsAdapter extends ArrayAdapter<String> {
    private final PasswordPreferenceRepository passwordPreferenceRepository;
    private final PasswordOptionsChangedListener listener;

    public PasswordOptionsAdapter(final Context context, final PasswordOptionsChangedListener listener) {
        super(context, 0, new String[]{ "", "", "" });
        this.listener = listener;
        this.passwordPreferenceRepository = new PasswordPreferenceRepository();
    }

    private void sendChangeNotification() {
        this.listener.passwordOptionsChanged();
    }

    private void setOmitCharacters(final boolean omit) {
        new RunnableTask<Void>(new RunnableWithResult<Void>() {
            @Override
            public Void run() {
                passwordPreferenceRepository.setOmitIndistinguishableCharacters(omit);
                return null;
            }
        }) {
            @Override
            protected void onPostExecute(Void unused) {
                onComplete(unused);
            }

            public void onComplete(Void n) {
                sendChangeNotification();
            }
        }.execute();
    }

    /**
     * Takes the slider progress, not the shown length; the stored value is 4 less than the label.
     */
    private void setPreferredPasswordLength(final int length) {
        new RunnableTask<Void>(new RunnableWithResult<Void>() {
            @Override
            public Void run() {
                passwordPreferenceRepository.setPreferredPasswordLength(length);
                return null;
            }
        }) {
            @Override
            protected void onPostExecute(Void unused) {
                onComplete(unused);
            }

            public void onComplete(Void n) {
                sendChangeNotification();
            }
        }.execute();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        switch (position) {
            case 0:
                row = LayoutHelper.inflateRow(parent.getContext(), R.layout.row_password_generator_format);
                ((TextView) row.findViewById(R.id.password_generator_format)).setText(passwordPreferenceRepository.getPasswordFormatTypeName());
                break;
            case 1:
                row = LayoutHelper.inflateRow(parent.getContext(), R.layout.row_seek_bar_preference);
                final TextView optionLabel = ((TextView) row.findViewById(R.id.seek_bar_preference_length));
                SeekBar sk = (SeekBar) row.findViewById(R.id.seekbar_preference_password_length);

                // Progress runs from 0 to 6 for Dice Ware and from 0 to 28 otherwise, and the
                // label adds 4, so the shown lengths run from 4 to 10 and from 4 to 32.
                if (passwordPreferenceRepository.getPasswordFormatTypeName().equals("Dice Ware")) {
                    sk.setMax(6);
                } else {
                    sk.setMax(28);
                }

                sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        TextView valueText = ((TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.seek_bar_preference_length));
                        // Updates the label while dragging; nothing is saved until the touch ends.
                        valueText.setText(String.format("%d", (progress + 4)));
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progress = seekBar.getProgress();
                        TextView valueText = ((TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.seek_bar_preference_length));
                        valueText.setText(String.format("%d", (progress + 4)));
                        // Saving only at the end of a drag means a drag across several values
                        // causes one write and one change notification.
                        setPreferredPasswordLength(progress);
                    }
                });

                if (passwordPreferenceRepository.getPasswordFormatTypeName().equals("Dice Ware")) {
                    // A length saved under another format can exceed the Dice Ware maximum. It is
                    // reset to 0 before the slider is set, so a stored 20 starts the slider at 0
                    // with label 4. This write runs straight in getView and sends no change
                    // notification.
                    if (passwordPreferenceRepository.getPreferredPasswordLength() > 6) {
                        passwordPreferenceRepository.setPreferredPasswordLength(0);
                    }
                }

                final int length = passwordPreferenceRepository.getPreferredPasswordLength();
                // The change listener is already attached, so setProgress may also fire
                // onProgressChanged with fromUser false; the label is set explicitly next anyway.
                // For example, a stored 8 outside Dice Ware gives progress 8 and label 12.
                sk.setProgress(length);
                // Tints the track by multiplying its colours with a fixed colour.
                sk.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#146A94"), PorterDuff.Mode.MULTIPLY));
                optionLabel.setText(String.format("%d", length + 4));
                break;
            case 2:
                row = LayoutHelper.inflateRow(parent.getContext(), R.layout.row_checkbox_preference);
                TextView checkboxLabel = (TextView) row.findViewById(R.id.checkbox_preference_check_title);
                CheckBox cb = (CheckBox) row.findViewById(R.id.preferences_checkbox);
                cb.setChecked(passwordPreferenceRepository.getOmitIndistinguishableCharacters());
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompoundButton cb = (CheckBox) ((ViewGroup) v.getParent()).findViewById(R.id.preferences_checkbox);
                        setOmitCharacters(cb.isChecked());
                    }
                });
                checkboxLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompoundButton cb = (CheckBox) ((ViewGroup) v.getParent()).findViewById(R.id.preferences_checkbox);
                        // A tap on the label does not toggle the box by itself, so the state is
                        // flipped here before saving.
                        cb.setChecked(!cb.isChecked());
                        setOmitCharacters(cb.isChecked());
                    }
                });
                break;
            default:
                // The adapter reports three items, so the three rows never reach this branch.
                row = convertView;
        }

        return row;
    }
}
