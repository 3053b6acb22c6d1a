/*
 * Shows an indeterminate spinner tinted with the accent colour and a caption taken from the title
 * argument. newInstance keeps the host fragment and puts the title in the arguments, and show()
 * uses the host's fragment manager. An instance made by the no-argument constructor has a null
 * host, so show() works only on instances from newInstance.
 */
package net.zetetic.strip.views;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class ProgressDialogFragment extends AppCompatDialogFragment {

    private static final String TITLE = "title";
    /**
     * The host whose fragment manager show() uses; it is null for instances made by the
     * no-argument constructor.
     */
    private final Fragment fragment;

    public static ProgressDialogFragment newInstance(Fragment fragment, String title){
        return new ProgressDialogFragment(fragment, title);
    }

    /**
     * For the fragment manager, which re-creates a shown dialog with its saved arguments.
     */
    public ProgressDialogFragment() {
        this(null, null);
    }

    /**
     * The title is kept in the arguments, so a re-created dialog shows it too; the host fragment
     * is needed only to show the dialog.
     */
    private ProgressDialogFragment(Fragment fragment, String title) {
        this.fragment = fragment;
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, title);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_progress, container, false);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // Below API 23 the colour is read through the fragment's resources, and from API 23 on it
        // is read with ContextCompat from the application instance. Either way SRC_IN keeps the
        // spinner's shape and replaces its colour with the accent.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.accent_color),
                    PorterDuff.Mode.SRC_IN);
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(CodebookApplication.getInstance(),
                    R.color.accent_color), PorterDuff.Mode.SRC_IN);
        }
        TextView text = view.findViewById(R.id.progress_caption);
        // The constructor always sets arguments, so requireArguments finds them here; a null title
        // leaves the caption empty.
        text.setText(requireArguments().getString(TITLE));
        return view;
    }

    public void show(){
        // The tag names this dialog in the host's fragment manager; a null host fragment here
        // would throw.
        this.show(fragment.getFragmentManager(), "progress-dialog");
    }
}
