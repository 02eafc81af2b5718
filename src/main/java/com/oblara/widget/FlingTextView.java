/*
 * Rotating notice: builds a FrameLayout that stacks one single-line TextView per string, with only
 * the first visible. A runnable posted on a Handler runs every time milliseconds. Each run slides
 * the next view up from the bottom and slides the previous one up and out, wrapping from the last
 * back to the first. The constructors start the rotation at once; getView returns the layout for
 * the caller to attach. stopNotice, startNotice and restartNotice switch the shared flag and post
 * or remove the runnable. The Handler binds to the constructing thread's looper, so the object
 * must be built on a thread with one, normally the UI thread.
 */
package com.oblara.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class FlingTextView {
    private String TAG = "FlingTextView";

    private Context context;
    private FrameLayout layout;
    private List<String> datas;
    private AuToRunTask runTask;

    private long time;
    /**
     * A value of -1 means no size given; the TextView default is then kept.
     */
    private int size = -1;
    /**
     * A value of -1 means no color given, and setTextColor is then skipped.
     */
    private int color = -1;
    /**
     * Duration in milliseconds of each slide-in and slide-out animation.
     */
    private long changeTime = 300;
    /**
     * True until the first run, so that run animates no view out when the index is 0.
     */
    private boolean isFirstIn = true;

    /**
     * True while the runnable is scheduled; start and restart post only when it is false, so no
     * second loop is queued.
     */
    private boolean flag = false;
    /**
     * Index of the view the next run shows. It starts at 1 because view 0 is already visible after
     * init.
     */
    private int currentItem = 1;

    /**
     * Moves from one parent height below its position up to its place, sliding the new item in
     * from the bottom.
     */
    TranslateAnimation taIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f);
    /**
     * Moves from its place up by one parent height, sliding the old item out above the top.
     */
    TranslateAnimation taOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, -1f);

    public FlingTextView(Context context, List<String> datas, long time) {
        this.context = context;
        this.datas = datas;
        this.time = time;
        init();
    }

    public FlingTextView(Context context, List<String> datas, long time, float size) {
        this.context = context;
        this.datas = datas;
        this.time = time;
        this.size = (int) size;
        init();
    }

    public FlingTextView(Context context, List<String> datas, long time, float size, int color) {
        this.context = context;
        this.datas = datas;
        this.time = time;
        this.size = (int) size;
        this.color = color;
        init();
    }

    private void init() {
        layout = new FrameLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        for (int i = 0; i < datas.size(); i++) {
            TextView textView = new TextView(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            textView.setText(datas.get(i));
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setLayoutParams(params);
            if (size != -1) {
                // setTextSize with one argument takes scaled pixels, so a pixel size is converted
                // to dp first.
                textView.setTextSize(px2dip(size));
            }
            if (color != -1) {
                textView.setTextColor(Integer.parseInt(color + "", 10));
            }
            // Only the first item starts visible, and it stays until the first run.
            if (i == 0) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
            layout.addView(textView);
        }
        // With fewer than two strings the first run shows index 0 instead of an item that does not
        // exist.
        if (currentItem >= layout.getChildCount()) {
            currentItem = 0;
        }
        // The rotation starts as soon as the object is built; the first switch comes after time
        // milliseconds.
        runTask = new AuToRunTask();
        runTask.start();
    }

    public View getView() {
        return layout;
    }

    /**
     * px转dip
     *
     * @param pxValue
     * @return
     */
    private int px2dip(int pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For density 3 and 42 pixels, 42 / 3 + 0.5 = 14.5, which truncates to 14.
        return (int) (pxValue / scale + 0.5f);
    }

    public long getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Each call does nothing while the flag is already set.
     */
    public void startNotice() {
        if (runTask != null) {
            runTask.start();
        }
    }

    /**
     * Unlike startNotice, this posts after 1 ms, so the next item shows almost at once.
     */
    public void restartNotice() {
        if (runTask != null) {
            runTask.restart();
        }
    }

    /**
     * Hides every item as well as cancelling the loop.
     */
    public void stopNotice() {
        if (runTask != null) {
            runTask.stop();
        }
    }

    // 用于轮询的 Handler
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    public class AuToRunTask implements Runnable {
        @Override
        public void run() {
            Log.v(TAG, "run");
            // After stop clears the flag, a run already in the queue does nothing and does not
            // post again.
            if (flag) {
                final int index = currentItem;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    layout.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                for (int i = 0; i < layout.getChildCount(); i++) {
                    if (!flag) {
                        i--;
                        continue;
                    }
                    // The target view is made visible and slides in.
                    if (i == index) {
                        final View v = layout.getChildAt(i);
                        v.setVisibility(View.VISIBLE);
                        Log.v(TAG, "i == index");
                        taIn.setDuration(changeTime);
                        v.startAnimation(taIn);
                    } else {
                        taOut.setDuration(changeTime);
                        // For any index above 0, the view just before it slides out and is hidden
                        // when the animation ends.
                        if (index != 0) {
                            final View v = layout.getChildAt(index - 1);
                            v.startAnimation(taOut);
                            taOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    v.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else if (isFirstIn) {
                        } else if (i == layout.getChildCount() - 1) {
                            // When wrapping to index 0 after the first run, the last view is the
                            // outgoing one.
                            final View v = layout.getChildAt(layout.getChildCount() - 1);
                            v.startAnimation(taOut);
                            taOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    v.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else {
                            // Views not taking part in the switch stay hidden.
                            layout.getChildAt(i).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Index steps forward and wraps, e.g. with three items it goes 1, 2, 0, 1.
                currentItem++;
                if (currentItem >= layout.getChildCount()) {
                    currentItem = 0;
                }
                isFirstIn = false;

                // 按照这个逻辑，我们每隔time毫秒处理这个task，这样就达到了轮询的效果
                handler.postDelayed(this, time);
            }
        }

        /**
         * The first run is delayed by a full interval.
         */
        public void start() {
            if (!flag) {
                flag = true;
                handler.postDelayed(this, time); // 延时time毫秒执行（轮询）
            }
        }

        public void restart() {
            Log.v(TAG, "restart");
            if (!flag) {
                flag = true;
                Log.v(TAG, "restart handler.postDelayed(this, 1);");
                // restart hands the next run to the queue almost at once instead of waiting a full
                // interval.
                handler.postDelayed(this, 1);
            }
        }

        public void stop() {
            Log.v(TAG, "stop");
            if (flag) {
                flag = false;
                // Every item is hidden, so the layout stays empty until the loop starts again.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    layout.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                // 把当前任务从消息队列当中移除
                handler.removeCallbacks(this);
            }
        }
    }
}
