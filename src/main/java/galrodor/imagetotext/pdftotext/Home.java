/*
 * Runs the app's main screen: a bottom bar switches between saved files, home and profile panels,
 * all inflated from one layout and shown or hidden in place. onCreate binds the views, sets up
 * billing and the ad SDK, and ends with checkSignedIn, which either leaves for Login or fills the
 * static ScanState user fields and asks the server for the credit balance. Balances come back as
 * separate earn and cost totals, are summed into the static totalCredits and cached in
 * SharedPreferences under keys suffixed with the user id. A rewarded-video gift flow, limited by a
 * counter and a four-hour cooldown in the same preferences, and a Play Billing purchase flow both
 * end in sendCreditUpdate. Picked images and PDFs, and saved files, are handed to ScanImage
 * through ScanState fields and intent extras.
 */
package galrodor.imagetotext.pdftotext;

import kotlin.Unit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;
import com.makeramen.roundedimageview.RoundedImageView;

import ir.samanjafari.easycountdowntimer.EasyCountDownTextview;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns every panel, dialog and callback of the main screen; most fields are views
 * bound once in onCreate and then shared by the tab, dialog and network methods below.
 */
public class Home extends AppCompatActivity {

    ListView productList, savedList;
    ProgressBar buyProgress, savedProgress, historyProgress, homeProgress, dialogProgress;
    LottieAnimationView giftAnimation, dialogAnimation;
    TextView thankYouText, referText, ratingText, userEmailText, userNameText, totalHomeText, profileBalanceText, earnGiftText, watchVideoText, descriptionText, titleText, notNowText;
    RoundedImageView profileImage;
    MeowBottomNavigation bottomNav;
    MoPubView bannerView;
    /**
     * Derived, never stored by the server: earn_buy + earn_refer + earn_joining + earn_gift -
     * cost_total from the latest balance response, so it can be zero or negative; showHomeTab and
     * onResume treat a value of zero or less as unknown and fall back to the cached preference.
     */
    public static int totalCredits=0;
    LinearLayout imageButtonLayout, pdfButtonLayout, bottomLayout, homeLayout, savedLayout, profileLayout, savedEmptyLayout, signOutLayout, notificationsLayout;
    LinearLayout creditHistoryLayout, creditBuyLayout, buyCreditsNowLayout, transactionsLayout, referLinkLayout, rateAppLayout, profileReferLayout, totalCreditsLayout, watchVideoLayout, horizontalLayout;
    RelativeLayout  topRelativeLayout;
    ImageView backBuyImage, textLogoImage ;
    DatabaseHelper dbHelper;
    Animation upFromBottomAnim, leftToRightAnim, rightToLeftAnim, middleToTopAnim, rightToLeftSlowAnim;
    private BillingClient billingClient;
    /**
     * Request code handed to EasyPermissions when storage access is requested in
     * checkStoragePermission.
     */
    public static int permissionRequestCode =666;
    EasyCountDownTextview countdownText;
    /**
     * Milliseconds left before the next gift; written only by isGiftAvailable when the cooldown is
     * still running, and read right afterwards by showGiftDialog to fill the countdown.
     */
    private long remainingCooldown = 0;
    /**
     * Equals 14,400,000 ms; the product is computed in int arithmetic and fits well below the int
     * limit before being widened to long.
     */
    private long cooldownMillis = 4 * 60 * 60 * 1000; // 4 hours
    private com.google.android.gms.auth.api.signin.GoogleSignInClient googleSignInClient;
    /**
     * Tag for the native-ad log lines; other log calls in this class use literal tags.
     */
    private final String logTag = Home.class.getSimpleName();
    /**
     * Opened in onCreate under the app-name key; keys that include ScanState.userId keep cached
     * values separate per signed-in account, while rewardCount and savedTime are shared by all
     * accounts on the device.
     */
    SharedPreferences prefs;
    /**
     * Time of the previous back press in epoch milliseconds; starts at 0, so the first press
     * always shows the hint instead of leaving.
     */
    private long lastBackPressTime;

    /**
     * Compares the joining and referral totals from the server with the values saved for this user
     * and shows a gift card for the increase. Joining wins: if both grew, only the joining card is
     * shown, but both new totals are saved anyway. Example: saved joining 0, server joining 10
     * gives a card saying 10 credits; the next call with 10 again shows nothing.
     */
    private void showEarnedRewards(int earn_joining, int earn_refer){

        int earn_joining_saved=prefs.getInt("earn_joining"+ScanState.userId,0);
        int earn_refer_saved=prefs.getInt("earn_refer"+ScanState.userId,0);

        if(earn_joining>earn_joining_saved){

            String msg="You got <b>"+(earn_joining-earn_joining_saved)+" Scan Credits</b> for joining Bongo Scanner. Enjoy!";
            showGiftCard(R.raw.gift_big,msg);
        }else{
            if(earn_refer>earn_refer_saved){
                String msg="You got <b>"+(earn_refer-earn_refer_saved)+" Scan Credits</b> from our referral program. Nice work!";
                showGiftCard(R.raw.gift_big,msg);
            }
        }
        // Saved on every call, even when no card was shown, so each increase produces at most one
        // card.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("earn_joining"+ScanState.userId, earn_joining);
        editor.putInt("earn_refer"+ScanState.userId, earn_refer);
        editor.apply();

    }

