/*
 * Drives the app's start path in Robolectric, with the package's launch intent building Home while
 * signed out. It checks that Home forwards to Login and finishes, then hands Login a successful
 * sign-in result by hand and checks that Login opens Home and finishes. A Home built from that
 * intent is awaited until its balance text fills in and its progress view is gone. The test then
 * prints every visible text and saves the drawn screen as a PNG. startServer, app, idle, waitFor
 * and signInResult come from AppTestSupport.
 */
package galrodor.imagetotext.pdftotext;

import static galrodor.imagetotext.pdftotext.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

// Job 1, and the README's start command: the launcher activity, signed out, opens Login; signing in opens Home
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void launcherOpensLoginAndSigningInOpensHome() throws Exception {
        startServer();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity launcher = Robolectric.buildActivity(Home.class, launch).setup().get();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be read only once.
        Intent toLogin = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        login.findViewById(R.id.laySignIn).performClick();
        // No sign-in screen is really shown: the request Login started for a result is taken from
        // the shadow and answered with RESULT_OK.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, signInResult("1001"));
        idle();
        Intent toHome = shadowOf(login).getNextStartedActivity();
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        assertTrue(login.isFinishing());

        final Home home = Robolectric.buildActivity(Home.class, toHome).setup().get();
        // The balance counts as shown only when the text is non-empty and the progress view is
        // GONE; a spinner left INVISIBLE keeps the wait going.
        waitFor("the balance", () -> home.totalHomeText.getText().length() > 0 && home.homeProgress.getVisibility() == View.GONE);
        System.out.println("Home shows:" + texts(home.getWindow().getDecorView()));
        View screenView = home.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already have been
        // laid out with a real size.
        Bitmap screen = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(screen));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Collects the text of each visible TextView depth-first as " [text]"; a hidden parent drops
     * its whole subtree, and a TextView is printed but never descended into.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
        StringBuilder shown = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return shown.toString();
    }
}
