/*
 * Checks credit balances through Home and through direct server requests: the joining gift on
 * first start, the no-internet card and its retry, the profile's balance and transaction rows, the
 * refer link and a referral's credit, and how the ledger sums adds and subtractions. post sends
 * one CreditUpdateRequest through a new Volley queue the way the app builds it, then blocks in
 * waitFor until the listener fills its one-slot array.
 */
package galrodor.imagetotext.pdftotext;

import static galrodor.imagetotext.pdftotext.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Jobs 2, 10 and 13 against the credit server stand-in, and the ledger's sums
@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends AppTestSupport {

    @Test
    public void homeShowsBalanceAndJoiningGift() throws Exception {
        Home home = startHome();
        // A new user's whole balance of 10 is the joining gift, and the notification card names
        // it.
        assertEquals("10", text(home.totalHomeText));
        assertEquals(View.VISIBLE, home.notificationsLayout.getVisibility());
        assertTrue(text(home.notificationsLayout.findViewById(R.id.tvDes)).contains("10 Scan Credits for joining"));
    }

    @Test
    public void noInternetCardRetryRefetches() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network Home shows the offline card, and the balance stays at its reset
        // value of 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Home home = startHome();
        assertEquals("No Internet Connection", text(home.notificationsLayout.findViewById(R.id.tvTitle)));
        assertEquals("0", text(home.totalHomeText));

        // Restoring the saved NetworkInfo and tapping refresh must fetch the balance again without
        // restarting the activity.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        home.notificationsLayout.findViewById(R.id.layRefresh).performClick();
        waitFor("the balance", () -> text(home.totalHomeText).equals("10"));
    }

    @Test
    public void profileShowsUserBalanceAndTransactions() throws Exception {
        Home home = startHome();
        // Child 2 of the bottom bar is the profile tab.
        home.bottomNav.getChildAt(2).performClick();
        waitFor("the transactions", () -> home.transactionsLayout.getChildCount() > 0);
        assertEquals(ScanState.userEmail, text(home.userEmailText));
        assertEquals("User " + ScanState.userId, text(home.userNameText));
        assertEquals("10", text(home.profileBalanceText));
        View row = home.transactionsLayout.getChildAt(0);
        // The single row is the joining gift: its date view reads Reward and its amount +10.
        assertEquals("Reward", text(row.findViewById(R.id.tvTransactionDate)));
        assertEquals("+10", text(row.findViewById(R.id.tvTransactionAmount)));
    }

    @Test
    public void referLinkIsSharedAndAReferralEarnsTheReferrer() throws Exception {
        Home referrer = startHome();
        // Saved because signing in the next user overwrites ScanState.userId.
        String referrerId = ScanState.userId;
        assertTrue(ScanState.myReferUrl.startsWith("https://links.docapp.example/"));
        referrer.referLinkLayout.performClick();
        // The share goes through a chooser, so the send intent is found inside its EXTRA_INTENT.
        Intent share = shadowOf(referrer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ScanState.myReferUrl, share.getStringExtra(Intent.EXTRA_TEXT));

        // a new user opens the app from the referrer's link, then signs in
        referrer.signOutLayout.performClick();
        // Cleared so the link is opened with no user id set, as a new process would have it.
        ScanState.userId = null;
        String deepLink = "https://docapp.example/app_link/invite.php?" + referrerId;
        // The opened link carries the invite deep link URL-encoded in its link query parameter,
        // and the deep link's own query is the referrer's id.
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.docapp.example/?link=" + Uri.encode(deepLink)));
        Robolectric.buildActivity(Home.class, opened).setup();
        idle();
        // Only this second start signs in a new user; its referFrom must equal the decoded deep
        // link from the intent opened just before.
        startHome();
        assertEquals(deepLink, ScanState.referFrom);

        Map<String, String> params = new HashMap<>();
        params.put("email", "user" + referrerId + "@example.com");
        // The referrer's details, fetched by email, must now show 15 credits under earn_refer.
        assertEquals(15, post("user_details.php", params).getInt("earn_refer"));
    }

    @Test
    public void ledgerAddsByTypeAndSubtractsCosts() throws Exception {
        startServer();
        Map<String, String> params = new HashMap<>();
        // A new email, so the sums start from this user's 10 joining credits alone.
        params.put("email", "ledger" + System.nanoTime() + "@example.com");
        assertEquals(10, post("user_details.php", params).getInt("earn_joining"));
        // The map is reused, so each put replaces one field: the requests are add 50 as earn_buy,
        // add 3 as earn_gift, add 3 as earn_refer, then sub 7 still tagged earn_refer.
        params.put("type", "add");
        params.put("earn_type", "earn_buy");
        params.put("amount", "50");
        post("update_info.php", params);
        params.put("earn_type", "earn_gift");
        params.put("amount", "3");
        post("update_info.php", params);
        params.put("earn_type", "earn_refer");
        post("update_info.php", params);
        params.put("type", "sub");
        params.put("amount", "7");
        // The answer to the last request holds the sums: 50 bought, 3 gifted, 0 under earn_refer,
        // and 7 as cost_total.
        JSONObject sums = post("update_info.php", params);
        assertEquals(50, sums.getInt("earn_buy"));
        assertEquals(3, sums.getInt("earn_gift"));
        assertEquals(0, sums.getInt("earn_refer"));
        assertEquals(7, sums.getInt("cost_total"));
    }

    // sends one request as the app does and waits for its answer
    static JSONObject post(String endpoint, Map<String, String> params) throws Exception {
        // A one-slot array lets the lambda store the answer, since a local captured by a lambda
        // must be effectively final.
        JSONObject[] answer = new JSONObject[1];
        // Method 1 is Volley's POST; errors are only printed, so a failed request shows up as a
        // waitFor timeout.
        Volley.newRequestQueue(app()).add(new CreditUpdateRequest(1, app().getString(R.string.server_url) + "/api/" + endpoint,
                params, response -> answer[0] = response, Throwable::printStackTrace));
        waitFor(endpoint, () -> answer[0] != null);
        return answer[0];
    }
}
