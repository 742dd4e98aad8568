// Stand-in for Google Sign-In (play-services-auth): no Google account service is reached. The sign-in
// intent's result carries the account (extras id, email, name, photo); reading it remembers the account
// in the app's storage as the last signed-in one, and signOut forgets it. Tasks are the real Tasks library's.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    private static Context appContext;

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = store(context);
        if (!prefs.contains("id")) return null;
        String photo = prefs.getString("photo", null);
        return new GoogleSignInAccount(prefs.getString("id", null), prefs.getString("email", null),
                prefs.getString("name", null), photo == null ? null : Uri.parse(photo));
    }

    /**
     * Needs getClient called first, since only it sets appContext; the library has no such order.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return Tasks.forException(new Exception("Sign-in was cancelled"));
        }
        store(appContext).edit().putString("id", data.getStringExtra("id")).putString("email", data.getStringExtra("email"))
                .putString("name", data.getStringExtra("name")).putString("photo", data.getStringExtra("photo")).apply();
        return Tasks.forResult(getLastSignedInAccount(appContext));
    }
}
