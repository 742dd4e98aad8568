/*
 * Lets the user crop an image or choose a page range of a PDF, sends each page to the cloud text
 * recognizer, and then shows the recognized text so it can be edited, copied, shared, translated
 * or saved. onCreate reads static ScanState fields set before this screen opens, and chooses
 * between scanning a new file and reopening a record saved in DatabaseHelper. PDF pages are
 * rendered to bitmaps after a short delay, and the range bar narrows which bitmaps are scanned and
 * how many credits the scan needs. Scanning is a chain: scanPage recognizes one bitmap
 * asynchronously, then handlePageResult appends its text and starts the next page, so pages
 * complete in order. When the chain ends, the credit cost is posted to the server, the returned
 * balance is written to Home.totalCredits and to preferences, and the result view replaces the
 * scan view.
 */
package galrodor.imagetotext.pdftotext;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.appyvet.materialrangebar.RangeBar;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that owns both the before-scan layout and the after-scan layout and swaps between them.
 * It is also the listener for its own MoPub interstitial, so it can reload the ad after each
 * dismissal.
 */
public class ScanImage extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener

{
    /**
     * Set true once the range bar is released and then left true, so every later PDF scan in this
     * screen uses selectedBitmaps instead of pageBitmaps.
     */
    private boolean useSelectedPages = false;
    CropImageView cropView;
    LinearLayout scanButton,beforeScanLayout, afterScanLayout,translateLayout,editLayout,copyLayout,saveLayout,shareLayout,afterBottomLayout;
    LinearLayout dotLayout,pageControlLayout,noBalanceLayout;
    Animation slideUpAnim,slideInAnim;
    ImageView backButton,afterBackImage,afterEditedImage,scanIcon;
    RelativeLayout pagerLayout;
    ViewPager viewPager;
    TextView beforeTitle,pageCountText,scanNowText,profileCreditsText,noNetTitle,noNetDesc;
    /**
     * Rebuilt by updatePageDots on each call, with one entry per page shown in the pager.
     */
    TextView[] pageDots;
    TextView afterTitle,displayText;
    EditText editDisplay;
    LottieAnimationView noNetAnimation;
    View viewBar;

    RangeBar pageRangeBar;

    /**
     * Local store for saved results, keyed by file name; a record's text is read back from column
     * 4 in onCreate.
     */
    DatabaseHelper recordStore;
    SharedPreferences prefs;
    /**
     * Every rendered PDF page in document order, or a single placeholder bitmap until loadPdf
     * replaces it.
     */
    ArrayList<Bitmap> pageBitmaps;
    /**
     * Pages cut from pageBitmaps by the range bar. It stays null until the first range is chosen,
     * and the page-change listener uses that null check to pick the dot count.
     */
    ArrayList<Bitmap> selectedBitmaps;
    /**
     * Stays null when shouldShowAd refuses, so every use of it checks for null first.
     */
    MoPubInterstitial interstitialAd;

    /**
     * Name that identifies the saved record. showSaveDialog takes it from the file URI, and it is
     * updated after a rename so later updates target the new key.
     */
    String currentFileName="";
    /**
     * List being scanned, indexed the same way as scanPage's pageIndex. It is filled only for
     * PDFs, so for an image scan it remains empty.
     */
    private ArrayList<Bitmap> activePages = new ArrayList<>();


    /**
     * Returns the memory a bitmap uses, by API level: row bytes times height on the oldest levels,
     * byte count before KitKat, allocation size after that. A 1000×2000 bitmap with 4 bytes per
     * pixel has 4000 row bytes × 2000 rows = 8,000,000 bytes. The only caller here writes the
     * result to the log.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getAllocationByteCount();
        }
    }

    /**
     * Resolves a content URI to a file path that PDFBox can open as a File. It reads the media
     * DATA column when the provider returns a row that has that column, and otherwise uses the
     * URI's own path.
     */
    private String getRealPath(Uri contentUri) {
        String res = null;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if(cursor == null){
            res = contentUri.getPath();
        }else{
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst() && column_index != -1) res = cursor.getString(column_index);
            cursor.close();
        }
        // The fallback also covers a row whose DATA value is null, not only a missing cursor or
        // column.
        if (res == null) res = contentUri.getPath();
        Log.d("pdf realPath", res);

