/*
 * Deletes one category when a dialog button is clicked, handing work between threads so the UI
 * stays responsive. The click first hops to the main thread to show a progress indicator. It then
 * moves to the disk-IO executor for the repository delete, the data-model update mark and an
 * optional vacuum. Last, it returns to the main thread to notify the CategoryDeleteAware, dismiss
 * the dialog and end the progress indicator. Each step is queued from inside the previous one, so
 * they always run in that order.
 */
package net.zetetic.strip.views.listeners;

import android.content.DialogInterface;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.FragmentBehavior;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.SchemaManager;

public class CategoryDeleteListener implements DialogInterface.OnClickListener {
    private final ApplicationExecutors executors;
    private final FragmentBehavior fragment;
    private final CategoryDeleteAware categoryDeleteAware;
    private final Category category;
    private final CategoryRepository categoryRepository;

    public CategoryDeleteListener(ApplicationExecutors executors, FragmentBehavior fragment, CategoryDeleteAware categoryDeleteAware, Category category){
        // Defaults to a new CategoryRepository; the other constructor accepts one supplied by the
        // caller.
        this(executors, fragment, categoryDeleteAware, category, new CategoryRepository());
    }

    public CategoryDeleteListener(ApplicationExecutors executors, FragmentBehavior fragment, CategoryDeleteAware categoryDeleteAware, Category category, CategoryRepository categoryRepository){
        this.executors = executors;
        this.fragment = fragment;
        this.categoryDeleteAware = categoryDeleteAware;
        this.category = category;
        this.categoryRepository = categoryRepository;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        executors.mainThread().execute(() -> {
            // display long running operation dialog
            fragment.beginLongRunningOperation(R.string.dialog_delete_category_progress);

            executors.diskIO().execute(() -> {
                categoryRepository.delete(category);
                // mark model as updated
                CodebookApplication.getInstance().dataModelUpdated();
                vacuumIfNecessary();
                executors.mainThread().execute(() -> {
                    categoryDeleteAware.categoryDeleted();
                    // A null dialog only skips dismissal; the deletion callback and the end of the
                    // progress indicator still run.
                    if(dialog != null){
                        dialog.dismiss();
                    }
                    fragment.endLongRunningOperation();
                });
            });
        });
    }

    /**
     * Protected so a subclass can replace or suppress the vacuum step.
     */
    protected void vacuumIfNecessary() {
        // attempt to execute vacuum command to rebuild database and reclaim resources
        SchemaManager.getInstance().vacuumIfNecessary();
    }
}
