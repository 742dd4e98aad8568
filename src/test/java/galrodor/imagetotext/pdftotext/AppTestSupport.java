/*
 * Base class and static helpers for the Robolectric tests. Before each test it resets every public
 * static field of ScanState and Home's credit total, because those statics outlive a test within
 * one JVM. homeController starts the local credit server on the port from the app's server_url
 * string, signs in a new user, builds Home and waits until its progress view is gone. waitFor
 * drives the main looper while the test thread polls, so posted work and network callbacks get to
 * run.
 */
package galrodor.imagetotext.pdftotext;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import appserver.CreditServer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;

// Shared steps of the tests: the credit server on the app's setting, a signed-in user, waiting on the app
public class AppTestSupport {

    @Before
    public void startAsANewProcess() throws Exception {
        freshProcess();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // static state as a newly started process has it
    static void freshProcess() throws IllegalAccessException {
        for (Field field : ScanState.class.getFields()) {
            // ScanState declares only String, Uri, int and boolean fields, so 0, false and null
            // give each of them its default value.
            field.set(null, field.getType() == int.class ? 0 : field.getType() == boolean.class ? false : null);
        }
        Home.totalCredits = 0;
    }

    static void startServer() throws IOException {
        try {
            // The port comes from the app's own server_url string, so every request the app builds
            // from that string reaches this server.
            CreditServer.start(Uri.parse(app().getString(R.string.server_url)).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this JVM
        }
    }

    static String signIn() {
        // nanoTime makes the id, and through it the email and name, differ on each call, so each
        // test signs in a different user.
        String id = String.valueOf(System.nanoTime());
        GoogleSignIn.getClient(app(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Feeds the extras built by signInResult through the same call Login makes on the sign-in
        // screen's result.
        GoogleSignIn.getSignedInAccountFromIntent(signInResult(id));
        return id;
    }

    static Intent signInResult(String id) {
        return new Intent().putExtra("id", id).putExtra("email", "user" + id + "@example.com").putExtra("name", "User " + id);
    }

    static void idle() {
        // Runs the main looper's pending tasks and moves its clock 100 ms ahead, so posts delayed
        // by up to that much run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Home startHome() throws Exception {
        return homeController().get();
    }

    static ActivityController<Home> homeController() throws Exception {
        startServer();
        signIn();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        waitFor("the balance", () -> home.get().homeProgress.getVisibility() == View.GONE);
        return home;
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // At most 800 rounds, each 100 ms of looper time plus 50 ms of real sleep (about 40 s of
        // waiting) before the test fails; the sleep gives background threads time to answer.
        for (int i = 0; i < 800; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
