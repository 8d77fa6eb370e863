/*
 * Shows one page at a time of a PDF that the intent names inside the cache directory's
 * verified-pdf folder, with screen capture blocked. onCreate checks the owner through
 * MobileDocumentPolicy against the stored credentials, validates the file name and size, opens a
 * PdfRenderer and builds the whole layout in code before rendering the first requested page. The
 * owner check is repeated on every page change and on resume, and any failure finishes the
 * activity. onDestroy releases the renderer and bitmap and deletes the file unless the activity is
 * only being recreated.
 */
package se.symevio.heimdall.mobile49;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public final class MobilePDFActivity extends Activity {
    private PdfRenderer renderer;
    private ImageView image;
    private TextView counter;
    private Button previous;
    private Button next;
    private File file;
    /**
     * The bitmap currently on screen; it is recycled when replaced or when the activity is
     * destroyed.
     */
    private Bitmap bitmap;
    private String owner;
    /**
     * Zero-based index of the displayed page.
     */
    private int page;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            owner = getIntent().getStringExtra("owner");
            MobileDocumentPolicy.owner(new MobileCredentials(this).read(), owner);
            File directory = new File(getCacheDir(), "verified-pdf");
            String name = getIntent().getStringExtra("file");
            // Only 36 lowercase hex digits or hyphens followed by .pdf are accepted, so the name
            // cannot carry path separators out of the directory.
            if (name == null || !name.matches("[a-f0-9-]{36}\\.pdf")) throw MobileHTTPPolicy.failure();
            file = new File(directory, name);
            // The limit is 8 MiB when the library extra is set and 5 MiB otherwise.
            int limit = getIntent().getBooleanExtra("library", false) ? MobileDocumentPolicy.MAX_LIBRARY_BYTES : MobileDocumentPolicy.MAX_BYTES;
            if (!file.isFile() || file.length() > limit) throw MobileHTTPPolicy.failure();

            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // A file that the renderer refuses leaves no renderer to close it in onDestroy.
            try {
                renderer = new PdfRenderer(descriptor);
            } catch (Exception e) {
                descriptor.close();
                throw e;
            }
            if (renderer.getPageCount() < 1) throw MobileHTTPPolicy.failure();

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(12, 12, 12, 12);

            TextView title = new TextView(this);
            title.setText(getIntent().getStringExtra("title"));
            title.setTextColor(Color.BLACK);
            title.setTextSize(18);
            root.addView(title);

            image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("PDF-sida");
            // A height of 0 with weight 1 makes the image take all the vertical space left by the
            // other rows.
            root.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout controls = new LinearLayout(this);
            controls.setGravity(Gravity.CENTER);
            previous = button("Föregående", () -> show(page - 1));
            next = button("Nästa", () -> show(page + 1));
            counter = new TextView(this);
            counter.setTextColor(Color.BLACK);
            controls.addView(previous);
            controls.addView(counter);
            controls.addView(next);
            root.addView(controls);

            root.addView(button("Stäng underlag", this::finish));
            setContentView(root);
            // The base padding of 12 is added to the system insets each time they change, instead
            // of accumulating.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int left = 12 + insets.getSystemWindowInsetLeft();
                int top = 12 + insets.getSystemWindowInsetTop();
                int right = 12 + insets.getSystemWindowInsetRight();
                int bottom = 12 + insets.getSystemWindowInsetBottom();
                view.setPadding(left, top, right, bottom);
                return insets;
            });
            // Saved state holds the zero-based page, so adding 1 turns it into the one-based
            // number the intent uses, with page 1 as the default; the result of pageIndex is then
            // used as a zero-based index.
            int requested = state != null ? state.getInt("page", 0) + 1 : getIntent().getIntExtra("page", 1);
            page = MobileDocumentPolicy.pageIndex(requested, renderer.getPageCount());
            show(page);
        } catch (Exception e) {
            // Every failure above, including the owner check, lands here and closes the activity.
            Toast.makeText(this, "Underlaget kunde inte öppnas. Öppna det igen från aktuell insats.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private Button button(String title, Runnable action) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void show(int index) {
        try {
            // The owner is checked again before each render, so a credential change stops
            // navigation.
            MobileDocumentPolicy.owner(new MobileCredentials(this).read(), owner);
            try (PdfRenderer.Page content = renderer.openPage(index)) {
                double maximumPixels = 4_000_000.0;
                // Caps the render at 4 million pixels and at a scale of 2; a 595×842 page gives
                // sqrt(4e6/500990) ≈ 2.83, capped to 2 for 1190×1684, and a 2000×3000 page gives ≈
                // 0.816 for about 1632×2449.
                double scale = Math.min(2.0, Math.sqrt(maximumPixels
                    / content.getWidth() / content.getHeight()));
                int width = (int)(content.getWidth() * scale);
                int height = (int)(content.getHeight() * scale);
                // At least 1×1, because createBitmap rejects a zero dimension.
                Bitmap rendered = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                    Bitmap.Config.ARGB_8888);
                rendered.eraseColor(Color.WHITE);
                try {
                    content.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } catch (Exception e) {
                    // A failed render discards only the new bitmap; the old one stays shown until
                    // the outer catch finishes the activity.
                    rendered.recycle();
                    throw e;
                }
                // The new bitmap is set before the old one is recycled, so the view never holds a
                // recycled bitmap.
                image.setImageBitmap(rendered);
                if (bitmap != null) bitmap.recycle();
                bitmap = rendered;
            }
            // page changes only after a successful render.
            page = index;
            counter.setText(" " + (page + 1) + " / " + renderer.getPageCount() + " ");
            previous.setEnabled(page > 0);
            next.setEnabled(page + 1 < renderer.getPageCount());
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Resuming re-runs the owner check and closes the document if it fails.
            MobileDocumentPolicy.owner(new MobileCredentials(this).read(), owner);
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putInt("page", page);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        if (renderer != null) renderer.close();
        if (bitmap != null) bitmap.recycle();
        // The file is kept across a configuration change so that the recreated activity can reopen
        // it.
        if (file != null && !isChangingConfigurations()) file.delete();
        super.onDestroy();
    }
}
