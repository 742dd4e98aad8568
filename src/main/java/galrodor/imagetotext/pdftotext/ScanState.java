package galrodor.imagetotext.pdftotext;

import android.net.Uri;

// What Home and ScanImage hand each other while the app runs
public class ScanState {
    /**
     * Static fields live only as long as the process. The tests reset each one to 0, false or null
     * before every test.
     */
    public static String userId, userEmail, userName, referFrom, myReferUrl;
    public static Uri userPhotoUri, fileUri;
    public static String fileType, webUrl, webTitle;
    public static int currentPage, endPage, totalPages, creditsNeeded, creditCount, pendingPurchaseCredits, selectedTab;
    public static boolean scanFinished, isScanNow, openSavedTab, openBuyCredits, refreshCredits;
}
