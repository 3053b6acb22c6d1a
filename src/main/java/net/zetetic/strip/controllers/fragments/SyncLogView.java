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
import net.zetetic.strip.views.AlertDialogFragment;

/**
 * Shows a sync log under a given title and lets the user copy it to the clipboard.
 */
public class SyncLogView extends ZeteticFragment {

    private ApplicationContext applicationContext;
    private int titleResourceId;
    private String logContent;

    /**
     * Build through newInstance. The context, title and log are held only in fields, not in the
     * fragment's arguments.
     */
    public SyncLogView(){
        super();
    }

    public static SyncLogView newInstance(ApplicationContext applicationContext, int titleResourceId, String logContent){
        SyncLogView syncLogView = new SyncLogView();
        syncLogView.setApplicationContext( applicationContext );
        syncLogView.setTitleResourceId(titleResourceId);
        syncLogView.setLogContent(logContent);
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
        // titleResourceId must name a string resource; the unset default of 0 makes getString
        // throw Resources.NotFoundException.
        setTitle(getString(titleResourceId));
        Button copyButton = (Button) findViewById(R.id.copyButton);
        TextView logContentView = (TextView) findViewById(R.id.logContent);
        logContentView.setText(this.logContent);
        copyButton.setOnClickListener( _v -> {
            // Copies exactly the text on screen, then shows a confirmation dialog.
            SyncLogView.this.applicationContext.setClipboardText(this.logContent);
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(this, SyncLogView::configureCopiedDialog);
            alertDialogFragment.show();
        });
    }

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
