/*
 * Builds a printable PDF backup of the sync key and hands it to the Android print framework.
 * configureInterface starts a background task that turns the sync key into QR code bitmaps. On
 * error it shows the message and stops. Otherwise generateSyncKeyBackupDocument lays the codes and
 * instruction text out on one page and writes it to sync-key.pdf in the app files directory, and
 * printPDFDocument passes that path to PdfPrintAdapter, which copies the file bytes into the print
 * spooler. Once the request is handed off, the screen pops itself or moves on to
 * OnboardingCompleteScreen, depending on the constructor flag.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import pdf.PdfWriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.services.sync.SyncServiceFactory;

import timber.log.Timber;

/**
 * PrintQRCodeBackupScreen encapsulates generating PDF content for Sync
 * Key backup and printing the contents to a user selected Android print
 * provider.
 */
public class PrintQRCodeBackupScreen extends OnboardingScreen {
    private final SyncServiceFactory syncServiceFactory;
    private TextView status;
    private ProgressBar progressBar;
    /**
     * When true, finishing pops this screen instead of pushing OnboardingCompleteScreen.
     */
    private final boolean dissmissAfterCompleted;

    public PrintQRCodeBackupScreen() {
        // The default keeps the onboarding flow moving forward to the completion screen.
        this(false);
    }

    public PrintQRCodeBackupScreen(boolean dissmissAfterCompleted) {
        super();
        this.dissmissAfterCompleted = dissmissAfterCompleted;
        this.syncServiceFactory = new SyncServiceFactory(this);
    }

    /**
     * Generates a PDF document containing the provided QR Code bitmaps
     * and written instructions regarding the backup document.
     * @param qrCodes The QR Code Bitmap images to embed inside a PDF document.
     * @param location The location on disk to write the PDF document at
     */
    private void generateSyncKeyBackupDocument(List<Bitmap> qrCodes, String location) {
        // The page width 612 is the same constant the QR code placement below uses to spread the
        // codes across the page.
        PdfWriter pdfWriter = new PdfWriter(612, 936);
        pdfWriter.setFont("Type1", "Helvetica");
        // The date goes near the top right, formatted with the medium date format of the
        // application context.
        pdfWriter.addText(
        422, 825, 18, DateFormat.getMediumDateFormat(CodebookApplication.getInstance()).format(new Date()));

        pdfWriter.setFont("Type1", "Helvetica-Bold");
        pdfWriter.addText(110,720,36, CodebookApplication.getInstance().getString(R.string.field_synckey));
        pdfWriter.setFont("Type1", "Helvetica");

        // The first code starts 80 units left of its computed slot, and each later code is shifted
        // right by the widths of the codes before it.
        int offset = -80;
        // totalWidth is twice the number of codes, not a pixel width; it divides the space left
        // over by one code.
        int totalWidth = qrCodes.size() * 2;
        for(int index = 0; index < qrCodes.size(); index++) {
            Bitmap qrCode = qrCodes.get(index);
            // Example with two codes 200 wide: totalWidth is 4, so the first xOffset is
            // (612-200)/4 - 80 = 103 - 80 = 23. offset then becomes 120, so the second xOffset is
            // 103 + 120 = 223. An empty list places no codes.
            int xOffset = ((612 - qrCode.getWidth()) / totalWidth) + offset;
            pdfWriter.addImage(xOffset, 375, qrCode);
            offset += qrCode.getWidth();
            // Each page label sits 110 units right of its code's left edge, just below the image,
            // numbered from 1.
            pdfWriter.addText(xOffset + 110, 350, 20,
                    String.format(CodebookApplication.getInstance().getString(R.string.page_count_template), (index + 1)));
        }

        // The five instruction lines use fixed positions, so longer translated strings are not
        // wrapped or moved.
        pdfWriter.addText(30,275, 20, CodebookApplication.getInstance().getString(R.string.synckey_backup_step_one));
        pdfWriter.addText(30,250, 20, CodebookApplication.getInstance().getString(R.string.synckey_backup_step_two));
        pdfWriter.addText(30,185, 20, CodebookApplication.getInstance().getString(R.string.synckey_backup_step_three));
        pdfWriter.addText(30,135, 20, CodebookApplication.getInstance().getString(R.string.synckey_backup_step_four));
        pdfWriter.addText(30,110, 20, CodebookApplication.getInstance().getString(R.string.synckey_backup_step_five));

        // The whole document is serialised to a String and later written with getBytes(), which
        // uses the platform default charset.
        String content = pdfWriter.asString();

        FileSystem fileSystem = CodebookApplication.getInstance().getFileSystem();
        // Any earlier sync-key.pdf at this path is removed before the new content is written.
        if(fileSystem.fileExists(location).getValue()) {
            fileSystem.deleteFile(location);
        }
        fileSystem.writeFile(location, content.getBytes());
    }

