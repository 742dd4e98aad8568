/*
 * Checks Home's navigation and paid features under Robolectric: the bottom tabs and the menu's web
 * pages, buying credits through the billing client, the watched-video gift and its cooldown,
 * rating, back presses, sign-out, and ads. Products and the payment outcome are set up with
 * BillingClient.offer and payPurchases before Home starts. openBuyList reaches the profile's buy
 * list and waits until products show and the balance reads 10, and productRow finds a product's
 * row by its credits label.
 */
package galrodor.imagetotext.pdftotext;

import static galrodor.imagetotext.pdftotext.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Jobs 3, 11, 12, 14 and 15: tabs and web pages, buying credits, the daily gift, rating, sign-out, back, ads
@RunWith(RobolectricTestRunner.class)
public class NavTest extends AppTestSupport {

    @Test
    public void tabsSwitchAndMenuOpensWebPages() throws Exception {
        Home home = startHome();
        // Bottom bar children 0, 1 and 2 are the Saved, Home and Profile tabs; showing one hides
        // the one shown before.
        home.bottomNav.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, home.savedLayout.getVisibility());
        home.bottomNav.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, home.profileLayout.getVisibility());
        assertEquals(View.GONE, home.savedLayout.getVisibility());
        home.bottomNav.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, home.homeLayout.getVisibility());
        assertEquals(View.GONE, home.profileLayout.getVisibility());

        // Each pair is a menu item's title and the page key expected in web.php's query, in the
        // order of the menu's children.
        String[][] pages = {{"Tutorial", "tutorial"}, {"FAQ", "faq"}, {"Privacy Policy", "privacy"}};
        for (int i = 0; i < pages.length; i++) {
            home.horizontalLayout.getChildAt(i).performClick();
            // The started intent is replayed into a real WebPage, which reads its title and URL
            // from ScanState, so Home must have set both before starting it.
            WebPage page = Robolectric.buildActivity(WebPage.class, shadowOf(home).getNextStartedActivity()).setup().get();
            assertEquals(pages[i][0], text(page.findViewById(R.id.tvWebTitle)));
            assertEquals(app().getString(R.string.server_url) + "/api/web.php?page=" + pages[i][1],
                    shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    @Test
    public void paidPurchaseAddsCreditsAndShowsDone() throws Exception {
        // The row's credits come from the product title, and price and description are shown as
        // offered; payPurchases(true) makes the purchase complete as paid.
        BillingClient.offer(new SkuDetails("{\"productId\":\"my_price_item_02\",\"title\":\"50 Scan Credits\",\"price\":\"$1.99\",\"description\":\"Save 20%\"}"));
        BillingClient.payPurchases(true);
        Home home = openBuyList();
        View row = productRow(home, "50 Credits");
        assertEquals("$1.99", text(row.findViewById(R.id.tvPrice)));
        assertEquals("Save 20%", text(row.findViewById(R.id.tvDiscount)));
        row.findViewById(R.id.tvPrice).performClick();
        // 10 joining credits plus 50 bought gives the 60 awaited here, shown on the profile
        // balance.
        waitFor("the credits bought", () -> text(home.profileBalanceText).equals("60"));
        assertTrue(text(shownDialog().findViewById(R.id.tvDes)).contains("purchased 50 credits"));
    }

    @Test
    public void productTitlesGiveCreditsAndUnpaidPurchaseAddsNothing() throws Exception {
        // The credits are read from the number a title starts with: 120 from a title with words
        // after it and 75 from a bare number, each shown as N Credits.
        BillingClient.offer(new SkuDetails("{\"productId\":\"my_price_item_03\",\"title\":\"120 Scan Credits (Image to Text)\",\"price\":\"$3.99\"}"));
        BillingClient.offer(new SkuDetails("{\"productId\":\"my_price_item_04\",\"title\":\"75\",\"price\":\"$2.99\"}"));
        BillingClient.payPurchases(false);
        Home home = openBuyList();
        assertNotNull(productRow(home, "75 Credits"));
        productRow(home, "120 Credits").findViewById(R.id.tvPrice).performClick();
        // The chosen product's credits are noted in ScanState as soon as its price is tapped,
        // before any payment.
        assertEquals(120, ScanState.pendingPurchaseCredits);
        // With the purchase unpaid, ten looper rounds pass with no done dialog and the balance
        // stays at 10.
        for (int i = 0; i < 10; i++) idle();
        assertNull(shownDialog());
        assertEquals("10", text(home.profileBalanceText));
    }

    @Test
    public void watchedVideoEarnsGiftCredits() throws Exception {
        Home home = startHome();
        home.giftAnimation.performClick();
        View watch = shownDialog().findViewById(R.id.tvWatchVideo);
        assertEquals("watch_video", watch.getTag());
        watch.performClick();
        waitFor("the gift credits", () -> Home.totalCredits > 10);
        // The gift is whatever rose above the starting 10; the wait already required more than 10,
        // so it is checked here to be at most 4.
        int gift = Home.totalCredits - 10;
        assertTrue(gift <= 4);
        assertEquals(String.valueOf(Home.totalCredits), text(home.totalHomeText));
        assertTrue(text(shownDialog().findViewById(R.id.tvDes)).contains("You got " + gift + " credit"));
    }

    @Test
    public void afterThreeGiftsTheDialogCountsDownAndOffersCredits() throws Exception {
        Home home = startHome();
        // Three watched videos use up the gifts, so the fourth opening of the gift dialog shows
        // Come Back Later with a timer just under four hours, as its 03:59: prefix shows.
        for (int i = 0; i < 3; i++) {
            home.watchVideoLayout.performClick();
            shownDialog().findViewById(R.id.tvWatchVideo).performClick();
            idle();
        }
        home.giftAnimation.performClick();
        Dialog gift = shownDialog();
        assertTrue(text(gift.findViewById(R.id.tvTitle)).startsWith("Come Back Later"));
        assertTrue(text(gift.findViewById(R.id.easyCountDownTextview)).startsWith("03:59:"));
        // Declining the wait opens the buy list.
        gift.findViewById(R.id.tvNotNow).performClick();
        assertEquals(View.VISIBLE, home.creditBuyLayout.getVisibility());
    }

    @Test
    public void rateOpensStoreSignOutForgetsAccountBackTwiceLeaves() throws Exception {
        Home home = startHome();
        home.rateAppLayout.performClick();
        // checkActivities is off here, so Robolectric records the store intent even though nothing
        // handles it.
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        // The first back only toasts; a second one right after sends the user to the launcher
        // through a CATEGORY_HOME intent.
        home.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        home.signOutLayout.performClick();
        idle();
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Sign-out must both reopen Login and clear the stored account.
        assertNull(GoogleSignIn.getLastSignedInAccount(home));
    }

    @Test
    public void rateFallsBackToWebOrToastsAndBackLeavesTheBuyList() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves throws, which is how
        // opening the store fails in this test.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        Home home = openBuyList();
        // Back inside the buy list returns to the credit history instead of leaving Home.
        home.onBackPressed();
        assertEquals(View.VISIBLE, home.creditHistoryLayout.getVisibility());
        assertEquals(View.GONE, home.creditBuyLayout.getVisibility());

        // Neither the store nor a browser resolves yet, so the app can only toast.
        home.rateAppLayout.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open Google Play Store"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app().getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registering a browser activity for the store's web URL lets the second tap fall back to
        // that page.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        home.rateAppLayout.performClick();
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void adsShowNativeBannerAndInterstitialOnLeavingARecord() throws Exception {
        Home home = startHome();
        assertNotNull(home.findViewById(R.id.native_ad_container).findViewById(R.id.native_ad_title));
        assertNotNull(home.bannerView);
        new DatabaseHelper(app()).insertRecord(ScanState.userEmail, "ad record", "Dec 12, 2026", "text");
        Intent open = new Intent(app(), ScanImage.class).putExtra("file_name", "ad record").putExtra("scan_now", false);
        ScanImage scan = null;
        // Up to 100 builds, stopping at the first whose interstitialAd is set; if none gets one
        // the loop ends with the last build and the lines below fail.
        for (int i = 0; i < 100 && (scan == null || scan.interstitialAd == null); i++) {
            scan = Robolectric.buildActivity(ScanImage.class, open).setup().get(); // the app draws whether to load one
        }
        idle();
        // Leaving a saved record must finish ScanImage and show the interstitial, after which the
        // shown ad no longer reports ready.
        scan.afterBackImage.performClick();
        assertTrue(scan.isFinishing());
        assertNotNull(shownDialog());
        assertFalse(scan.interstitialAd.isReady());
    }

    private static Home openBuyList() throws Exception {
        Home home = startHome();
        home.bottomNav.getChildAt(2).performClick();
        home.buyCreditsNowLayout.performClick();
        // The balance reading 10 marks the balance fetch as done, so later balance checks do not
        // race it.
        waitFor("the products", () -> home.productList.getVisibility() == View.VISIBLE && text(home.profileBalanceText).equals("10"));
        return home;
    }

    private static View productRow(Home home, String credits) {
        // getView is called with no recycled view, so each row is inflated anew; null is returned
        // when no row shows the label.
        for (int i = 0; i < home.productList.getAdapter().getCount(); i++) {
            View row = home.productList.getAdapter().getView(i, null, home.productList);
            if (text(row.findViewById(R.id.tvCredits)).equals(credits)) return row;
        }
        return null;
    }
}
