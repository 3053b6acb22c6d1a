/*
 * Shows a sync log under a title, with a button that copies the log to the clipboard through an
 * ApplicationContext and then confirms with a dialog.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.views.AlertDialogFragment;

public class SyncLogView extends ZeteticFragment {

    /**
     * Set only by newInstance; configureInterface fills it from the application when null.
     */
    private ApplicationContext applicationContext;
    private int titleResourceId;
    private String logContent;

    private static final String ARG_TITLE_RESOURCE_ID = "titleResourceId";
    private static final String ARG_LOG_CONTENT = "logContent";

    /**
     * Build through newInstance. The title and log are also kept in the fragment's arguments;
     * the context is held only in a field, and a recreated fragment uses the application.
     */
    public SyncLogView(){
        super();
    }

    /**
     * Fields are set directly as well as in the bundle, so configureInterface has values either
     * way.
     */
    public static SyncLogView newInstance(ApplicationContext applicationContext, int titleResourceId, String logContent){
        SyncLogView syncLogView = new SyncLogView();
        syncLogView.setApplicationContext( applicationContext );
        syncLogView.setTitleResourceId(titleResourceId);
        syncLogView.setLogContent(logContent);
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RESOURCE_ID, titleResourceId);
        args.putString(ARG_LOG_CONTENT, logContent);
        syncLogView.setArguments(args);
        return syncLogView;
    }

    private void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    private void setTitleResourceId(int titleResourceId) {
        this.titleResourceId = titleResourceId;
    }

    @Override
    public void configureInterface() {
        // Read on every run of configureInterface, so a recreated fragment, whose fields start
        // empty, gets its title and log here.
        Bundle args = getArguments();
        if (args != null) {
            // Argument values win; the current field values serve only as defaults for keys absent
            // from the bundle.
            titleResourceId = args.getInt(ARG_TITLE_RESOURCE_ID, titleResourceId);
            logContent = args.getString(ARG_LOG_CONTENT, logContent);
        }
        if (applicationContext == null) {
            applicationContext = CodebookApplication.getInstance();
        }
        // titleResourceId must name a string resource; with no arguments and no newInstance it
        // stays 0, and getString then throws.
        setTitle(getString(titleResourceId));
        Button copyButton = (Button) findViewById(R.id.copyButton);
        TextView logContentView = (TextView) findViewById(R.id.logContent);
        logContentView.setText(this.logContent);
        // The click reads logContent when tapped, so the text copied is the same text set on the
        // view above.
        copyButton.setOnClickListener( _v -> {
            SyncLogView.this.applicationContext.setClipboardText(this.logContent);
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, SyncLogView::configureCopiedDialog);
            alertDialogFragment.show();
        });
    }

    /**
     * Static builder callback for the confirmation; the OK button has no listener and only closes
     * the dialog.
     */
    private static  void configureCopiedDialog(AlertDialog.Builder alertDialogBuilder){
        alertDialogBuilder.setIcon(R.drawable.information);
        alertDialogBuilder.setTitle(R.string.copied_to_clipboard_title);
        alertDialogBuilder.setMessage(R.string.copied_to_clipboard_message);
        alertDialogBuilder.setPositiveButton(R.string.ok_button, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sync_log_view, container, false);
    }
}