    /**
     * Sends a print request to an Android Print provider on the device.
     * @param outputFilePath The filepath of the PDF document to print
     */
    private void printPDFDocument(String outputFilePath) {
        // If the fragment is detached or no print service exists, this returns without any status
        // message, and configureInterface still goes on to finish the screen.
        Context context = this.getActivity();
        if(context == null) {
            return;
        }

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if(printManager == null) {
            return;
        }

        // Produces a job name of the form "<sync key label> Document".
        String name = String.format("%s Document", CodebookApplication.getInstance().getString(R.string.field_synckey));
        // The adapter keeps only the path and reads the file later in onWrite, so the file must
        // still be in place when the framework asks for content.
        printManager.print(name, new PdfPrintAdapter(outputFilePath), new PrintAttributes.Builder().build());
    }

    /**
     * PdfPrintAdapter provides the interface between the Android Print Framework and
     * our application. We use the adapter callbacks to read in the PDF file from
     * local storage and write it to the Android print spooler service for printing.
     */
    private class PdfPrintAdapter extends PrintDocumentAdapter {
        /**
         * The path serves both as the document name given to PrintDocumentInfo and as the file
         * streamed in onWrite.
         */
        private final String filePath;

        public PdfPrintAdapter(final String path) {
            filePath = path;
        }

        @Override
        public void onLayout(
                PrintAttributes oldAttributes,
                PrintAttributes newAttributes,
                CancellationSignal cancellationSignal,
                LayoutResultCallback callback,
                Bundle metadata) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
            } else {
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(filePath);
                // The page count is reported as unknown, leaving the framework to find it from the
                // PDF bytes.
                builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN);

                PrintDocumentInfo info = builder.build();
                // Reports a changed layout whenever the attributes differ, so the framework asks
                // for a fresh write after settings change.
                callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
            }
        }

        @Override
        public void onWrite(
                PageRange[] pages,
                ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal,
                WriteResultCallback callback) {
            InputStream input = null;
            OutputStream output = null;
            try {
                File file = new File(filePath);
                input = new FileInputStream(file);
                output = new FileOutputStream(destination.getFileDescriptor());

                byte[] buffer = new byte[8192];
                int bytesRead;

                // Copies in 8 KB chunks until read returns -1 at end of file or the job is
                // cancelled; bytes already written stay in the destination after a cancel.
                while ((bytesRead = input.read(buffer)) >= 0 && !cancellationSignal.isCanceled()) {
                    output.write(buffer, 0, bytesRead);
                }

                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                } else {
                    // The file is always reported as all pages, whatever range was requested in
                    // pages.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            } catch (Exception e) {
                callback.onWriteFailed(e.getMessage());
                Timber.tag(TAG).e(e, "Failed to write PDF input to print adapter");
            } finally {
                // A failure while closing is only logged; the callback result has already been
                // sent.
                try {
                    if (input != null) {
                        input.close();
                    }

                    if (output != null) {
                        output.close();
                    }
                } catch (IOException closeException) {
                    Timber.tag(TAG).e(closeException, "Failed to close stream in PDF print adapter");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_synckey_backup_saving, container, false);
    }

    @Override
    public void configureInterface() {
        status = (TextView) findViewById(R.id.synckey_backup_status);
        progressBar = (ProgressBar) findViewById(R.id.synckey_backup_progress_bar);

        // The status text is set before the background work begins.
        status.setText(CodebookApplication.getInstance().getString(R.string.synckey_marked_as_backed_up));

        // The QR generation and file writing run off the UI thread; every view change goes back
        // through runOnUiThread.
        runInBackground(() -> {
            SyncKey syncKey = CodebookApplication.getInstance().getSyncKey();
            String authorizationId = CodebookApplication.getInstance().getCodebookCloudClient().getAuthorizationId();
            // The database path and the cloud authorization id go into the QR codes; the Either
            // holds either an Error or the list of bitmaps.
            Either<net.zetetic.strip.core.Error, List<Bitmap>> qrcodeResponse = syncKey.generateQRCodeV2(CodebookApplication.getInstance().getCodebookApplicationDatabasePath().getAbsolutePath(), authorizationId);
            // On failure the screen stays put, showing the error message with the progress bar
            // hidden.
            if (qrcodeResponse.errorExists()) {
                Timber.tag(TAG).e("Failed to generate Sync Key QR codes");
                runOnUiThread(() -> {
                    status.setText(qrcodeResponse.getError().getMessage());
                    progressBar.setVisibility(View.INVISIBLE);
                });
                return;
            }
            runOnUiThread(() -> status.setText(CodebookApplication.getInstance().getString(R.string.synckey_preparing_document)));
            // A fixed file name means each run replaces the previous backup document.
            String outputFilePath = Path.combine(CodebookApplication.getInstance().getFilesDir().getAbsolutePath(), "sync-key.pdf");
            generateSyncKeyBackupDocument(qrcodeResponse.getValue(), outputFilePath);
            // Printing must follow generation, because the adapter reads this file when the
            // framework calls onWrite.
            printPDFDocument(outputFilePath);

            // Completion runs as soon as the print request is handed off, not when the print job
            // finishes.
            runOnUiThread(() -> {
                status.setText("");
                progressBar.setVisibility(View.INVISIBLE);
                if (dissmissAfterCompleted) {
                    popFragment();
                } else {
                    pushFragment(new OnboardingCompleteScreen());
                }
            });
        });
    }
}
