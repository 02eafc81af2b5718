package com.oblara.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oblara.entity.AdInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The home page banner: one page per AdInfo image, turning to the next page every few seconds
 * while it plays. A tap sends the click flag with the page position (as msg.obj) to the handler
 * given to init.
 */
public class AdBannerView extends ViewPager {
    private static final int PLAY_INTERVAL = 4000;
    private Handler mHandler;
    private int mClickFlag;
    private ArrayList<AdInfo> mAdInfos = new ArrayList<AdInfo>();

    private final Runnable mNextPage = new Runnable() {
        @Override
        public void run() {
            setCurrentItem((getCurrentItem() + 1) % mAdInfos.size());
            postDelayed(this, PLAY_INTERVAL);
        }
    };

    public AdBannerView(Context context) {
        super(context);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickFlag(int clickFlag) {
        mClickFlag = clickFlag;
    }

    /**
     * Drops the cached picture of this address, so a changed picture is loaded again.
     */
    public void clearCache(String url) {
        Picasso.with(getContext()).invalidate(url);
    }

    public void init(Handler handler, ArrayList<AdInfo> adInfos) {
        mHandler = handler;
        // A copy: the callers clear and refill their list before the next init.
        mAdInfos = new ArrayList<AdInfo>(adInfos);
        setAdapter(new AdAdapter());
        if (mAdInfos.size() > 1) {
            postDelayed(mNextPage, PLAY_INTERVAL);
        }
    }

    public void stopPlay() {
        removeCallbacks(mNextPage);
    }

    private class AdAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mAdInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(getContext()).load(mAdInfos.get(position).getAdvImg()).into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.obtainMessage(mClickFlag, position).sendToTarget();
                }
            });
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
