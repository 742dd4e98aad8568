/*
 * Runs Google Sign-In: onCreate builds a client that also requests the account's email, and a tap
 * on the sign-in layout launches the sign-in screen for a result. When that result comes back
 * under the matching request code and yields an account, Home is opened and this activity
 * finishes, so back does not return to it. A failed or cancelled sign-in has no listener and
 * leaves the screen as it is.
 */
package galrodor.imagetotext.pdftotext;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnSuccessListener;

// Signs the user in with Google, then opens Home
public class Login extends AppCompatActivity {
    /**
     * Ties the result in onActivityResult to the sign-in launch; results with any other code are
     * passed to super and otherwise ignored.
     */
    private static final int SIGN_IN_REQUEST = 9001;
    private GoogleSignInClient signInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        signInClient = GoogleSignIn.getClient(this, gso);
        findViewById(R.id.laySignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(signInClient.getSignInIntent(), SIGN_IN_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGN_IN_REQUEST) {
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(this, new OnSuccessListener<GoogleSignInAccount>() {
                @Override
                public void onSuccess(GoogleSignInAccount account) {
                    startActivity(new Intent(Login.this, Home.class));
                    finish();
                }
            });
        }
    }
}
