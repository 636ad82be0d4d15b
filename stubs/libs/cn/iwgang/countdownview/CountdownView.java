// Stand-in for cn.iwgang:countdownview (no registry serves it): a text countdown that ticks each second.
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows its countdown as plain TextView text, unlike the library's view, which paints the digits
 * itself.
 */
public class CountdownView extends TextView {

    private CountDownTimer mTimer;
    private DynamicConfig mConfig = new DynamicConfig.Builder().build();
    private long mRemainTime;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(long millisecond) {
        if (mTimer != null) mTimer.cancel();
        show(millisecond);
        mTimer = new CountDownTimer(millisecond, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                show(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                show(0);
            }
        };
        mTimer.start();
    }

    public void dynamicShow(DynamicConfig config) {
        mConfig = config;
        show(mRemainTime);
    }

    private void show(long millisecond) {
        mRemainTime = Math.max(0, millisecond);
        long seconds = mRemainTime / 1000;
        StringBuilder text = new StringBuilder();
        if (mConfig.showDay) text.append(seconds / 86400).append(mConfig.suffixDay);
        long hours = mConfig.showDay ? seconds / 3600 % 24 : seconds / 3600;
        if (mConfig.showHour) text.append(String.format("%02d", hours)).append(mConfig.suffixHour);
        if (mConfig.showMinute) text.append(String.format("%02d", seconds / 60 % 60)).append(mConfig.suffixMinute);
        if (mConfig.showSecond) text.append(String.format("%02d", seconds % 60));
        if (mConfig.showMillisecond) text.append(".").append(String.format("%03d", mRemainTime % 1000));
        setText(text);
    }
}
