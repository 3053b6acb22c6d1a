/*
 * Deletes one entry after a dialog click, using the same three-hop sequence as category deletion.
 * The main thread starts a progress indicator, and the disk-IO executor runs the repository delete
 * and the optional vacuum. The main thread then notifies the EntryDeleteAware, dismisses the
 * dialog, ends the progress and marks the data model updated. Unlike the category path, the update
 * mark is set on the main thread after the UI callback, not on the disk thread.
 */
package net.zetetic.strip.views.listeners;

import android.content.DialogInterface;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.FragmentBehavior;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.SchemaManager;

public class EntryDeleteListener implements DialogInterface.OnClickListener {

    private final ApplicationExecutors executors;
    private final FragmentBehavior fragmentBehavior;
    private final EntryDeleteAware entryDeleteAware;
    private final EntryRepository entryRepository;
    private final Entry entry;

    public EntryDeleteListener(ApplicationExecutors executors, FragmentBehavior fragmentBehavior, EntryDeleteAware entryDeleteAware, EntryRepository entryRepository, Entry entry){
        this.executors = executors;
        this.fragmentBehavior = fragmentBehavior;
        this.entryDeleteAware = entryDeleteAware;
        this.entryRepository = entryRepository;
        this.entry = entry;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        executors.mainThread().execute(() -> {
            //display long running operation dialog
            fragmentBehavior.beginLongRunningOperation(R.string.dialog_delete_entry_progress);
            executors.diskIO().execute(() -> {
                entryRepository.delete(entry);
                vacuumIfNecessary();

                executors.mainThread().execute(() -> {
                    entryDeleteAware.entryDeleted();
                    // The dialog argument must be non-null here, since dismiss is called on it
                    // directly.
                    dialog.dismiss();
                    fragmentBehavior.endLongRunningOperation();
                    // mark model as updated
                    CodebookApplication.getInstance().dataModelUpdated();
                });
            });
        });
    }

    /**
     * Protected so a subclass can override the vacuum step.
     */
    protected void vacuumIfNecessary() {
        // attempt to execute vacuum command to rebuild database and reclaim resources
        SchemaManager.getInstance().vacuumIfNecessary();
    }
}