        return res;
    }

    /**
     * Looks up the before-scan views, so it must run after setContentView. It also resets their
     * texts and hides the balance panel until updateCreditState decides otherwise.
     */
    private void bindViews() {
        viewBar=findViewById(R.id.viewBar);
        cropView = findViewById(R.id.cropImageView);
        scanButton = findViewById(R.id.bScan);
        beforeScanLayout= findViewById(R.id.layScanBefore);
        afterScanLayout= findViewById(R.id.layScanAfter);
        backButton = findViewById(R.id.imgBack);
        pagerLayout = findViewById(R.id.rLayViewPager);
        viewPager=findViewById(R.id.mViewPager);
        dotLayout=findViewById(R.id.mdotLay);
        beforeTitle=findViewById(R.id.tvScanBeforeTitle);
        pageCountText=findViewById(R.id.tvScanPageCount);
        scanNowText=findViewById(R.id.tvScanNow);
        scanIcon=findViewById(R.id.imgScanNow);
        pageRangeBar=findViewById(R.id.rangeBar);
        pageControlLayout=findViewById(R.id.layPageControl);
        noBalanceLayout=findViewById(R.id.layNoBalance);
        profileCreditsText=findViewById(R.id.tvTotoalProfile);
        noNetDesc=findViewById(R.id.tvDesNoNet);
        noNetTitle=findViewById(R.id.tvTitleNoNet);
        noNetAnimation = findViewById(R.id.lottieNoNet);

        noBalanceLayout.setVisibility(View.GONE);
        beforeTitle.setText("Scanning");
        scanNowText.setText("Scan Now");
        // Shows the credit balance as it stands now; updateCreditState may later replace it from
        // preferences.
        profileCreditsText.setText(""+Home.totalCredits);

    }


    /**
     * Starts cloud recognition of one page and returns at once; all later work happens in the
     * listeners. A success hands the result to handlePageResult, which may call this method again
     * for the next page, so one call starts the whole remaining chain.
     */
    private void scanPage(final int pageIndex, FirebaseVisionImage image) {
        // Set detector options
        FirebaseVisionCloudTextRecognizerOptions options = new FirebaseVisionCloudTextRecognizerOptions.Builder()
                .setModelType(1)
                .build();

        // Get a FirebaseVisionTextRecognizer instance
        FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                .getCloudTextRecognizer(options);

        // Run text recognition
        detector.processImage(image)
                .addOnSuccessListener(
                        new OnSuccessListener<FirebaseVisionText>() {
                            @Override
                            public void onSuccess(FirebaseVisionText texts) {
                                handlePageResult(pageIndex, texts);
                                // After a PDF page succeeds, the pager moves ahead one item so the
                                // user can follow the progress of the scan.
                                if (ScanState.fileType.contains("pdf")) {
                                    if (pageIndex - 1 < activePages.size()) {
                                        viewPager.setCurrentItem(pageIndex + 1);
                                    }
                                }
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.d("ScanFailed:", "Firebase ML failed to scan Page "+pageIndex+""+1);
                                // Each successful PDF page added 1 to currentPage, so subtracting
                                // the failed page's index restores the first page number. Starting
                                // at page 3, pages 0 and 1 succeed and move it to 5; a failure on
                                // page 2 gives 5 − 2 = 3. For an image, the index is 0 and nothing
                                // changes.
                                ScanState.currentPage -= pageIndex;
                                // Undoes what startScan set up (animation, disabled button,
                                // "Please wait.." text) so the user can try again.
                                viewBar.clearAnimation();
                                viewBar.setVisibility(View.GONE);
                                scanButton.setEnabled(true);
                                scanNowText.setText("Scan Now");
                                Toast.makeText(ScanImage.this, "Scanning failed! Please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
    }


    /**
     * Appends one page's text to displayText, then either ends the scan or starts the next page.
     * Example for pages 3–5: activePages has 3 items and currentPage starts at 3. Page 0 writes
     * "Page No. 3", page 1 writes 4, page 2 writes 5; at that point nextPage is 3, which equals
     * the size, and the scan ends.
     */
    private void handlePageResult(int pageIndex, FirebaseVisionText visionText) {
        int nextPage = pageIndex + 1;
        // Only PDF scans get a bold page header and advance the counter; an image produces plain
        // text.
        if (ScanState.fileType.contains("pdf")) {
            displayText.append(Html.fromHtml("<b>Page No. " + ScanState.currentPage + "</b><br><br>"));
            ScanState.currentPage += 1;
        }

        String scannedText = visionText.getText();
        displayText.append(scannedText + "\n\n");


        // Reached only by PDFs, because activePages is empty for images. An image scan ends here
        // because scanFinished was already set true in onCreate, and only scanPdfPages sets it to
        // false.
        if (nextPage == activePages.size()) {
            ScanState.scanFinished = true;
        }

        if (ScanState.scanFinished) {
            // Posts the credit cost once per finished scan, whatever the page count. The 100 ms
            // post lets the last appended text be laid out before the views are swapped.
            syncCreditsToServer();
           new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showResultView();
                }
            },100);

        } else {
            // Recursion by callback: the next recognition starts only after this one has
            // succeeded, so no two pages are in flight at the same time.
            scanPage(nextPage, FirebaseVisionImage.fromBitmap(activePages.get(nextPage)));
        }
    }

    /**
     * Saves the text as soon as the dialog opens, unless a record with that name already exists.
     * In that case nothing is written until the user presses Replace, and Rename also moves the
     * record to a new name.
     */
    private void showSaveDialog(String scannedText) {

        // Cleared here and set again only by Browse, so whoever handles it after this screen
        // finishes sees whether the user asked for the saved list.
        ScanState.openSavedTab=false;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_saved);
        // The second call overrides the first, so the dialog can be dismissed with back or an
        // outside touch.
        dialog.setCancelable(true);
        dialog.show();

        final TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        final EditText tvFileName = dialog.findViewById(R.id.edFileName);
        final ImageView imgRename = dialog.findViewById(R.id.imgFileRename);
        final TextView tvOkay = dialog.findViewById(R.id.tvOkay);
        final TextView tvBrowse = dialog.findViewById(R.id.tvBrowse);
        final TextView tvDate = dialog.findViewById(R.id.tvEdTitle);

        tvTitle.setText("Record Saved \uD83D\uDE0D");


        // For a new scan, the name comes from the file, with the part from the last dot onward
        // removed: "notes.v2.pdf" gives "notes.v2". The indexOf > 0 test keeps a name such as
        // ".hidden" whole. When reopening a record, the name loaded in onCreate is used.
        if (ScanState.isScanNow){

            currentFileName = getFileNameFromUri(ScanState.fileUri);

            if (currentFileName.indexOf(".")>0){
                currentFileName = currentFileName.substring(0,currentFileName.lastIndexOf("."));
            }
        }
        tvFileName.setText(currentFileName);
        tvFileName.setEnabled(false);

        Date currentDate = new Date();
        // Medium date in the device locale; it is stored with the record on insert and on update.
        final String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(currentDate);

        // Saves whatever displayText holds now, so edits committed through the tick button are
        // included.
        if (!recordStore.recordExists(currentFileName)){

           recordStore.insertRecord(ScanState.userEmail,currentFileName,date,displayText.getText().toString());

        }else {

            tvTitle.setText("Record Already Exists");
            tvOkay.setText("Replace");
            // The tag tells the OK handler to update the existing record instead of closing the
            // dialog.
            tvOkay.setTag("replace");
        }

        // Unlocks the name field and turns the OK button into Rename, so the next OK press renames
        // the record.
        imgRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvFileName.setEnabled(true);
                tvFileName.setSelection(tvFileName.getText().length());
                tvFileName.setFocusableInTouchMode(true );
                tvFileName.requestFocus();
                tvFileName.setTextColor(Color.parseColor("#000000"));
                tvOkay.setText("Rename");
                tvOkay.setTag("rename");
            }
        });

        tvOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tag is read on each press, so it reflects the last of the default, Replace
                // or Rename states.
                String tag = view.getTag().toString();

                if (tag.contains("okay")){

                    dialog.dismiss();

                }else if (tag.contains("rename") || tag.contains("replace")){

                    dialog.dismiss();

                    // Looks the record up by the old name, then writes the new name, date and
                    // current text; the field is updated afterwards so the next rename starts from
                    // the new name.
                    recordStore.updateRecord(ScanState.userEmail,currentFileName,tvFileName.getText().toString(),date,displayText.getText().toString());

                    currentFileName=tvFileName.getText().toString();
                }
            }
        });


        tvBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                // The flag is set before finish, so it is already set when the next screen checks
                // it.
                ScanState.openSavedTab=true;
                finish();
            }
        });
    }

    /**
     * Reports true whenever the system has any active network entry; the connection's state is not
     * checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null ;
    }

    /**
     * Looks up the after-scan views. displayText must be bound here before any scan appends to it.
     */
    private void bindAfterViews() {
        afterBackImage = findViewById(R.id.after_imgBack);
        afterEditedImage = findViewById(R.id.after_imgEdited);
        afterTitle= findViewById(R.id.after_tvTitle);
        displayText= findViewById(R.id.after_tvDisplay);
        editDisplay= findViewById(R.id.after_edDisplay);
        translateLayout= findViewById(R.id.layTranslate);
        editLayout= findViewById(R.id.layEdit);
        copyLayout= findViewById(R.id.layCopy);
        saveLayout= findViewById(R.id.laySave);
        shareLayout= findViewById(R.id.layShare);
        afterBottomLayout= findViewById(R.id.after_layBottom);

        // The confirm button works only while in edit mode; the edit handlers turn it on and off.
        afterEditedImage.setEnabled(false);

    }


    /**
     * Renders the whole PDF into memory on the calling thread, then sets up the pager, the range
     * bar and the credit state. It resets ScanState so the default selection is every page:
     * currentPage 1, and endPage, totalPages and creditsNeeded all equal to the page count.
     */
    private void loadPdf(Uri fileUri) throws IOException {
        String filePath=getRealPath(fileUri);

        PDDocument document = PDDocument.load(new File(filePath));
        PDFRenderer renderer = new PDFRenderer(document);

        int pageCount = document.getNumberOfPages();
        beforeTitle.setText("Scanning PDF [1-"+pageCount+"]");
        pageCountText.setText("Credit Needed: "+pageCount);
        ScanState.currentPage=1;
        ScanState.endPage=pageCount;
        ScanState.totalPages=pageCount;
        ScanState.creditsNeeded=pageCount;
         pageBitmaps = new ArrayList<>();

        for (int i=0;i<pageCount;i++){

            // Each page is rendered at scale 1 in RGB. All bitmaps stay in memory for the screen's
            // lifetime, so memory use grows with the page count.
            pageBitmaps.add(renderer.renderImage(i, 1, ImageType.RGB));
        }
        // The bitmaps are already rendered, so the document can be closed before they are shown.
        document.close();

        // Labels "1"…"n" become the range pins' values, which the range listeners parse back to
        // page numbers.
        String pageNumber[]=new String[pageCount];
        for (int i=1;i<=pageCount;i++){

            pageNumber[i-1]=""+i;
        }
        // A single page gets no range bar setup, and its controls are hidden below.
        if (pageCount>1){
            pageRangeBar.setTickBottomLabels(pageNumber);
            pageRangeBar.setTickStart(1);
            pageRangeBar.setTickEnd(pageCount);
        }


        scanButton.setEnabled(true);
        // When a network is present, updateCreditState at the end of this method replaces this
        // text with "Scan Now" or "Buy Some Credits".
        scanNowText.setText("Scan All Pages");
        if (pageCount<=1){
            pageControlLayout.setVisibility(View.GONE);
        }else {
            pageControlLayout.setVisibility(View.VISIBLE);
        }


        ImagePagerAdapter mAdapter = new ImagePagerAdapter(this,pageBitmaps);
        viewPager.setAdapter(mAdapter);
        updatePageDots(0,pageBitmaps.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Once a range is picked, the pager shows selectedBitmaps, so the dot count must
                // come from that list.
                if (selectedBitmaps == null){
                    updatePageDots(position,pageBitmaps.size());
                }else {
                    updatePageDots(position,selectedBitmaps.size());
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Runs last, after creditsNeeded holds the page count, so the balance check uses the full
        // document.
        updateCreditState();

    }

    /**
     * Returns the last path segment of the file's name or path. Example: a DATA value
     * "/storage/Docs/report.pdf" gives "report.pdf"; a display name "report.pdf" has no slash and
     * is returned unchanged. It returns null when the provider gives a null name.
     */
    private String getFileNameFromUri(Uri uri) {

        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Prefers the full file path from DATA and falls back to the display name when
                    // that column is missing.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex == -1) {
                        columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    }
                    String name = cursor.getString(columnIndex);
                    if (name != null) {
                        // The name is parsed as a URI so the same getPath and split code below
                        // serves both content and file URIs.
                        uri = Uri.parse(name);
                    } else {
                        return null;
                    }
                }
            } finally {
                cursor.close();
            }
        }



        result = uri.getPath();
        int cut = result.lastIndexOf('/');

        if (cut != -1) {

            result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Swaps the scan layout for the result layout with a slide-up animation. An interstitial is
     * shown here only for a fresh scan; when a saved record is reopened, the ad is shown on
     * leaving instead.
     */
    private void showResultView(){
        beforeScanLayout.setVisibility(View.GONE);
        afterScanLayout.setVisibility(View.VISIBLE);

        afterScanLayout.startAnimation(slideUpAnim);
        beforeScanLayout.clearAnimation();

        if (ScanState.isScanNow){
            if (interstitialAd != null && interstitialAd.isReady()){

                interstitialAd.show();
            }
        }

    }

    /**
     * Image mode: the crop view loads the file asynchronously, and startScan later reads the
     * cropped area from it.
     */
    private void showImagePreview(){
        pagerLayout.setVisibility(View.GONE);
        cropView.setVisibility(View.VISIBLE);
        cropView.setImageUriAsync(ScanState.fileUri);

        beforeTitle.setText("Scanning Image [1-1]");

    }

    /**
     * Shows a placeholder page and disables scanning, then loads the real PDF on a posted task.
     * This lets onCreate return and the placeholder appear first; loadPdf still runs on the main
     * thread.
     */
    private void showPdfPlaceholder(){
        cropView.setVisibility(View.GONE);
        pagerLayout.setVisibility(View.VISIBLE);
        beforeTitle.setText("Scanning PDF");
        scanButton.setEnabled(false);
        scanNowText.setText("Please wait..");
        pageBitmaps = new ArrayList<>();
        pageBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pdf_big));
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(ScanImage.this,pageBitmaps);
        viewPager.setAdapter(mAdapter);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    loadPdf(ScanState.fileUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(ScanImage.this, "Something Wrong! Please try again", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        },100);

    }

    /**
     * Chooses which bitmaps to scan and starts the chain at index 0. currentPage and endPage come
     * from loadPdf or from the range bar.
     */
    private void scanPdfPages(){
        // Must be cleared before the chain starts, or handlePageResult would end the scan after
        // the first page.
        ScanState.scanFinished = false;
        activePages = useSelectedPages ? selectedBitmaps : pageBitmaps;

        afterTitle.setText("Scanned PDF ["+ScanState.currentPage+"-"+ScanState.endPage+"]");

        scanPage(0, FirebaseVisionImage.fromBitmap(activePages.get(0)));
    }

    /**
     * Locks the UI, clears earlier output, and starts recognition for the current file type. Scan
     * state is restored only by scanPage's failure handler; on success the result view replaces
     * this layout.
     */
    private void startScan(){
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.scan);
        viewBar.startAnimation(anim);
        viewBar.setVisibility(View.VISIBLE);

        scanButton.setEnabled(false);
        scanNowText.setText("Please wait..");
        displayText.setText("");


        if (ScanState.fileType.contains("image")){

            // Only the area inside the crop frame is sent for recognition.
            Bitmap imageBitmap = cropView.getCroppedImage();
            scanPage(0,FirebaseVisionImage.fromBitmap(imageBitmap));

            Log.d("imageBitmap "+imageBitmap,""+getBitmapSize(imageBitmap));
        }

        else if (ScanState.fileType.contains("pdf")) {

            scanPdfPages();
        }

    }

    /**
     * Reports this scan's cost to the server as a subtraction ("sub") of creditsNeeded, and takes
     * the balance from the reply. The current time in milliseconds is sent as TOKEN. Network
     * errors are only printed, and the local balance stays unchanged.
     */
    private void syncCreditsToServer(){
        long time = System.currentTimeMillis();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_", "galrodor.imagetotext.pdftotext");
        params.put("email", ""+ScanState.userEmail);
        params.put("TOKEN", ""+time);
        params.put("type", "sub");
        params.put("amount", ""+ScanState.creditsNeeded);
        params.put("earn_type", "NO");
        params.put("refer_from", ""+ScanState.referFrom);
        params.put("my_deep_link", "https://scannerapps.example/app_link/scanner.php?"+ScanState.userId);
        Log.d("TotoalScanned", ""+ScanState.creditsNeeded);

        CreditUpdateRequest updateReq = new CreditUpdateRequest(Request.Method.POST, getString(R.string.server_url)+"/z_scanner/update_info.php", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    // The balance is recomputed from the server's totals, not from the local
                    // count. For example, buy 10, refer 5, joining 20, gift 0 and cost 12 gives 10
                    // + 5 + 20 + 0 − 12 = 23. A missing key throws JSONException and skips the
                    // update.
                    int earnBuy = response.getInt("earn_buy");

                    int earnRefer = response.getInt("earn_refer");
                    int earnJoining = response.getInt("earn_joining");
                    int earnGift = response.getInt("earn_gift");

                    int costTotal = response.getInt("cost_total");

                    Home.totalCredits = earnBuy + earnRefer + earnJoining + earnGift - costTotal;

                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored per user id, so updateCreditState can recover it when
                    // Home.totalCredits is zero or below.
                    editor.putInt("USER_TOTAL_CREDITS" + ScanState.userId, Home.totalCredits);
                    editor.apply();
                    // Tells other screens that the shared balance has changed.
                    ScanState.refreshCredits = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

            }
        });
        // A new request queue is created on each call.
        Volley.newRequestQueue(this).add(updateReq);

    }

    /**
     * Shows the ad only if one was loaded and is ready; otherwise it does nothing.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isReady()){
            interstitialAd.show();
        }
    }

    /**
     * Called once from onCreate. When the draw fails, no ad object exists for this screen.
     */
    private void loadInterstitialAd(){
        if (shouldShowAd()){
            interstitialAd = new MoPubInterstitial(this, ""+getString(R.string.moPub_Interestitial));
            interstitialAd.setInterstitialAdListener(this);
            interstitialAd.load();
        }
    }

    // Random draw; the higher the credit count, the lower the chance of loading an ad
    private boolean shouldShowAd() {

        Random random=new Random();

        // Uniform over 2…499, which is 498 values.
        int lucky=random.nextInt(498)+2;

        Log.d("luckyNum",""+lucky);

        // Odds by credit count: with 0 or fewer, 249 of 498 values are even, a 50% chance. With 1
        // to 100, 166 values divide by 3, about 33%. Above 100, 99 values divide by 5, about 20%.
        // The count read is ScanState.creditCount, not Home.totalCredits.
        if (ScanState.creditCount <=0){

            if (lucky%2==0){
                return true;
            }

        }else if (ScanState.creditCount>0 && ScanState.creditCount<=100){

            if (lucky%3==0){
                return true;
            }

        }else if (ScanState.creditCount>100){

            if (lucky%5==0){
                return true;
            }

        }

        return false;
    }

    /**
     * Decides whether the scan button scans or opens the purchase flow by comparing the balance
     * with creditsNeeded. The button's tag is what the click handler checks. It runs on load and
     * on each range change.
     */
    private void updateCreditState(){
        if (!ScanImage.isNetworkAvailable(this)){
            showNoInternet();
        }else {
            // Preferences fill in the balance only when the shared count is zero or below.
            int creditCount=prefs.getInt("USER_TOTAL_CREDITS" + ScanState.userId, 0);
            if (Home.totalCredits<=0){
                Home.totalCredits=creditCount;
                profileCreditsText.setText(""+Home.totalCredits);
            }
            // Example: a balance of 3 with pages 2–6 selected needs 5, so the button switches to
            // buy mode; narrowing the range to 2–4 needs 3 and switches it back.
            if (Home.totalCredits<ScanState.creditsNeeded){
                noBalanceLayout.setVisibility(View.VISIBLE);
                noBalanceLayout.startAnimation(slideInAnim);
                scanIcon.setImageDrawable(getResources().getDrawable(R.drawable.coin_all));
                scanNowText.setText("Buy Some Credits");
                scanButton.setTag("buy");


                // The balance panel reuses the no-internet title, text and animation views with
                // different content.
                noNetTitle.setText("Insufficient Balance!");
                noNetDesc.setText("Please buy some credits to continue");
                noNetAnimation.setAnimation(R.raw.pro);
            }else {
                noBalanceLayout.setVisibility(View.GONE);
                scanIcon.setImageDrawable(getResources().getDrawable(R.drawable.scan_icon));
                scanNowText.setText("Scan Now");
                scanButton.setTag("scan");
            }
        }
    }

    /**
     * Hides the scan button completely; nothing in this class makes it visible again, so scanning
     * is blocked for the rest of this screen.
     */
    private void showNoInternet(){
        noBalanceLayout.setVisibility(View.VISIBLE);
        noBalanceLayout.startAnimation(slideInAnim);
        scanButton.setVisibility(View.GONE);

        noNetTitle.setText("No Active Internet Found");
        noNetDesc.setText("Please check your internet connection & come back again!");
        noNetAnimation.setAnimation(R.raw.no_internet);
    }

    /**
     * The ad is shown only when leaving a reopened saved record; a fresh scan already showed it in
     * showResultView.
     */
    @Override
    public void onBackPressed() {
        if (!ScanState.isScanNow){
            showInterstitialAd();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_image);

        // Must run before scanPage asks FirebaseVision for a recognizer.
        FirebaseApp.initializeApp(this);

        prefs = getApplicationContext().getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);

        recordStore = new DatabaseHelper(this);

        // Loading starts before the views are bound, so the ad can be ready by the time the result
        // view appears.
        loadInterstitialAd();

        bindViews();
        bindAfterViews();
        ScanState.openBuyCredits=false;

        slideUpAnim= AnimationUtils.loadAnimation(this,R.anim.up_from_bottom);
        slideInAnim=AnimationUtils.loadAnimation(this,R.anim.right_to_left);

        // True by default, so a single image scan ends after one page; scanPdfPages clears it for
        // PDFs.
        ScanState.scanFinished=true;

        // Defaults to true when the extra is missing, so a new scan is assumed.
        ScanState.isScanNow=getIntent().getBooleanExtra("scan_now",true);

        if (ScanState.isScanNow){


            if (ScanState.fileUri != null && ScanState.fileType.contains("image")){

                ScanState.totalPages=1;
                ScanState.creditsNeeded=1;

                showImagePreview();
                updateCreditState();

            }else if (ScanState.fileUri != null && ScanState.fileType.contains("pdf")){

                // PDFBox needs its resources initialized before showPdfPlaceholder's delayed
                // loadPdf opens the document.
                PDFBoxResourceLoader.init(getApplicationContext());
                showPdfPlaceholder();

            }else {
                // Without a URI or a known type, nothing can be scanned.
                scanButton.setEnabled(false);
            }



        }else {

            // Reopen mode: skips scanning and shows the result view directly with the stored text.
            showResultView();

            String fileName=getIntent().getStringExtra("file_name");

            // Reads the first matching record. The text comes from column 4 and stays empty when
            // no record matches.
            Cursor record=recordStore.getRecord(fileName);

            String text="";

            if (record.moveToNext()){
                text=record.getString(4);
            }
            record.close();

            afterTitle.setText("Scanned Result");
            displayText.setText(text);
            // Keeps the key so Save finds the existing record and offers Replace.
            currentFileName=fileName;
        }


        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reads displayText itself, so text edited and confirmed before this
                // point is what gets saved.
                showSaveDialog(displayText.getText().toString());

            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text=displayText.getText().toString();
                // Sent straight to the system's send handling, without a chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
            }
        });

        copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String scannedText = displayText.getText().toString();

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Scanned Text", scannedText);

                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(ScanImage.this, "Text copied to clipboard!", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // One button with two roles, selected by its tag: "back" leaves the screen, and "edit"
        // cancels editing without copying the edited text back.
        afterBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = view.getTag().toString();

                if (tag.contains("back")){

                    finish();

                    if (!ScanState.isScanNow){
                        showInterstitialAd();
                    }

                }else if (tag.contains("edit")){

                    afterBackImage.setImageDrawable(getResources().getDrawable(R.drawable.go_back));
                    displayText.setVisibility(View.VISIBLE);
                    editDisplay.setVisibility(View.GONE);
                    displayText.startAnimation(slideUpAnim);
                    afterBackImage.setTag("back");
                    afterBottomLayout.setVisibility(View.VISIBLE);
                    afterEditedImage.setVisibility(View.INVISIBLE);
                    afterEditedImage.setEnabled(false);
                }
            }
        });

        // Enters edit mode: it copies the text into the editor, turns the back button into cancel,
        // and hides the bottom actions so nothing acts on text that is only half edited.
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayText.setVisibility(View.GONE);
                editDisplay.setVisibility(View.VISIBLE);

                editDisplay.startAnimation(slideUpAnim);
                editDisplay.setText(""+displayText.getText().toString());
                afterBackImage.setTag("edit");
                afterBackImage.setImageDrawable(getResources().getDrawable(R.drawable.cross_icon));
                afterBottomLayout.setVisibility(View.GONE);
                afterEditedImage.setVisibility(View.VISIBLE);
                afterEditedImage.setEnabled(true);

            }
        });

        // Commits the editor's text to displayText, which Save, Copy, Share and Translate all
        // read, then leaves edit mode.
        afterEditedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                afterBackImage.setImageDrawable(getResources().getDrawable(R.drawable.go_back));
                displayText.setVisibility(View.VISIBLE);
                editDisplay.setVisibility(View.GONE);
                displayText.startAnimation(slideUpAnim);
                afterBackImage.setTag("back");
                displayText.setText(editDisplay.getText().toString());
                afterBottomLayout.setVisibility(View.VISIBLE);
                afterEditedImage.setVisibility(View.INVISIBLE);
                afterEditedImage.setEnabled(false);
            }
        });

        editDisplay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    hideKeyboard(view);
                }
            }
        });


        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The "buy" tag comes from updateCreditState. Finishing with openBuyCredits set
                // lets the screen opened next handle the purchase.
                if (view.getTag() != null && view.getTag().toString().contains("buy")){

                    ScanState.openBuyCredits=true;
                    finish();

                }else {
                    // The network is checked again at click time, because it may have dropped
                    // since the screen loaded.
                    if (!ScanImage.isNetworkAvailable(ScanImage.this)){
                        Toast.makeText(ScanImage.this, "No Active Internet Found!\nThis app needs internet connection to function properly!", Toast.LENGTH_SHORT).show();
                    }else {
                        startScan();
                    }

                }

            }
        });


        translateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Targets the translation app's activity directly by its component. When that app
                // is missing, startActivity throws ActivityNotFoundException, which is shown as a
                // toast.
                try{
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, ""+displayText.getText().toString());
                    i.putExtra("key_text_input", ""+displayText.getText().toString());
                    i.putExtra("key_text_output", "");
                    i.putExtra("key_from_floating_window", false);
                    i.setComponent(new ComponentName("com.google.android.apps.translate","com.google.android.apps.translate.TranslateActivity"));
                    startActivity(i);

                }catch (ActivityNotFoundException e){

                    Toast.makeText(getApplication(), "Sorry, No Google Translation Installed", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Handles the page-range pins. While dragging, it updates labels, the credit cost and the
        // page counters; on release, it rebuilds the pager with just the chosen pages.
        pageRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchEnded(RangeBar rangeBar) {
                // Pin values are the "1"…"n" labels from loadPdf, so they parse as 1-based page
                // numbers.
                int left = Integer.parseInt(rangeBar.getLeftPinValue());
                int right = Integer.parseInt(rangeBar.getRightPinValue());
                if (pageBitmaps != null) {
                    selectedBitmaps = new ArrayList<>();
                    // Converts the inclusive 1-based range to 0-based indices: pins 2 and 4 take
                    // indices 1, 2 and 3, three bitmaps.
                    for (int i = left - 1; i < right; i++) {
                        selectedBitmaps.add(pageBitmaps.get(i));
                    }
                    viewPager.setAdapter(new ImagePagerAdapter(ScanImage.this, selectedBitmaps));
                    updatePageDots(0, selectedBitmaps.size());
                    // From now on, scanPdfPages scans this subset.
                    useSelectedPages = true;
                }
            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

                int pageStart=Integer.parseInt(leftPinValue);
                int pageEnd=Integer.parseInt(rightPinValue);

                // The full range is labeled "Scan All Pages", and a single page gets the singular
                // label.
                if (pageStart==1 && pageEnd==ScanState.totalPages){

                    scanNowText.setText("Scan All Pages");

                }else if (pageStart==pageEnd){
                    scanNowText.setText("Scan Page ["+pageStart+"-"+pageEnd+"]");
                }else {
                    scanNowText.setText("Scan Pages ["+pageStart+"-"+pageEnd+"]");
                }

                beforeTitle.setText("Scanning PDF ["+pageStart+"-"+pageEnd+"]");
                // The range is inclusive: pages 3 to 7 need 7 − 3 + 1 = 5 credits.
                int creditNeeded=pageEnd-pageStart+1;
                pageCountText.setText("Credit Needed: "+creditNeeded);
                // currentPage becomes the first page header number written by handlePageResult
                // during the scan.
                ScanState.currentPage=pageStart;
                ScanState.endPage=pageEnd;
                ScanState.creditsNeeded=creditNeeded;

                // The button may switch between scan and buy after every change of the range.
                updateCreditState();

            }

            @Override
            public void onTouchStarted(RangeBar rangeBar) {

            }
        });

    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.d("MoPubInterstitial" ,"MoPubInterstitial Loaded Successfully!");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {}

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {}

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {}

    /**
     * Reloads after each dismissal so the next show finds a ready ad.
     */
    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        interstitialAd.load();
    }


    /**
     * Rebuilds the page indicator from scratch and highlights the dot at pos, which must be below
     * count. With 4 pages and pos 2, the third dot is highlighted. With one page or none, nothing
     * is drawn.
     */
    public void updatePageDots(int pos,int count) {

        pageDots = new TextView[count];

        dotLayout.removeAllViews();

        if (count>1) {

            for (int i = 0; i < count; i++) {
                pageDots[i] = new TextView(this);
                pageDots[i].setText(Html.fromHtml(" &#8226 "));
                pageDots[i].setTextSize(30);
                // Every dot starts in the unselected color, and only the current one is recolored
                // below.
                pageDots[i].setTextColor(Color.parseColor("#40fc8529"));
                dotLayout.addView(pageDots[i]);

            }
            if (count>0){
                pageDots[pos].setTextColor(Color.parseColor("#CCfc8529"));
            }
        }
    }

    /**
     * Called when the editor loses focus, so the keyboard closes once the user leaves the text
     * field.
     */
    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // MoPub is told about each lifecycle change this activity goes through.
        MoPub.onStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
    }


}
