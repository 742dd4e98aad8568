// Stand-in for EasyCountDownTextview (no registry serves it): a text that counts down the set time in H:M:S.
package ir.samanjafari.easycountdowntimer;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class EasyCountDownTextview extends TextView {
    private long millis;
    private CountDownTimer timer;

    public EasyCountDownTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int days, int hours, int minutes, int seconds) {
        millis = ((((days * 24L) + hours) * 60 + minutes) * 60 + seconds) * 1000;
        show(millis);
    }

    public void startTimer() {
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long left) {
                show(left);
            }

            @Override
            public void onFinish() {
                show(0);
            }
        }.start();
    }

    private void show(long left) {
        long seconds = left / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }
}
