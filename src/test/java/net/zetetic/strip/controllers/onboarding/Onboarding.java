package net.zetetic.strip.controllers.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.Launcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Steps the onboarding tests share: the screen on top of an activity's content, waiting for what
 * the app shows next (its background work posts back; a rescue code takes seconds to derive), a
 * photograph of QR codes for the camera to see, and the camera started as the host starts it.
 */
public final class Onboarding {

    private static final int WAIT_STEPS = 1200;

    private Onboarding() {
    }

    /** The screen shown in the activity's content. */
    static Fragment top(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Waits until the app shows a screen of the given class, and returns it. */
    public static <T extends Fragment> T await(FragmentActivity activity, Class<T> type) throws InterruptedException {
        for (int i = 0; i < WAIT_STEPS; i++) {
            Fragment top = top(activity);
            if (type.isInstance(top) && top.getView() != null) {
                return type.cast(top);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getSimpleName() + ", showing " + top(activity));
    }

    /** Waits until the view shows, and a text view has text. */
    public static void awaitVisible(FragmentActivity activity, int id) throws InterruptedException {
        for (int i = 0; i < WAIT_STEPS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE && (!(view instanceof TextView) || ((TextView) view).length() > 0)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id));
    }

    /** Waits until an alert with the given title shows, and returns it. */
    public static AlertDialog awaitDialog(String title) throws InterruptedException {
        for (int i = 0; i < WAIT_STEPS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView shown = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                if (shown != null && title.contentEquals(shown.getText())) {
                    return (AlertDialog) dialog;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert: " + title);
    }

    /** The screen the activity asked for, with a result expected (a document picker). */
    static Intent awaitStartedForResult(FragmentActivity activity) throws InterruptedException {
        for (int i = 0; i < WAIT_STEPS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Screens started earlier without a result wanted are passed over.
            if (started != null && started.requestCode >= 0) {
                return started.intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started for a result");
    }

    /** The picker's answer: the document chosen. */
    static void answer(FragmentActivity activity, Intent request, File document) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types as a keyboard does, one character at a time. */
    static void typeKeys(TextView field, String text) {
        for (char c : text.toCharArray()) {
            field.getEditableText().append(String.valueOf(c));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the view of the activity's current screen. */
    public static void tap(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(FragmentActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(FragmentActivity activity, int id) {
        Launcher.awaitView(activity, id);
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The scan screen's camera: permission granted, the preview shown and its surface created. */
    public static void startCamera(FragmentActivity activity, File photograph) {
        tap(activity, R.id.camera_permissions_button);
        startCamera((SurfaceView) activity.findViewById(R.id.camera_preview), photograph);
    }

    /** A camera preview's surface created, with the permission granted and the photograph in view. */
    public static void startCamera(SurfaceView preview, File photograph) {
        System.setProperty("strip.camera.image", photograph.getAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** A photograph of QR codes side by side, one per line of the text (a rescue code's lines). */
    public static File photograph(String rescueCode) throws Exception {
        List<BufferedImage> codes = new ArrayList<>();
        for (String line : rescueCode.split("\n")) {
            BitMatrix matrix = new QRCodeWriter().encode(line, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage code = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    code.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            codes.add(code);
        }
        return photograph(codes);
    }

    /** A photograph of the QR codes a screen shows. */
    public static File photographBitmaps(List<Bitmap> bitmaps) throws Exception {
        List<BufferedImage> codes = new ArrayList<>();
        for (Bitmap bitmap : bitmaps) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage code = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            code.setRGB(0, 0, w, h, pixels, 0, w);
            codes.add(code);
        }
        return photograph(codes);
    }

    /** A photograph of the images on a printed page (a PDF with hex-encoded RGB images). */
    static File photographPage(String pdf) throws Exception {
        List<BufferedImage> codes = new ArrayList<>();
        Matcher image = Pattern.compile("/Width (\\d+) /Height (\\d+) [^>]*>>\\s*stream\\s*([0-9A-F]+)>").matcher(pdf);
        while (image.find()) {
            int w = Integer.parseInt(image.group(1));
            int h = Integer.parseInt(image.group(2));
            String hex = image.group(3);
            BufferedImage code = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < w * h; i++) {
                code.setRGB(i % w, i / w, Integer.parseInt(hex.substring(i * 6, i * 6 + 6), 16));
            }
            codes.add(code);
        }
        return photograph(codes);
    }

    private static File photograph(List<BufferedImage> codes) throws Exception {
        int width = 20;
        int height = 0;
        for (BufferedImage code : codes) {
            width += code.getWidth() + 20;
            height = Math.max(height, code.getHeight() + 40);
        }
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                page.setRGB(x, y, 0xFFFFFF);
            }
        }
        int x = 20;
        for (BufferedImage code : codes) {
            int w = code.getWidth();
            int h = code.getHeight();
            page.setRGB(x, 20, w, h, code.getRGB(0, 0, w, h, null, 0, w), 0, w);
            x += code.getWidth() + 20;
        }
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        ImageIO.write(page, "png", file);
        return file;
    }
}
