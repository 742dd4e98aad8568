/*
 * Exercises ScanImage and the Saved tab under Robolectric against the local credit server: picking
 * and scanning an image or a multi-page PDF, choosing a page range, the insufficient-credit and
 * offline paths, failed recognition and retry, unreadable PDFs, the result's edit, copy, share and
 * translate actions, saving with replace and rename, and the record store itself. Input files are
 * written to emulated external storage: imageWithText draws text on a white PNG and pdfWithPages
 * writes one PDFBox page per string. Most tests hand the file over through ScanState.fileUri and
 * fileType; openRecord instead opens a stored record by file_name with scan_now false.
 */
package galrodor.imagetotext.pdftotext;

import static galrodor.imagetotext.pdftotext.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// Jobs 4 to 9: scanning images and PDFs, the credits check, the result's actions, saving, the Saved tab
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTestSupport {

    @Test
    public void pickedImageIsScannedAndACreditTaken() throws Exception {
        ActivityController<Home> homeScreen = homeController();
        Home home = homeScreen.get();
        home.imageButtonLayout.performClick();
        // The first tap only requests storage permission; once it is granted, the second tap
        // starts the image picker.
        assertNotNull(shadowOf(home).getLastRequestedPermission());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.imageButtonLayout.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        // The picker's result is fed back as if a gallery had returned the PNG's file Uri.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageWithText("photo.png", "HELLO SCANNER"))));
        ScanImage scan = Robolectric.buildActivity(ScanImage.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // An image counts as one page, so the title shows the range 1-1.
        assertEquals("Scanning Image [1-1]", text(scan.beforeTitle));

        scan.scanButton.performClick();
        waitFor("the scanned text", () -> scan.afterScanLayout.getVisibility() == View.VISIBLE);
        assertTrue(text(scan.displayText).contains("HELLO SCANNER"));
        // One page costs one credit, so 10 becomes 9; the credit is taken after the text appears,
        // so it is awaited on its own.
        waitFor("the credit taken", () -> Home.totalCredits == 9);
        // Home's balance text only shows the new value after a pause and resume.
        homeScreen.pause().resume();
        assertEquals("9", text(home.totalHomeText));
    }

    @Test
    public void pickedPdfIsScannedPageByPage() throws Exception {
        Home home = startHome();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String pdf = pdfWithPages("book.pdf", "FIRST PAGE", "SECOND PAGE").getPath();
        home.pdfButtonLayout.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The PDF is chosen in the real file-picker activity by clicking the row whose item is the
        // file's path, and the picker's result intent is passed back to Home.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) if (pdf.equals(files.getItemAtPosition(i))) shadowOf(files).performItemClick(i);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ScanImage scan = Robolectric.buildActivity(ScanImage.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Pages are counted in the background; two pages need two credits and get two dots.
        waitFor("the pages", () -> text(scan.pageCountText).equals("Credit Needed: 2"));
        assertEquals("Scanning PDF [1-2]", text(scan.beforeTitle));
        assertEquals(2, scan.dotLayout.getChildCount());

        scan.scanButton.performClick();
        waitFor("the scanned text", () -> scan.afterScanLayout.getVisibility() == View.VISIBLE);
        String result = text(scan.displayText);
        // (?s) lets .* cross line breaks; each page's text must follow its own Page No. header, in
        // page order.
        assertTrue(result, result.matches("(?s)Page No\\. 1.*FIRST PAGE.*Page No\\. 2.*SECOND PAGE.*"));
        // Two pages cost two credits, so 10 drops to 8.
        waitFor("the credits taken", () -> Home.totalCredits == 8);
    }

    @Test
    public void pageRangeSetsTheCreditsAndThePagesScanned() throws Exception {
        startHome();
        ScanState.fileUri = Uri.fromFile(pdfWithPages("three.pdf", "PAGE ONE", "PAGE TWO", "PAGE THREE"));
        ScanState.fileType = "pdf";
        // Built with no intent, so ScanImage reads the file from the ScanState fields set just
        // above.
        ScanImage scan = Robolectric.buildActivity(ScanImage.class).setup().get();
        waitFor("the pages", () -> text(scan.pageCountText).equals("Credit Needed: 3"));
        int width = scan.pageRangeBar.getWidth();
        // Dragging from the left edge to the middle moves the start thumb: of three pages the
        // range becomes 2-3, needing two credits and shown with two dots.
        drag(scan, 0, width / 2);
        assertEquals("Scanning PDF [2-3]", text(scan.beforeTitle));
        assertEquals("Credit Needed: 2", text(scan.pageCountText));
        assertEquals(2, scan.dotLayout.getChildCount());
        // Dragging from the right edge to the middle moves the end thumb down to page 2, leaving
        // one page and one credit.
        drag(scan, width, width / 2);
        assertEquals("Scanning PDF [2-2]", text(scan.beforeTitle));
        assertEquals("Credit Needed: 1", text(scan.pageCountText));

        scan.scanButton.performClick();
        waitFor("the scanned text", () -> scan.afterScanLayout.getVisibility() == View.VISIBLE);
        String result = text(scan.displayText);
        // Only page 2 is scanned, so page one's text must be absent from the result.
        assertTrue(result, result.contains("Page No. 2") && result.contains("PAGE TWO") && !result.contains("ONE"));
        waitFor("the credit taken", () -> Home.totalCredits == 9);
    }

    @Test
    public void insufficientBalanceSendsToTheBuyList() throws Exception {
        ActivityController<Home> home = homeController();
        Home.totalCredits = 0;
        app().getSharedPreferences(app().getString(R.string.app_name), 0).edit().clear().commit();
        ScanState.fileUri = Uri.fromFile(imageWithText("small.png", "NO CREDITS"));
        ScanState.fileType = "image";
        ScanImage scan = Robolectric.buildActivity(ScanImage.class).setup().get();
        // With no credits and cleared preferences the scan button becomes a buy button, which
        // finishes ScanImage so that Home shows the buy list on resume.
        assertEquals("Insufficient Balance!", text(scan.noNetTitle));
        assertEquals("Buy Some Credits", text(scan.scanNowText));
        scan.scanButton.performClick();
        assertTrue(scan.isFinishing());
        home.pause().resume();
        assertEquals(View.VISIBLE, home.get().creditBuyLayout.getVisibility());
    }

    @Test
    public void withoutNetworkScanningOnlyToasts() throws Exception {
        ScanState.fileUri = Uri.fromFile(imageWithText("offline.png", "OFFLINE"));
        ScanState.fileType = "image";
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This test neither starts the server nor signs in; only the missing network is checked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ScanImage scan = Robolectric.buildActivity(ScanImage.class).setup().get();
        assertEquals("No Active Internet Found", text(scan.noNetTitle));
        scan.scanButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Active Internet Found!"));
        assertEquals(View.GONE, scan.afterScanLayout.getVisibility());
    }

    @Test
    public void failedRecognitionTakesNoCreditAndScanningCanBeRetried() throws Exception {
        startHome();
        ScanState.fileUri = Uri.fromFile(imageWithText("broken.png", "BROKEN"));
        ScanState.fileType = "image";
        ScanImage scan = Robolectric.buildActivity(ScanImage.class).setup().get();
        // Recycling the bitmap the crop view gives out is how this test makes recognition fail.
        scan.cropView.getCroppedImage().recycle();
        scan.scanButton.performClick();
        // Nothing visible marks the end of a failed scan, so a fixed 20 rounds of looper time and
        // sleep pass before the checks.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, scan.afterScanLayout.getVisibility());
        // The failed scan took no credit and put the button back to an enabled Scan Now.
        assertEquals(10, Home.totalCredits);
        assertTrue(scan.scanButton.isEnabled());
        assertEquals("Scan Now", text(scan.scanNowText));
        assertEquals("Scanning failed! Please try again", ShadowToast.getTextOfLatestToast());

        ScanState.fileUri = Uri.fromFile(pdfWithPages("retry.pdf", "FIRST PAGE", "SECOND PAGE"));
        ScanState.fileType = "pdf";
        ScanImage pdf = Robolectric.buildActivity(ScanImage.class).setup().get();
        waitFor("the pages", () -> text(pdf.pageCountText).equals("Credit Needed: 2"));
        // Page 2's bitmap is swapped for a recycled copy so that only that page fails, and the
        // original is kept to be put back for the retry.
        Bitmap second = pdf.pageBitmaps.get(1);
        pdf.pageBitmaps.set(1, second.copy(second.getConfig(), false));
        pdf.pageBitmaps.get(1).recycle();
        pdf.scanButton.performClick();
        // The button turning enabled again marks the failure on the second page.
        waitFor("the second page to fail", () -> pdf.scanButton.isEnabled());
        pdf.pageBitmaps.set(1, second);
        // The retry, with page 2 restored, must give both pages' text in order.
        pdf.scanButton.performClick();
        waitFor("the scanned text", () -> pdf.afterScanLayout.getVisibility() == View.VISIBLE);
        String result = text(pdf.displayText);
        assertTrue(result, result.matches("(?s)Page No\\. 1.*FIRST PAGE.*Page No\\. 2.*SECOND PAGE.*"));
    }

    @Test
    public void pdfThatCannotBeOpenedToastsAndCloses() throws Exception {
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.pdf");
        // A file named as a PDF whose bytes are not a PDF.
        Files.write(broken.toPath(), "not a PDF".getBytes());
        // Registers the provider below under the authority documents, so the content Uri resolves
        // to a display name but no file path.
        Robolectric.setupContentProvider(NamesOnlyDocuments.class, "documents");
        // A file Uri and a content Uri without a path column must both end in the same toast and a
        // finished activity.
        for (Uri picked : new Uri[] {Uri.fromFile(broken), Uri.parse("content://documents/broken.pdf")}) {
            ScanState.fileUri = picked;
            ScanState.fileType = "pdf";
            ScanImage scan = Robolectric.buildActivity(ScanImage.class).setup().get();
            waitFor("the PDF given up", scan::isFinishing);
            assertEquals("Something Wrong! Please try again", ShadowToast.getTextOfLatestToast());
        }
    }

    // a document picker's provider: the file's name, no file path column
    public static class NamesOnlyDocuments extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single display-name column, holding the Uri's last segment, which is broken.pdf
            // for the Uri used above.
            MatrixCursor names = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            names.addRow(new Object[] {uri.getLastPathSegment()});
            return names;
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void resultIsEditedCopiedSharedAndTranslated() throws Exception {
        ScanImage scan = openRecord("notes", "first draft");
        // The edited text is typed into editDisplay and only reaches displayText when
        // afterEditedImage is tapped.
        scan.editLayout.performClick();
        scan.editDisplay.setText("second draft");
        scan.afterEditedImage.performClick();
        assertEquals("second draft", text(scan.displayText));
        scan.copyLayout.performClick();
        // Copy must put the current displayed text, the edited one, on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second draft", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        scan.shareLayout.performClick();
        Intent share = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("second draft", share.getStringExtra(Intent.EXTRA_TEXT));
        // Translate starts the translator's package directly, passing the text under
        // key_text_input.
        scan.translateLayout.performClick();
        Intent translate = shadowOf(scan).getNextStartedActivity();
        assertEquals("com.google.android.apps.translate", translate.getComponent().getPackageName());
        assertEquals("second draft", translate.getStringExtra("key_text_input"));
    }

    @Test
    public void editCancelKeepsTextAndMissingTranslatorToasts() throws Exception {
        // checkActivities makes starting the missing translator throw, and ScanImage turns that
        // into the toast checked below.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        ScanImage scan = openRecord("memo", "kept text");
        scan.editLayout.performClick();
        scan.editDisplay.setText("thrown away");
        // The back image cancels the edit and drops editDisplay's text; its tag reads back again
        // once edit mode has ended.
        scan.afterBackImage.performClick();
        assertEquals("kept text", text(scan.displayText));
        assertEquals("back", scan.afterBackImage.getTag());
        scan.translateLayout.performClick();
        assertEquals("Sorry, No Google Translation Installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanIsSavedReplacedRenamedAndBrowsed() throws Exception {
        ActivityController<Home> home = homeController();
        ScanState.fileUri = Uri.fromFile(imageWithText("receipt.png", "TOTAL DUE"));
        ScanState.fileType = "image";
        ScanImage scan = Robolectric.buildActivity(ScanImage.class).setup().get();
        scan.scanButton.performClick();
        waitFor("the scanned text", () -> scan.afterScanLayout.getVisibility() == View.VISIBLE);
        DatabaseHelper records = new DatabaseHelper(app());

        // The first save stores the record at once under the picked file's name without its
        // extension and opens the dialog with that name.
        scan.saveLayout.performClick();
        assertEquals("receipt", text(shownDialog().findViewById(R.id.edFileName)));
        Cursor saved = records.getRecord("receipt");
        assertTrue(saved.moveToNext());
        assertTrue(saved.getString(4).contains("TOTAL DUE"));
        shownDialog().dismiss();

        // Saving again under an existing name offers Replace; the rename icon lets the name be
        // changed, and confirming with a new one moves the record from receipt to paid.
        scan.saveLayout.performClick();
        Dialog dialog = shownDialog();
        assertEquals("Record Already Exists", text(dialog.findViewById(R.id.tvTitle)));
        assertEquals("Replace", text(dialog.findViewById(R.id.tvOkay)));
        dialog.findViewById(R.id.imgFileRename).performClick();
        ((EditText) dialog.findViewById(R.id.edFileName)).setText("paid");
        dialog.findViewById(R.id.tvOkay).performClick();
        assertTrue(records.recordExists("paid"));
        assertFalse(records.recordExists("receipt"));

        // Browse finishes ScanImage, and Home shows the Saved tab when resumed.
        scan.saveLayout.performClick();
        shownDialog().findViewById(R.id.tvBrowse).performClick();
        assertTrue(scan.isFinishing());
        home.pause().resume();
        assertEquals(View.VISIBLE, home.get().savedLayout.getVisibility());
    }

    @Test
    public void savedTabListsOpensAndDeletesRecords() throws Exception {
        Home home = startHome();
        home.bottomNav.getChildAt(0).performClick();
        idle();
        // With no records yet for this user, the empty view shows.
        assertEquals(View.VISIBLE, home.savedEmptyLayout.getVisibility());
        new DatabaseHelper(app()).insertRecord(ScanState.userEmail, "letter", "Dec 12, 2026", "Dear reader");
        // The tab is tapped again to reload the list after the insert.
        home.bottomNav.getChildAt(0).performClick();
        idle();
        assertEquals(1, home.savedList.getAdapter().getCount());
        View row = home.savedList.getAdapter().getView(0, null, home.savedList);
        assertEquals("letter", text(row.findViewById(R.id.tvFileName)));

        row.findViewById(R.id.layOpen).performClick();
        // Open starts ScanImage with the record's name, which shows the stored text.
        ScanImage scan = Robolectric.buildActivity(ScanImage.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Dear reader", text(scan.displayText));
        row.findViewById(R.id.layDelete).performClick();
        // Four looper rounds let the delete and the list refresh finish before the empty view is
        // checked.
        idle();
        idle();
        idle();
        idle();
        assertEquals(View.VISIBLE, home.savedEmptyLayout.getVisibility());
    }

    @Test
    public void recordStoreInsertsRenamesReplacesAndDeletes() {
        DatabaseHelper records = new DatabaseHelper(app());
        // Two rows, so after one is deleted the table count shows exactly one left.
        records.insertRecord("a@example.com", "doc", "Jan 1, 2026", "one");
        records.insertRecord("a@example.com", "other", "Jan 1, 2026", "two");
        assertTrue(records.recordExists("doc"));
        // Different old and new names rename the row, so the old name no longer exists.
        records.updateRecord("a@example.com", "doc", "doc renamed", "Jan 2, 2026", "one");
        assertFalse(records.recordExists("doc"));
        // The same name twice replaces date and text in place; columns 3 and 4 are date and text.
        records.updateRecord("a@example.com", "doc renamed", "doc renamed", "Jan 3, 2026", "replaced");
        Cursor record = records.getRecord("doc renamed");
        assertTrue(record.moveToNext());
        assertEquals("Jan 3, 2026", record.getString(3));
        assertEquals("replaced", record.getString(4));
        records.deleteSavedFile("doc renamed");
        assertFalse(records.recordExists("doc renamed"));
        assertEquals(1, records.getSavedFiles().getCount());
    }

    private static ScanImage openRecord(String name, String text) {
        new DatabaseHelper(app()).insertRecord("a@example.com", name, "Dec 12, 2026", text);
        // scan_now false opens a stored result instead of scanning a file.
        Intent open = new Intent(app(), ScanImage.class).putExtra("file_name", name).putExtra("scan_now", false);
        return Robolectric.buildActivity(ScanImage.class, open).setup().get();
    }

    private static void drag(ScanImage scan, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // The thumb under fromX is pressed and then released at toX, with no MOVE event sent in
        // between.
        scan.pageRangeBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        scan.pageRangeBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    static File imageWithText(String name, String words) throws Exception {
        // Large default-black text on a white 900x200 canvas, saved as a lossless PNG, gives
        // recognition clear input.
        Bitmap image = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(72);
        canvas.drawText(words, 40, 130, paint);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File pdfWithPages(String name, String... pages) throws Exception {
        // PDFBox on Android must be initialised with a context before its fonts are used.
        PDFBoxResourceLoader.init(app());
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (PDDocument document = new PDDocument()) {
            for (String words : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA_BOLD, 40);
                    // The text starts 60 points in from the left and 600 up on a default
                    // letter-size page, in 40-point bold.
                    content.newLineAtOffset(60, 600);
                    content.showText(words);
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }
}
