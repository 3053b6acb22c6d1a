/*
 * Screen that hosts one attachment viewer as a child fragment and adds a share action.
 * onCreateView places the viewer given to newInstance into content_container and titles the screen
 * with the attachment name. displayAttachmentRenderFailed later swaps that child for an
 * AttachmentRenderFailedFragment. Sharing writes the bytes to a file under the app's files/shared
 * folder, wraps it in a FileProvider URI and sends it with an ACTION_SEND intent. attachment,
 * attachmentData and attachmentView are set only by newInstance.
 */
package net.zetetic.strip.controllers.fragments.attachments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.views.AlertDialogFragment;
import timber.log.Timber;

public class AttachmentViewHostScreen extends ZeteticFragment {
    private static final int ACTIVITY_REQUEST_SAVE_ATTACHMENT_FILE  = 101;
    /**
     * Permission results that carry this code and a granted first entry retry sharing.
     */
    private final static int CODEBOOK_PERMISSIONS_REQUEST_EXTERNAL_READ_WRITE = 100;

    private Attachment attachment = null;
    private byte[] attachmentData = null;
    private ZeteticFragment attachmentView;

    /**
     * Writes attachmentData to files/shared/<attachment name>, replacing any earlier file with
     * that name. Returns null when the folder cannot be created or a write fails; a partial
     * file is deleted before null is returned. Both streams are closed in
     * finally.
     */
    private File copyToSharedFilesDirectory() {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        File sharedFile = null;

        try {
            inputStream = new ByteArrayInputStream(attachmentData);
            final File sharedFileRoot = new File(CodebookApplication.getInstance().getFilesDir().getAbsoluteFile(), "shared");
            if(!sharedFileRoot.exists()) {
                if(!sharedFileRoot.mkdirs()) {
                    // something went wrong setting up the share files directory
                    return null;
                }
            }
            // The attachment name is used as-is for the file name, so two attachments with the
            // same name overwrite each other here.
            sharedFile = new File(sharedFileRoot, attachment.getName());
            if(sharedFile.exists()) {
                // The delete result is ignored, since opening the FileOutputStream truncates any
                // file still there anyway.
                sharedFile.delete();
            }

            fileOutputStream = new FileOutputStream(sharedFile);
            try {
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4096-byte chunks until read returns -1; 10000 bytes, for example, go
                // out as 4096, 4096 and 1808.
                while ((read = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, read);
                }
            }
            catch (IOException e) {
                Timber.e(e, "An error occurred writing attachment %s to shared directory", attachment.getName());
                // A failed write removes the partial file and nulls the result, so callers get
                // null instead of a truncated file.
                sharedFile.delete();
                sharedFile = null;
            }
        }
        catch (Exception e) {
            Timber.e(e, "Error occurred sharing attachment %s", attachment.getName());
        }
        finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    Timber.e(e, "Failed to close input stream for sharing");
                }
            }
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException e) {
                    Timber.e("Failed to close input stream for sharing");
                }
            }
        }
        return sharedFile;
    }

    public static AttachmentViewHostScreen newInstance(Attachment attachment, byte[] data, ZeteticFragment attachmentView) {
        AttachmentViewHostScreen fragment = new AttachmentViewHostScreen();
        fragment.attachment = attachment;
        fragment.attachmentData = data;
        fragment.attachmentView = attachmentView;
        return fragment;
    }

    private void shareAttachment() {
        try {
            File file = copyToSharedFilesDirectory();
            // The authority is the package name plus .provider, so a.b becomes a.b.provider, and
            // it must match a FileProvider declared for the app or getUriForFile throws.
            String authority = String.format("%s%s", CodebookApplication.getInstance().getApplicationContext().getPackageName(), ".provider");
            Uri fileUri = FileProvider.getUriForFile(getContext(), authority, file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            shareIntent.setType(attachment.getMimeType());
            // Gives the receiving app temporary read and write access to the content URI, so it
            // can open the file without any storage permission of its own.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_TITLE, attachment.getName());
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            startActivityForResult(shareIntent, ACTIVITY_REQUEST_SAVE_ATTACHMENT_FILE);
        }
        catch (Exception e) {
            // Any failure above, including a null file from a failed copy reaching getUriForFile,
            // ends in this error dialog showing the exception message.
            Timber.e("Failed to share attachment");
            AlertDialogFragment errorDialog = AlertDialogFragment.newInstance(this, dialogBuilder -> {
                dialogBuilder.setIcon(R.drawable.ic_warning_dark_24dp);
                dialogBuilder.setTitle(R.string.error);
                // String.format puts the exception message into the error_sharing_file text, and a
                // null message appears as null.
                dialogBuilder.setMessage(String.format(getString(R.string.error_sharing_file), e.getMessage()));
                dialogBuilder.setPositiveButton(R.string.ok, null);
            });
            errorDialog.show();
        }
    }

    public void displayAttachmentRenderFailed() {
        FragmentManager fragmentManager = getChildFragmentManager();
        AttachmentRenderFailedFragment fragment = new AttachmentRenderFailedFragment(attachment);
        // Replaces the child only when one is already in content_container; before onCreateView
        // has added the viewer, the call does nothing.
        if(fragmentManager.findFragmentById(R.id.content_container) != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_container, fragment);
            // commit only schedules the swap, so the failure screen appears on a later main-thread
            // pass, not before this method returns.
            transaction.commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_attachment_viewer, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_attachment_viewer, container, false);
        FragmentManager fragmentManager = getChildFragmentManager();
        // Skips the add when a child already fills the container, such as one the child manager
        // restored or the failure screen, so viewers never stack.
        if(fragmentManager.findFragmentById(R.id.content_container) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content_container, attachmentView);
            transaction.commit();
        }
        if(attachment != null) {
            setTitle(attachment.getName());
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean result = false;
        // Only the share item is handled; other items return false so the activity or other
        // fragments can process them.
        if (item.getItemId() == R.id.action_share_attachment) {
            shareAttachment();
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The length check covers an interrupted request, which delivers empty results, and only
        // the first permission's grant is checked.
        if(requestCode == CODEBOOK_PERMISSIONS_REQUEST_EXTERNAL_READ_WRITE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareAttachment();
        }
    }
}