    /**
     * Reuses the no-internet layout as a congratulation card in the home notification area; the
     * area is emptied first so only one card is ever shown, and the retry button is hidden because
     * nothing needs retrying.
     */
    private void showGiftCard(int animId, String desText) {

        if (notificationsLayout.getChildCount() > 0) notificationsLayout.removeAllViews();
        notificationsLayout.setVisibility(View.VISIBLE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tempView = layoutInflater.inflate(R.layout.no_internet, null, false);
        notificationsLayout.addView(tempView);

        final LottieAnimationView animationLottieView = (LottieAnimationView) tempView.findViewById(R.id.lottieLay);
        final TextView titleTextView = (TextView) tempView.findViewById(R.id.tvTitle);
        final TextView descriptionTextView = (TextView) tempView.findViewById(R.id.tvDes);
        final LinearLayout retryLayout = (LinearLayout) tempView.findViewById(R.id.layRefresh);
        retryLayout.setVisibility(View.GONE);

        titleTextView.setText("Congratulations \uD83D\uDE0D");
        // The message carries bold tags, so it goes through Html.fromHtml instead of being set as
        // plain text.
        descriptionTextView.setText(Html.fromHtml(desText));
        animationLottieView.setAnimation(animId);

    }

    /**
     * Copies the account's name, email, id and photo into the static ScanState fields that every
     * later request and preference key reads, so this must run before fetchUserDetails. The
     * referral link is prepared first; then the balance is fetched only when a network is present,
     * otherwise the no-internet card is shown.
     */
    private void handleSignIn(GoogleSignInAccount googleSignInAccount) {
        String name = googleSignInAccount.getDisplayName();
        String email = googleSignInAccount.getEmail();
        String id = googleSignInAccount.getId();
        Uri photoUrl= googleSignInAccount.getPhotoUrl();
        ScanState.userEmail=email;
        ScanState.userName=name;
        ScanState.userPhotoUri=photoUrl;
        ScanState.userId=id;
        loadReferUrl();
        if (isNetworkAvailable(this)){
            homeProgress.setVisibility(View.VISIBLE);
            notificationsLayout.setVisibility(View.GONE);
            fetchUserDetails("home");
        }else {
            // The spinner is shown here only to be hidden again by showStatusMessage after its 500
            // ms delay.
            homeProgress.setVisibility(View.VISIBLE);
            showStatusMessage("no_net");

        }
    }

    /**
     * Posts the user's email, name and referral source to the user-details endpoint and rebuilds
     * the balance from the reply. The type argument, "home" or "profile", is passed on unchanged
     * to updateBalanceUi and decides which panel is refreshed. TOKEN is simply the current time in
     * milliseconds.
     */
    private void fetchUserDetails(final String type) {
        final long time= System.currentTimeMillis();
        HashMap<String,String> params=new HashMap<>();
        params.put("app_","galrodor.imagetotext.pdftotext");
        params.put("TOKEN",""+time);
        params.put("email",""+ ScanState.userEmail);
        params.put("name",""+ ScanState.userName);
        // ScanState.referFrom comes from loadReferSource, either a cached deep link or an empty
        // string.
        params.put("refer_from",""+ ScanState.referFrom);
        params.put("my_deep_link","https://docapp.example/app_link/invite.php?"+ ScanState.userId);
        CreditUpdateRequest request=new CreditUpdateRequest(Request.Method.POST, getString(R.string.server_url)+"/api/user_details.php", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // All five integer fields must be present; a missing or non-integer one throws
                    // JSONException and the catch below ends the loading state.
                    int earn_buy=jsonObject.getInt("earn_buy");
                    int earn_refer=jsonObject.getInt("earn_refer");
                    int earn_joining=jsonObject.getInt("earn_joining");
                    int earn_gift=jsonObject.getInt("earn_gift");
                    int cost_total=jsonObject.getInt("cost_total");
                    // Only the purchased part of the balance goes into creditCount, not the total.
                    ScanState.creditCount=earn_buy;
                    // Example: buy 20, refer 15, joining 10, gift 3 and cost 8 give 20 + 15 + 10 +
                    // 3 - 8 = 40.
                    totalCredits=earn_buy+earn_refer+earn_joining+earn_gift-cost_total;
                    updateBalanceUi(type,earn_buy,earn_refer,earn_joining,earn_gift,cost_total);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Cached per user so the home and resume code can show a number before the
                    // next reply arrives.
                    editor.putInt("USER_TOTAL_CREDITS"+ScanState.userId, totalCredits);
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The "error" key only hides the spinners after 500 ms; showStatusMessage
                    // draws a card only for keys containing "no_net".
                    showStatusMessage("error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                showStatusMessage("error");
            }
        });
        // A fresh request queue is created for each call instead of sharing one.
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Hides both spinners and writes the total on the home panel, then branches on the type
     * substring: "home" checks for new joining or referral rewards, "profile" also sets the
     * profile balance and rebuilds the transaction list. Any other type only updates the home
     * number.
     */
    private void updateBalanceUi(String type, int earn_buy, int earn_refer, int earn_joining, int earn_gift, int cost_total) {
        homeProgress.setVisibility(View.GONE);
        historyProgress.setVisibility(View.GONE);
        totalHomeText.setText(""+totalCredits);
        if(type.contains("home")) showEarnedRewards(earn_joining, earn_refer);
        else if(type.contains("profile")){
            profileBalanceText.setText(""+totalCredits);
            // Rows are removed first because this runs on every profile visit; without it the list
            // would grow by one set of rows each time.
            if(transactionsLayout.getChildCount()>0)transactionsLayout.removeAllViews();
            // Rows are added in a fixed order, joining, gift, referral, purchase, usage, and a
            // category with a zero total gets no row.
            if(earn_joining>0){
                addTransactionRow("Joined Bongo Scanner", "Reward", earn_joining);
            }
            if(earn_gift>0){
                addTransactionRow("Gifts Collected", "Daily Gift", earn_gift);
            }
            if(earn_refer>0){
                addTransactionRow("Referred Friends", "Reward", earn_refer);
            }
            if(earn_buy>0){
                addTransactionRow("Credit Purchased", "Purchase", earn_buy);
            }
            if(cost_total>0){
                addTransactionRow("Credit Used", "Usage", cost_total);
            }
        }
    }

    /**
     * Posts an "add" of earn_amount credits of the given earn_type to the update endpoint; the
     * reply has the same five totals as the user-details reply and is applied the same way.
     * Callers are the gift dialog (type "home", earn_gift, token "no") and consumePurchase (type
     * "profile", earn_buy, the purchase token).
     */
    private void sendCreditUpdate(final String type, final int earn_amount, final String earn_type, final String purchase_token) {
        final long time= System.currentTimeMillis();
        HashMap<String,String> params=new HashMap<>();
        params.put("app_","galrodor.imagetotext.pdftotext");
        params.put("email",""+ ScanState.userEmail);
        params.put("TOKEN",""+time);
        params.put("type","add");
        params.put("amount",""+earn_amount);
        params.put("earn_type",earn_type);
        params.put("purchase_token",purchase_token);
        CreditUpdateRequest request=new CreditUpdateRequest(Request.Method.POST, getString(R.string.server_url)+"/api/update_info.php", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int earn_buy=jsonObject.getInt("earn_buy");
                    int earn_refer=jsonObject.getInt("earn_refer");
                    int earn_joining=jsonObject.getInt("earn_joining");
                    int earn_gift=jsonObject.getInt("earn_gift");
                    int cost_total=jsonObject.getInt("cost_total");
                    ScanState.creditCount=earn_buy;
                    totalCredits=earn_buy+earn_refer+earn_joining+earn_gift-cost_total;
                    updateBalanceUi(type,earn_buy,earn_refer,earn_joining,earn_gift,cost_total);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("USER_TOTAL_CREDITS"+ScanState.userId, totalCredits);
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Inflates one transaction row into transactionsLayout. The second text view, named for a
     * date, shows the type label instead. The sign depends only on the type: ("Credit Used",
     * "Usage", 8) shows "-8", while ("Gifts Collected", "Daily Gift", 3) shows "+3".
     */
    private void addTransactionRow(final String title, final String type, final int amount) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tempView = layoutInflater.inflate(R.layout.transactions, null, false);
        transactionsLayout.addView(tempView);
        final TextView transactionTitle = (TextView) tempView.findViewById(R.id.tvTransactionTitle);
        final TextView transactionDate = (TextView) tempView.findViewById(R.id.tvTransactionDate);
        final TextView transactionAmount = (TextView) tempView.findViewById(R.id.tvTransactionAmount);
        transactionTitle.setText(title+"");
        transactionDate.setText(type+"");
        transactionAmount.setText(""+(type.contains("Usage")?"-":"+")+amount);
    }

    /**
     * Shows the product list built from the billing reply and clears openBuyCredits, so onResume
     * does not jump to the buy page again on the next resume.
     */
    private void showProducts(List<SkuDetails> skuDetailsList) {
        productList.setVisibility(View.VISIBLE);
        buyProgress.setVisibility(View.GONE);
        ProductAdapter productAdapter=new ProductAdapter(skuDetailsList);
        productList.setAdapter(productAdapter);
        ScanState.openBuyCredits=false;
    }

    /**
     * Returns true whenever some network is active; it does not test whether that network actually
     * reaches the internet.
     */
    public static boolean isNetworkAvailable(Context context) { // checking internet
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Returns false instead of throwing when no installed app can handle the intent, so rateApp
     * can try its next address.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Hides both spinners after 500 ms for any key. Only keys containing "no_net" also replace the
     * notification area with a no-internet card, whose retry button checks the network again and
     * either hides the card and refetches the home balance or calls this method again, replacing
     * the card with a new one.
     */
    private void showStatusMessage(String key) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                homeProgress.setVisibility(View.GONE);
                historyProgress.setVisibility(View.GONE);
            }
        },500);
        if (key.contains("no_net")) {
            if (notificationsLayout.getChildCount() > 0) notificationsLayout.removeAllViews();
            notificationsLayout.setVisibility(View.VISIBLE);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tempView = layoutInflater.inflate(R.layout.no_internet, null, false);
            notificationsLayout.addView(tempView);

            final LottieAnimationView animationLottieView = (LottieAnimationView) tempView.findViewById(R.id.lottieLay);
            final TextView titleTextView = (TextView) tempView.findViewById(R.id.tvTitle);
            final TextView descriptionTextView = (TextView) tempView.findViewById(R.id.tvDes);
            final LinearLayout retryLayout = (LinearLayout) tempView.findViewById(R.id.layRefresh);

            titleTextView.setText("No Internet Connection");
            descriptionTextView.setText("This app needs internet connection to function properly");
            animationLottieView.setAnimation(R.raw.no_internet);

            retryLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isNetworkAvailable(Home.this)){
                        homeProgress.setVisibility(View.VISIBLE);
                        notificationsLayout.setVisibility(View.GONE);
                        fetchUserDetails("home");
                    }else {
                        homeProgress.setVisibility(View.VISIBLE);
                        showStatusMessage("no_net");

                    }
                }
            });
        }
    }

    /**
     * Returns true only when both read and write storage permissions are already granted.
     * Otherwise it starts the permission request and returns false, so the picker is not opened on
     * that tap.
     */
    private boolean checkStoragePermission(){
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, perms)) {
            return true;
        } else {
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, "We need storage permission to access file for scanning!", permissionRequestCode, perms);
            return false;
        }
    }

    /**
     * Requests one static native ad; the view binder maps the ad fields onto ids in the native ad
     * layout, and on success the rendered view is appended to the native container. A failed load
     * is only logged. Runs from the SDK-initialised callback.
     */
    private void loadNativeAd() {
        LinearLayout layoutNative=findViewById(R.id.native_ad_container);
        MoPubNative moPubNative;
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.mopub_native)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .build();
        MoPubNative.MoPubNativeNetworkListener networkListener=new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                Log.d(logTag, "NativeAd Loaded Successfully: MoPub");
                AdapterHelper adapterHelper = new AdapterHelper(Home.this, 0, 3);
                View adView=adapterHelper.getAdView(null, null, nativeAd, viewBinder);
                layoutNative.addView(adView);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                Log.d(logTag, "NativeAd Failed To Load: MoPub");
            }
        } ;
        // The ad unit id comes from string resources; the empty-string concatenation only turns it
        // into a new String.
        moPubNative= new MoPubNative(Home.this, ""+getString(R.string.moPub_Native), networkListener);
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        moPubNative.registerAdRenderer(adRenderer);
        moPubNative.makeRequest();
    }

    /**
     * Binds the banner view to its ad unit and starts loading; called from the SDK-initialised
     * callback, so bannerView stays null until then, which onDestroy checks.
     */
    private void loadBannerAd() {
        bannerView=findViewById(R.id.moPubView);
        bannerView.setAdUnitId(""+getString(R.string.moPub_Banner));
        bannerView.loadAd();
    }

    /**
     * Adds three items with ids 1, 2 and 3 for saved files, home and profile. The home item is
     * selected at startup and showHomeTab is called directly; the click listener, attached
     * afterwards, keeps ScanState.selectedTab in step with the shown panel. The Kotlin callback
     * returns null in place of Unit.
     */
    private void setupBottomNavigation() {
        bottomNav = findViewById(R.id.bottomNavigation);
        bottomNav.add(new MeowBottomNavigation.Model(1, R.drawable.files_home));
        bottomNav.add(new MeowBottomNavigation.Model(2, R.drawable.a_home_icon));
        bottomNav.add(new MeowBottomNavigation.Model(3, R.drawable.profile_home));
        bottomNav.show(2, false);
        ScanState.selectedTab =2;
        showHomeTab();

        bottomNav.setOnClickMenuListener(new kotlin.jvm.functions.Function1<MeowBottomNavigation.Model, Unit>() {
            @Override
            public Unit invoke(MeowBottomNavigation.Model model) {
                switch (model.getId()) {
                    case 1:
                        ScanState.selectedTab =1;
                        showSavedTab();
                        break;
                    case 2:
                        ScanState.selectedTab =2;
                        showHomeTab();
                        break;
                    case 3:
                        ScanState.selectedTab =3;
                        showProfileTab();
                        break;
                    // Ids other than 1 to 3 are ignored.
                    default:

                        break;
                }
                return null;
            }
        });
    }

    /**
     * Fills the horizontal strip with three items, tutorial, FAQ and privacy, chosen by the loop
     * index 1 to 3. Each click writes the page address and title into ScanState and then starts
     * WebPage; no extras are placed on the intent, so the ScanState fields must be set before
     * startActivity.
     */
    private void setupHorizontalMenu() {
        horizontalLayout = (LinearLayout)findViewById(R.id.linScrollHorizontal);
        // Clearing first keeps repeated calls from adding a second set of items.
        if (horizontalLayout.getChildCount() > 0) horizontalLayout.removeAllViews();
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The cast requires the strip's parent to be a FrameLayout; any other parent would throw
        // ClassCastException here.
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) horizontalLayout.getLayoutParams();
        frameLayoutParams.gravity = Gravity.CENTER;
        horizontalLayout.setLayoutParams(frameLayoutParams);

        for (int i = 1; i < 4; i++) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tempView = layoutInflater.inflate(R.layout.a_horizontal_item, horizontalLayout, false);
            horizontalLayout.addView(tempView);

            final TextView itemTitleTextView = (TextView) tempView.findViewById(R.id.tvHorizontalItem);
            final ImageView itemIconImageView = (ImageView) tempView.findViewById(R.id.imgHorizontalItem);
            final LinearLayout itemLayout = (LinearLayout) tempView.findViewById(R.id.lay_item);
            if (i == 1) {
                itemTitleTextView.setText("Tutorial");
                itemIconImageView.setImageResource(R.drawable.a_icon_tutorial);
                itemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScanState.webUrl = getString(R.string.server_url)+"/api/web.php?page=tutorial";
                        ScanState.webTitle = "Tutorial";
                        startActivity(new Intent(Home.this, WebPage.class));
                    }
                });
            } else if (i == 2) {
                itemTitleTextView.setText("FAQ");
                itemIconImageView.setImageResource(R.drawable.a_icon_faq);
                itemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScanState.webUrl = getString(R.string.server_url)+"/api/web.php?page=faq";
                        ScanState.webTitle = "FAQ";
                        startActivity(new Intent(Home.this, WebPage.class));
                    }
                });
            } else if (i == 3) {
                itemTitleTextView.setText("Privacy");
                itemIconImageView.setImageResource(R.drawable.a_icon_privacy);
                itemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ScanState.webUrl = getString(R.string.server_url)+"/api/web.php?page=privacy";
                        ScanState.webTitle = "Privacy Policy";
                        startActivity(new Intent(Home.this, WebPage.class));
                    }
                });
            }
        }
    }

    /**
     * Builds the billing client with purchaseListener as the receiver of completed purchases and
     * pending purchases enabled, then connects. The connection result and a later disconnect are
     * only logged, so queryProducts and launchBillingFlow run without checking that the client is
     * ready.
     */
    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(this).setListener(purchaseListener).enablePendingPurchases().build();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Billing: ", "Billing Client is DISCONNECTED");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("Billing: ", "Billing Client is READY");
                }
            }
        });
    }

    /**
     * Asks Play Billing for details of twenty fixed in-app product ids, showing the spinner while
     * waiting. On an OK reply the list is handed to showProducts; on any other reply a toast says
     * either to try again or that internet is needed, depending on isNetworkAvailable.
     */
    private void queryProducts() {
        buyProgress.setVisibility(View.VISIBLE);
        productList.setVisibility(View.GONE);
        final List<String> skuList = new ArrayList<>();
        skuList.add("my_price_item_01");
        skuList.add("my_price_item_02");
        skuList.add("my_price_item_03");
        skuList.add("my_price_item_04");
        skuList.add("my_price_item_05");
        skuList.add("my_price_item_06");
        skuList.add("my_price_item_07");
        skuList.add("my_price_item_08");
        skuList.add("my_price_item_09");
        skuList.add("my_price_item_10");
        skuList.add("my_price_item_11");
        skuList.add("my_price_item_12");
        skuList.add("my_price_item_13");
        skuList.add("my_price_item_14");
        skuList.add("my_price_item_15");
        skuList.add("my_price_item_16");
        skuList.add("my_price_item_17");
        skuList.add("my_price_item_18");
        skuList.add("my_price_item_19");
        skuList.add("my_price_item_20");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // "inapp" marks one-time products, which consumePurchase consumes so they can be bought
        // again.
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(final BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    showProducts(skuDetailsList);
                } else {
                    Toast.makeText(Home.this, isNetworkAvailable(Home.this)?"Try Again..Can't query products right now!":"This app needs internet connection to function properly!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the home panel and hides the other two, fades it in over one second, and sets the
     * status bar colour on Lollipop and later. The displayed total falls back to the cached value
     * when the static total is zero or less; for example a fresh process with totalCredits 0 and a
     * cached 42 shows 42.
     */
    private void showHomeTab() {
        homeLayout.setVisibility(View.VISIBLE);
        topRelativeLayout.setVisibility(View.VISIBLE);
        profileLayout.setVisibility(View.GONE);
        savedLayout.setVisibility(View.GONE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(1000);
        homeLayout.startAnimation(alphaAnimation);

        // Window.setStatusBarColor exists only from Lollipop on, hence the version check here and
        // in the other tab methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.gnt_gray));
        }

        if (totalCredits <= 0) totalCredits = prefs.getInt("USER_TOTAL_CREDITS"+ ScanState.userId, 0);
        totalHomeText.setText(""+totalCredits);
    }

    /**
     * Shows the profile panel, sets the status bar colour and shows the history spinner. The buy
     * and back listeners are attached again on every visit, replacing the previous ones.
     * populateProfile fills the user fields at once, and fetchUserDetails("profile") later
     * rebuilds the transaction rows and hides the spinner.
     */
    private void showProfileTab() {
        profileLayout.setVisibility(View.VISIBLE);
        homeLayout.setVisibility(View.GONE);
        topRelativeLayout.setVisibility(View.GONE);
        savedLayout.setVisibility(View.GONE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(1000);
        profileLayout.startAnimation(alphaAnimation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.orange_light));
        }

        transactionsLayout.setVisibility(View.VISIBLE);
        historyProgress.setVisibility(View.VISIBLE);
        buyCreditsNowLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                creditHistoryLayout.setVisibility(View.GONE);
                creditBuyLayout.setVisibility(View.VISIBLE);
                queryProducts();
            }
        });
        // Returning from the buy page slides the history page back in with the right-to-left
        // animation, the same way onBackPressed does.
        backBuyImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                creditBuyLayout.setVisibility(View.GONE);
                creditHistoryLayout.setVisibility(View.VISIBLE);
                creditHistoryLayout.startAnimation(rightToLeftAnim);
            }
        });
        populateProfile();
        fetchUserDetails("profile");
    }

    /**
     * Fills name and email from ScanState; the photo is loaded, cropped and resized to 200 by 200
     * pixels only when the account has one.
     */
    private void populateProfile() {
        userEmailText.setText(ScanState.userEmail);
        userNameText.setText(ScanState.userName);
        if (ScanState.userPhotoUri != null) {
            Picasso.with(this).load(ScanState.userPhotoUri).centerCrop().resize(200, 200).into(profileImage);
        }
    }

    /**
     * Shows the saved-files panel with its spinner and clears openSavedTab so onResume does not
     * reopen it. The list is read from the database after a 150 ms delay on the main thread, while
     * the fade-in has already started.
     */
    private void showSavedTab() {
        savedLayout.setVisibility(View.VISIBLE);
        profileLayout.setVisibility(View.GONE);
        homeLayout.setVisibility(View.GONE);
        topRelativeLayout.setVisibility(View.GONE);
        savedProgress.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.orange_light));
        }

        ScanState.openSavedTab = false;
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(1000);
        savedLayout.startAnimation(alphaAnimation);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSavedFiles();
            }
        }, 150);
    }

    /**
     * Reads all saved rows; column 2 is used as the file name and column 3 as the date. A
     * non-empty cursor gets a new adapter and the list is shown; an empty one shows the
     * empty-state layout. The cursor is closed on both paths.
     */
    private void loadSavedFiles() {
        savedProgress.setVisibility(View.VISIBLE);
        Cursor res = dbHelper.getSavedFiles();
        if (res.getCount() > 0) {
            ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
            while (res.moveToNext()) {
                String docName = res.getString(2);
                String date = res.getString(3);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("file_name", docName);
                map.put("date", date);
                dataList.add(map);
            }
            // A new adapter is built on every reload, including the one after a delete.
            SavedFilesAdapter savedFilesAdapter = new SavedFilesAdapter(dataList);
            savedList.setAdapter(savedFilesAdapter);
            savedProgress.setVisibility(View.GONE);
            savedEmptyLayout.setVisibility(View.GONE);
            savedList.setVisibility(View.VISIBLE);
        } else {
            savedProgress.setVisibility(View.GONE);
            savedEmptyLayout.setVisibility(View.VISIBLE);
            savedList.setVisibility(View.GONE);
        }
        res.close();
    }

    /**
     * With no last signed-in account the activity hands over to Login and finishes; otherwise the
     * stored account drives handleSignIn and the first balance fetch.
     */
    private void checkSignedIn() {
        GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            startActivity(new Intent(this, Login.class));
            finish();
        } else {
            handleSignIn(account);
        }
    }

    /**
     * Login is started only after the sign-out task completes, whether it succeeded or not.
     */
    private void signOut() {
        googleSignInClient.signOut().addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                startActivity(new Intent(Home.this, Login.class));
                finish();
            }
        });
    }

    /**
     * Restores this user's referral source from preferences; a value shorter than 5 characters,
     * including the empty default, counts as absent and triggers a Firebase Dynamic Links lookup
     * on the launching intent. A found link is stored, so later launches skip the lookup.
     */
    private void loadReferSource() {
        ScanState.referFrom=prefs.getString("refer_from"+ ScanState.userId, "");
        if(ScanState.referFrom.length()<5){
            com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<com.google.firebase.dynamiclinks.PendingDynamicLinkData>() {
                @Override
                public void onSuccess(com.google.firebase.dynamiclinks.PendingDynamicLinkData pendingDynamicLinkData) {
                    // The link data is null when the app was not opened through a dynamic link;
                    // referFrom then stays as read from preferences.
                    if (pendingDynamicLinkData != null) {
                        android.net.Uri deepLink = pendingDynamicLinkData.getLink();
                        ScanState.referFrom=deepLink.toString();
                        Log.w("getDynamicLink: ", ScanState.referFrom);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("refer_from"+ ScanState.userId, ScanState.referFrom);
                        editor.apply();
                    }
                }
            })
                    .addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w("FirebaseDynamicLink", "getDynamicLink:onFailure", e);
                        }
                    });
        }
    }

    /**
     * Restores this user's own short invite link; when the cached value has 5 characters or fewer,
     * a long dynamic link around a deep link that contains the user id is built and sent to be
     * shortened. Only a successful result is cached and copied into ScanState.myReferUrl; on
     * failure the next sign-in tries again.
     */
    private void loadReferUrl() {

        ScanState.myReferUrl=prefs.getString("my_refer_url"+ ScanState.userId, "");
        if(ScanState.myReferUrl.length()<=5){
            Uri deepLinkUri = Uri.parse("https://docapp.example/app_link/invite.php?"+ ScanState.userId);

            Uri referUri=com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(deepLinkUri).setDomainUriPrefix("https://links.docapp.example")
                    .setAndroidParameters(new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder().build()).buildDynamicLink().getUri();

            com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(deepLinkUri).setDomainUriPrefix("https://links.docapp.example").setLongLink(referUri).buildShortDynamicLink()
                    .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.dynamiclinks.ShortDynamicLink>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.dynamiclinks.ShortDynamicLink> task) {
                            if(task.isSuccessful()){
                                String refLink=task.getResult().getShortLink().toString();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("my_refer_url"+ ScanState.userId, refLink);
                                editor.apply();
                                ScanState.myReferUrl=refLink;
                            }
                            else Log.d("FirebaseDynamicLink", "getDynamicLink:onFailure");
                        }
                    });
        }

    }

    /**
     * Shares the invite link through the system chooser. The length test matches loadReferUrl's
     * threshold, so sharing is refused until a short link has been created, for example while the
     * request is still running.
     */
    private void shareReferLink() {
        if(ScanState.myReferUrl.length()>5){

            Intent i=new Intent(android.content.Intent.ACTION_SEND);
            String shareBody = ""+ScanState.myReferUrl;
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "Check Bongo Scanner - An amazing App");
            i.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(i, "Share Using"));
        }else{
            Toast.makeText(getApplicationContext(), "Something went wrong! Please try again...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the gift dialog and stores its views in activity fields so the rewarded-video
     * callbacks can update the dialog that is open. Button behaviour is driven by view tags: the
     * main button uses watch_video, okay, load_ad or loading_ad, the second button not_now or buy.
     * isGiftAvailable decides between the offer and the countdown layout, and also refreshes
     * remainingCooldown, which the countdown branch needs.
     */
    private void showGiftDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_gift);
        // The later call wins, so the dialog can be dismissed with the back key or an outside tap.
        dialog.setCancelable(true);
        dialog.show();

        titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        dialogAnimation = (LottieAnimationView) dialog.findViewById(R.id.lottieXX);
        countdownText = (EasyCountDownTextview) dialog.findViewById(R.id.easyCountDownTextview);
        descriptionText = (TextView) dialog.findViewById(R.id.tvDes);
        watchVideoText = (TextView) dialog.findViewById(R.id.tvWatchVideo);
        notNowText = (TextView) dialog.findViewById(R.id.tvNotNow);
        dialogProgress = (ProgressBar) dialog.findViewById(R.id.ddProgressBar);

        if(isGiftAvailable()){
            titleText.setText(Html.fromHtml("Redeem Scan Credits &#128578"));
            notNowText.setText("Not Now");
            notNowText.setTag("not_now");
            countdownText.setVisibility(View.GONE);
            notNowText.setVisibility(View.VISIBLE);
            // With no loaded video the dialog starts in the loading_ad state with the spinner
            // shown and starts a load; onRewardedVideoLoadSuccess switches it to watch_video once
            // a video is ready.
            if(!MoPubRewardedVideos.hasRewardedVideo(""+getString(R.string.moPub_Reward))){
                descriptionText.setText(Html.fromHtml("<b>Trying to load a video</b><br>Please load a video & watch to win gifts!"));
                watchVideoText.setText("Load Video");
                watchVideoText.setTag("loading_ad");
                dialogAnimation.setAnimation(R.raw.not_found_dog);
                loadRewardedVideo();
                dialogProgress.setVisibility(View.VISIBLE);
            }else{
                descriptionText.setText(Html.fromHtml("Your <b>gift is ready!</b><br>Watch a full video ad & win exciting gifts"));
                watchVideoText.setText("Watch Video");
                watchVideoText.setTag("watch_video");
                dialogAnimation.setAnimation(R.raw.gift_);
                dialogProgress.setVisibility(View.GONE);
            }
        }else{
            // Splits the remaining cooldown into clock parts. Example: 9,000,000 ms gives 9,000 s,
            // so 0 seconds; 150 minutes, so 30 minutes; and 2 hours. Days are always 0 because the
            // cooldown never exceeds four hours.
            int seconds = (int) (remainingCooldown / 1000) % 60;
            int minutes = (int) ((remainingCooldown / (1000 * 60)) % 60);
            int hours = (int) ((remainingCooldown / (1000 * 60 * 60)) % 24);
            countdownText.setTime(0, hours, minutes, seconds);
            countdownText.startTimer();
            titleText.setText(Html.fromHtml("Come Back Later &#128578"));
            dialogAnimation.setAnimation(R.raw.not_found_dog);
            descriptionText.setText(Html.fromHtml("Please try to redeem your gift credits after <b>"+hours+" hours & "+minutes+" minutes</b><br>See you &#128578"));
            watchVideoText.setText("Okay");
            watchVideoText.setTag("okay");
            notNowText.setText("Buy Credits");
            notNowText.setTag("buy");

            countdownText.setVisibility(View.VISIBLE);
            notNowText.setVisibility(View.VISIBLE);
            dialogProgress.setVisibility(View.GONE);
        }

        watchVideoText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags are matched with contains; "loading_ad" does not contain "load_ad", so the
                // two states stay apart.
                if(view.getTag()!=null&&view.getTag().toString().contains("watch_video")){
                    // When the video has gone in the meantime, a tap in the watch_video state does
                    // nothing.
                    if(MoPubRewardedVideos.hasRewardedVideo(""+getString(R.string.moPub_Reward))){
                        MoPubRewardedVideos.showRewardedVideo(""+getString(R.string.moPub_Reward));
                    }
                } else if(view.getTag()!=null&&view.getTag().toString().contains("okay")){
                    dialog.dismiss();
                }else if(view.getTag()!=null&&view.getTag().toString().contains("load_ad")){
                    descriptionText.setText(Html.fromHtml("<b>Trying to load a video</b><br>Watch a full video ad to win gifts!"));
                    watchVideoText.setText("Load Video");
                    watchVideoText.setTag("loading_ad");
                    dialogAnimation.setAnimation(R.raw.not_found_dog);
                    loadRewardedVideo();
                    dialogProgress.setVisibility(View.GONE);
                    dialogProgress.setVisibility(View.VISIBLE);
                }else if(view.getTag()!=null&&view.getTag().toString().contains("loading_ad")){
                    descriptionText.setText("Please wait...\nWe are trying to load a video. Watch a full video to win credits!");
                }
            }
        });
        notNowText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getTag()!=null&&view.getTag().toString().contains("not_now")){
                    dialog.dismiss();
                } else if(view.getTag()!=null&&view.getTag().toString().contains("buy")){
                    dialog.dismiss();
                    ScanState.openBuyCredits=true;
                    bottomNav.show(3, true);
                    showProfileTab();
                    creditHistoryLayout.setVisibility(View.GONE);
                    creditBuyLayout.setVisibility(View.VISIBLE);
                    queryProducts();
                }
            }
        });

    }

    /**
     * Starts loading a video for the reward ad unit; the outcome arrives in the listener
     * registered by setupRewardedVideos.
     */
    private void loadRewardedVideo() {
        MoPubRewardedVideos.loadRewardedVideo(""+getString(R.string.moPub_Reward));
    }

    /**
     * Counts completed videos in preferences, starting from 1 when unset. Trace from unset: first
     * call stores 2, second stores 3, third sees 3, records the current time as savedTime and
     * resets to 1. So three videos are rewarded before isGiftAvailable starts the four-hour
     * cooldown.
     */
    private void updateRewardCount() {
        int rewardCount = prefs.getInt("rewardCount", 1);

        if (rewardCount >= 3) {
            long currentTime= System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("savedTime", currentTime);
            editor.putInt("rewardCount", 1);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("rewardCount", rewardCount + 1);
            editor.apply();
        }
    }

    /**
     * Initialises the ad SDK with the reward unit id. Only after initialisation finishes does it
     * register the rewarded-video listener, preload a video when a gift is available, and load the
     * banner and native ads, so none of these run before the SDK is ready.
     */
    private void setupRewardedVideos() {
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(""+getString(R.string.moPub_Reward))
                .withLogLevel(MoPubLog.LogLevel.INFO)
                .withLegitimateInterestAllowed(false)
                .build();
        MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d("Mopub", "SDK initialized");
                MoPubRewardedVideoListener rewardedVideoListener = new MoPubRewardedVideoListener() {
                    @Override
                    public void onRewardedVideoLoadSuccess(String adUnitId) {
                        // watchVideoText stays null until the first gift dialog is opened, so a
                        // load that finishes earlier changes no views.
                        if(watchVideoText!=null&&isGiftAvailable()){
                            watchVideoText.setText("Watch Video");
                            watchVideoText.setTag("watch_video");
                            dialogAnimation.setAnimation(R.raw.gift_);
                            descriptionText.setText(Html.fromHtml("Your <b>gift is ready!</b><br>Watch a full video & win exciting gifts"));
                            dialogProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                        if(watchVideoText!=null&&isGiftAvailable()){
                            watchVideoText.setText("Load Video");
                            watchVideoText.setTag("load_ad");
                            dialogAnimation.setAnimation(R.raw.not_found_dog);
                            descriptionText.setText(Html.fromHtml("Something happened to <b>load video.</b><br>Please try to load again & watch a full video to win credits!"));
                            dialogProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onRewardedVideoStarted(String adUnitId) {

                    }

                    @Override
                    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {

                    }

                    @Override
                    public void onRewardedVideoClicked(String adUnitId) {

                    }

                    @Override
                    public void onRewardedVideoClosed(String adUnitId) {
                        // A new video is requested after every close, without checking the
                        // cooldown.
                        loadRewardedVideo();
                    }

                    @Override
                    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                        // Completion shows the reward dialog, which also credits the server, and
                        // advances the three-per-cooldown counter.
                        showGiftEarnedDialog();
                        updateRewardCount();
                    }
                };
                MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
                if(isGiftAvailable()){
                    loadRewardedVideo();
                }
                loadBannerAd();
                loadNativeAd();
            }
        });
    }

    /**
     * A savedTime of 0 means the limit has never been reached, so a gift is available. Otherwise
     * the gift waits until cooldownMillis has passed since savedTime. Example: saved one hour ago
     * gives a difference of 3,600,000 ms, so false with remainingCooldown set to 10,800,000 ms,
     * three hours.
     */
    private boolean isGiftAvailable(){
        long savedTime = prefs.getLong("savedTime", 0);
        if (savedTime == 0) {
            // First time, no saved time yet
            return true;
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            long timeDifference = currentTimeMillis - savedTime;
            if (timeDifference >= cooldownMillis) {
                // Cooldown completed
                return true;
            } else {
                // Remember remaining time until next reward availability
                remainingCooldown = cooldownMillis - timeDifference;
                return false;
            }
        }
    }

    /**
     * Shows the reward dialog and credits a random 1 to 4 credits at once, before any button is
     * pressed; nextInt(4) returns 0 to 3 and the +1 shifts it. The greeting depends on the range:
     * 1 or 2 gives the first line, 3 or 4 the second. Example: 1 shows "You got 1 credit", 3 shows
     * "You got 3 credits".
     */
    private void showGiftEarnedDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_gift_done);
        dialog.setCancelable(true);
        dialog.show();

        // These locals deliberately shadow the gift-dialog fields so this dialog does not redirect
        // the video callbacks.
        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        LottieAnimationView dialogAnimation = (LottieAnimationView) dialog.findViewById(R.id.lottieXX);
        TextView descriptionText = (TextView) dialog.findViewById(R.id.tvDes);
        TextView rateAppText = (TextView) dialog.findViewById(R.id.tvWatchVideo);
        TextView notNowText = (TextView) dialog.findViewById(R.id.tvNotNow);
        LinearLayout mainLay = (LinearLayout) dialog.findViewById(R.id.dialog_lay_all);

        mainLay.startAnimation(rightToLeftSlowAnim);

        Random random = new Random();
        int randomNumber = random.nextInt(4) + 1;

        String greetings="Good Job";
        if (randomNumber >= 1 && randomNumber <= 2) {
            greetings="Not Bad &#128521";
        } else if (randomNumber >= 3 && randomNumber <= 4) {
            greetings="Congratulations &#128522";
        }else if (randomNumber > 4) {
            greetings="OMG &#129321";
        }

        titleText.setText(Html.fromHtml(greetings));
        dialogAnimation.setAnimation(R.raw.gift_big);
        if(randomNumber==1){
            descriptionText.setText(Html.fromHtml(" <b>You got "+randomNumber+" credit.</b><br>Try later for more amount & please don't forget to <b>review us</b> on google play"));
        }else{
            descriptionText.setText(Html.fromHtml(" <b>You got "+randomNumber+" credits.</b><br>Try later for more amount & please don't forget to <b>review us</b> on google play"));
        }
        rateAppText.setText("Rate App");
        notNowText.setText("Not Now");

        // send info
        sendCreditUpdate("home", randomNumber, "earn_gift", "no");

        notNowText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        rateAppText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
                dialog.dismiss();
            }
        });

    }

    /**
     * Confirms a consumed purchase; the credit count shown is the ScanState.pendingPurchaseCredits
     * value recorded when the product was tapped. Only the Okay button is visible.
     */
    private void showPurchaseDoneDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_gift_done);
        dialog.setCancelable(true);
        dialog.show();

        TextView titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        LottieAnimationView dialogAnimation = (LottieAnimationView) dialog.findViewById(R.id.lottieXX);
        TextView descriptionText = (TextView) dialog.findViewById(R.id.tvDes);
        TextView okayText = (TextView) dialog.findViewById(R.id.tvWatchVideo);
        TextView notNowText = (TextView) dialog.findViewById(R.id.tvNotNow);
        LinearLayout mainLay = (LinearLayout) dialog.findViewById(R.id.dialog_lay_all);

        mainLay.startAnimation(rightToLeftSlowAnim);

        titleText.setText(Html.fromHtml("Purchase Done &#129321"));
        dialogAnimation.setAnimation(R.raw.pro);
        descriptionText.setText(Html.fromHtml(" <b>You have purchased "+ ScanState.pendingPurchaseCredits +" credits successfully.</b> Thanks a lot for using GalroDor!"));
        okayText.setText("Okay");
        notNowText.setVisibility(View.GONE);

        okayText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        notNowText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * A second press within 2000 ms of the previous one sends the user to the launcher through a
     * home-category intent; this activity is not finished. The timestamp is refreshed after both
     * branches. Example: presses at t and t+1500 leave; presses at t and t+2500 show the hint
     * twice.
     */
    private void handleBackExit() {
        if(lastBackPressTime + 2000 >System.currentTimeMillis()){
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }else{
            Toast.makeText(getBaseContext(), "Press again to exit", Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Tries the Play Store app through the market scheme first, then the store's web page, and
     * shows a toast only when neither intent can be handled.
     */
    public void rateApp() {
        final String packageName = getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!tryStartActivity(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (!tryStartActivity(intent)) {
                Toast.makeText(this, "Could not open Google Play Store, Please install google play store app!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the two pickers: code 11 is the image picker, whose URI is used directly, and code
     * 786 is the PDF picker, which returns a path extra that is turned into a file URI. Both paths
     * set ScanState.fileUri and fileType and then start ScanImage with scan_now true. A cancelled
     * result or null data shows a toast; an OK result with another code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if(requestCode==11){
                Uri selectedImage = data.getData();
                Log.e("PickImage URI: ", selectedImage.toString());
                ScanState.fileUri=selectedImage;
                ScanState.fileType="image";
                Intent intent = new Intent(Home.this, ScanImage.class);
                intent.putExtra("scan_now", true);
                startActivity(intent);
            }else if(requestCode==786){
                String filePath = data.getStringExtra("result_file_path");
                Log.d("filePath",filePath);
                // A missing path extra shows the error toast instead of starting a scan.
                if(filePath!=null){
                    File file = new File(filePath);
                    Uri pdfUri = Uri.fromFile(new File(file.getAbsolutePath()));
                    Log.d("pdfUri",pdfUri.toString());

                    ScanState.fileType="pdf";
                    ScanState.fileUri=pdfUri;

                    Intent intent = new Intent(Home.this, ScanImage.class);
                    intent.putExtra("scan_now", true);
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(), "Something Wrong! Please try again", Toast.LENGTH_SHORT).show();
                }

            }
        }else
            Toast.makeText(getApplicationContext(), "You didn't pick any file!", Toast.LENGTH_SHORT).show();

    }

    /**
     * On the profile buy page, back returns to the credit history first; anywhere else it goes to
     * the double-press exit check. The ad SDK is told about every press.
     */
    @Override
    public void onBackPressed() {
        if(creditBuyLayout.getVisibility()==View.VISIBLE){
            creditBuyLayout.setVisibility(View.GONE);
            creditHistoryLayout.setVisibility(View.VISIBLE);
            creditHistoryLayout.startAnimation(rightToLeftAnim);
        }else{
            handleBackExit();
        }
        MoPub.onBackPressed(this);
    }

    /**
     * Order matters: preferences are opened before loadReferSource reads them, all views are bound
     * before the setup methods use them, and setupBottomNavigation already calls showHomeTab,
     * which reads prefs and totalHomeText. checkSignedIn runs last because handleSignIn touches
     * homeProgress and notificationsLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MoPub.onCreate(this);
        setContentView(R.layout.activity_home);

        com.google.firebase.FirebaseApp.initializeApp(this);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso);

        dbHelper = new DatabaseHelper(this);
        String sharedPrefID=getString(R.string.app_name);
        prefs = getApplicationContext().getSharedPreferences(sharedPrefID, Context.MODE_PRIVATE);

        // Cleared on creation, so the credit refresh in onResume runs only after the flag is set
        // again.
        ScanState.refreshCredits =false;

        loadReferSource();

        imageButtonLayout=findViewById(R.id.layButtonImage);
        pdfButtonLayout=findViewById(R.id.layButtonPDF);
        thankYouText=findViewById(R.id.tvThankYou);
        earnGiftText=findViewById(R.id.tvEarnGift);
        referText=findViewById(R.id.tvRefer);
        ratingText=findViewById(R.id.tvThankYou22);
        bottomLayout=findViewById(R.id.bottomLay);
        homeLayout=findViewById(R.id.linLayHome);
        topRelativeLayout=findViewById(R.id.searchRLayTop);
        profileLayout=findViewById(R.id.linLayProfile);
        upFromBottomAnim = AnimationUtils.loadAnimation(this, R.anim.up_from_bottom);
        leftToRightAnim = AnimationUtils.loadAnimation(this, R.anim.left_to_right);
        rightToLeftAnim = AnimationUtils.loadAnimation(this, R.anim.right_to_left);
        rightToLeftSlowAnim = AnimationUtils.loadAnimation(this, R.anim.right_to_left_slow);
        middleToTopAnim = AnimationUtils.loadAnimation(this, R.anim.middle_to_top);
        creditHistoryLayout=findViewById(R.id.layCreditHistory);
        creditBuyLayout=findViewById(R.id.layCreditBuy);
        buyCreditsNowLayout=findViewById(R.id.layBuyCreditsNow);
        transactionsLayout=findViewById(R.id.layProfileTransactions);
        historyProgress=findViewById(R.id.progressHistory);
        backBuyImage=findViewById(R.id.imgBackBuy);
        productList=findViewById(R.id.listView_BuyCredit);
        buyProgress=findViewById(R.id.progressBuy);
        savedLayout=findViewById(R.id.linLaySaved);
        savedEmptyLayout=findViewById(R.id.laySavedNotFound);
        savedList=findViewById(R.id.listView_Saved);
        savedProgress=findViewById(R.id.progressSaved);
        textLogoImage=findViewById(R.id.imgTextLogo);
        signOutLayout=findViewById(R.id.laySignOut);
        notificationsLayout=findViewById(R.id.layHomeNotifications);
        userEmailText=findViewById(R.id.tvUserEmail);
        userNameText=findViewById(R.id.tvUserName);
        profileImage=findViewById(R.id.imgUserProfile);
        totalHomeText=findViewById(R.id.tvTotalHome);
        homeProgress=findViewById(R.id.progressHomeHome);
        profileBalanceText=findViewById(R.id.tvProfileTotalBalance);
        referLinkLayout=findViewById(R.id.layReferLink);
        rateAppLayout=findViewById(R.id.layRateApp);
        profileReferLayout=findViewById(R.id.layProfileRefer);
        totalCreditsLayout=findViewById(R.id.layTotalCredits);
        giftAnimation=findViewById(R.id.imgGift);
        watchVideoLayout=findViewById(R.id.layWatchVideo);

        thankYouText.setText(Html.fromHtml("Thank You &#128578"));
        referText.setText(Html.fromHtml("Refer a friend & earn <b>15 Scan Credits</b> on every download from your link!"));
        ratingText.setText(Html.fromHtml("If you like our works, please rate <b>5 stars.</b> It helps us doing even better."));
        earnGiftText.setText(Html.fromHtml("Watch a video to get <b>free credits!</b>"));
        notificationsLayout.setVisibility(View.GONE);
        // Builds the tabs and shows the home panel, which needs the views and preferences bound
        // above.
        setupBottomNavigation();
        setupHorizontalMenu();
        setupBillingClient();
        // Banner and native ads are loaded from inside this initialisation callback, not directly
        // here.
        setupRewardedVideos();

        giftAnimation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showGiftDialog();
                // Opening the dialog from the gift icon also requests a video when none is loaded
                // and a gift can be claimed.
                if(!MoPubRewardedVideos.hasRewardedVideo(""+getString(R.string.moPub_Reward))
                        &&isGiftAvailable()){
                    loadRewardedVideo();
                }
            }
        });
        watchVideoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showGiftDialog();
                if(!MoPubRewardedVideos.hasRewardedVideo(""+getString(R.string.moPub_Reward))
                        &&isGiftAvailable()){
                    loadRewardedVideo();
                }
            }
        });
        // The balance tile opens the profile tab, animating the bottom bar to item 3 and showing
        // the panel.
        totalCreditsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                bottomNav.show(3, true);
                showProfileTab();
            }
        });
        rateAppLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
            }
        });
        referLinkLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareReferLink();
            }
        });
        profileReferLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareReferLink();
            }
        });
        signOutLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });
        imageButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission()) {
                    // Request code 11 is the one onActivityResult treats as an image pick;
                    // compress(1024) is passed to the picker library.
                    com.github.dhaval2404.imagepicker.ImagePicker.with(Home.this).compress(1024).start(11);
                }
            }
        });
        pdfButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission()) {
                    // Lists hidden files, shows only names ending in ".pdf" (case-sensitive) and
                    // returns under request code 786, the code onActivityResult handles for PDFs.
                    new com.nbsp.materialfilepicker.MaterialFilePicker().withActivity(Home.this).withCloseMenu(true).withHiddenFiles(true).withFilter(Pattern.compile(".*\\.pdf$")).withFilterDirectories(false)
                            .withTitle("Select PDF File")
                            .withRequestCode(786).start();
                }
            }
        });
        checkSignedIn();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bannerView is assigned only after SDK initialisation, so it can still be null when the
        // activity is destroyed early.
        if (bannerView != null) bannerView.destroy();
        MoPub.onDestroy(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        MoPub.onRestart(this);
    }

    /**
     * Applies navigation requests stored in ScanState before the base resume: openSavedTab opens
     * the saved-files tab, openBuyCredits opens the profile buy page and loads products, and
     * refreshCredits redraws the home total. If both tab flags are set, the profile tab shown last
     * is the one left visible.
     */
    @Override
    protected void onResume() {

        if(ScanState.openSavedTab){
            bottomNav.show(1, true);
            showSavedTab();
        }
        if(ScanState.openBuyCredits){
            bottomNav.show(3, true);
            showProfileTab();
            creditHistoryLayout.setVisibility(View.GONE);
            creditBuyLayout.setVisibility(View.VISIBLE);
            queryProducts();
        }
        if(ScanState.refreshCredits&&totalHomeText!=null) {
            // Same fallback as showHomeTab: a total of zero or less is replaced with this user's
            // cached value.
            if (totalCredits <= 0) totalCredits = prefs.getInt("USER_TOTAL_CREDITS"+ ScanState.userId, 0);
            totalHomeText.setText(""+totalCredits);
        }

        super.onResume();
        MoPub.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MoPub.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    /**
     * List adapter for saved files built from name and date maps. A new row is inflated on every
     * getView call without reusing convertView; getItem returns null and getItemId 0, so callers
     * must not rely on either.
     */
    private class SavedFilesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        ArrayList<HashMap<String, String>> items;

        public SavedFilesAdapter(ArrayList<HashMap<String, String>> dataList) {
            this.items = dataList;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final View view = inflater.inflate(R.layout.saved_item, parent, false);
            final TextView fileName = (TextView) view.findViewById(R.id.tvFileName);
            final TextView fileDate = (TextView) view.findViewById(R.id.tvFileDate);
            final LinearLayout deleteLayout = (LinearLayout) view.findViewById(R.id.layDelete);
            final LinearLayout openLayout = (LinearLayout) view.findViewById(R.id.layOpen);

            HashMap<String, String> map = items.get(position);
            final String fileDoc = map.get("file_name");
            final String result_date = map.get("date");
            fileName.setText(fileDoc);
            fileDate.setText(result_date);
            // Opening passes only the stored name and scan_now false to ScanImage, unlike the
            // picker path, which sets ScanState.fileUri and scan_now true.
            openLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Home.this, ScanImage.class);
                    intent.putExtra("file_name", fileDoc);
                    intent.putExtra("scan_now", false);
                    startActivity(intent);
                }
            });
            deleteLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After deleting by name, the list is reloaded after 400 ms, which builds a
                    // new adapter and shows the empty state if nothing is left.
                    savedProgress.setVisibility(View.VISIBLE);
                    dbHelper.deleteSavedFile(fileDoc);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadSavedFiles();
                        }
                    }, 400);

                }
            });
            return view;
        }


    }

    /**
     * List adapter for the billing products. Each row shows price, credit count and description,
     * and the price view starts the purchase flow for that product.
     */
    private class ProductAdapter extends BaseAdapter {
        List<SkuDetails> skuDetails;
        private LayoutInflater inflater;

        public ProductAdapter(List<SkuDetails> skuDetailsList) {
            skuDetails = skuDetailsList;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return skuDetails.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final View view = inflater.inflate(R.layout.buy_item, parent, false);
            TextView price = (TextView) view.findViewById(R.id.tvPrice);
            TextView credits = (TextView) view.findViewById(R.id.tvCredits);
            TextView discount = (TextView) view.findViewById(R.id.tvDiscount);

            String discountOffer = skuDetails.get(position).getDescription();
            String formattedPrice = skuDetails.get(position).getPrice();
            String creditsAll = skuDetails.get(position).getTitle();

            // The credit count is parsed from the product title: everything before "Scan Credits"
            // with all whitespace removed must be an integer, for example "25 Scan Credits (App)"
            // gives "25". A title without that phrase is parsed whole, and any non-numeric result
            // throws NumberFormatException while the row is drawn.
            if (creditsAll.contains("Scan Credits")) {
                int stopIndex = creditsAll.indexOf("Scan Credits");
                creditsAll = creditsAll.substring(0, stopIndex).replaceAll("\\s+", "");
            }
            int credits_amount = Integer.parseInt(creditsAll);

            price.setText(formattedPrice);
            credits.setText(Html.fromHtml("<b>"+creditsAll+"</b>"+" Credits"));
            discount.setText(discountOffer);

            price.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    com.android.billingclient.api.BillingFlowParams params = com.android.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(position)).build();
                    billingClient.launchBillingFlow(Home.this, params);
                    // One shared pending value is used, so it holds the count of the last product
                    // tapped; consumePurchase credits this number, not a value read from the
                    // purchase.
                    ScanState.pendingPurchaseCredits =credits_amount;
                }
            });

            return view;
        }


    }

    // Consumes the purchase, then credits the account on the server
    void consumePurchase(Purchase purchase) {
        // The purchase is consumed before anything is credited, so a failed consume shows a toast
        // and neither the server update nor the dialog happens.
        com.android.billingclient.api.ConsumeParams params = com.android.billingclient.api.ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // purchaseToken in this callback is the token of the consumed purchase and is sent
                // as proof with the earn_buy update.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    sendCreditUpdate("profile", ScanState.pendingPurchaseCredits, "earn_buy",purchaseToken);
                    showPurchaseDoneDialog();
                } else {
                    Toast.makeText(getApplicationContext(), "Something went wrong. Please try again..", Toast.LENGTH_LONG).show();
                }
            }
        };
        billingClient.consumeAsync(params, listener);
    }

    /**
     * Receives purchase results from the billing client built in setupBillingClient. Only an OK
     * result with a non-null list is handled, and only its first purchase is consumed;
     * cancellations and errors are silently ignored.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                consumePurchase(purchases.get(0));
            }
        }
    };
}
