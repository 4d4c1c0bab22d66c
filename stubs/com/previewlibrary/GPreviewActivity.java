// Replacement for the image-preview library (com.previewlibrary, not served): pages through the
// images in the given fragment class, from the current index, under a dot or number indicator.
package com.previewlibrary;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class GPreviewActivity extends FragmentActivity {
    static final String URLS = "urls";
    static final String INDEX = "index";
    static final String TYPE = "type";
    static final String FRAGMENT = "fragment";

    private ArrayList<String> urls;
    private GPreviewBuilder.IndicatorType type;
    private TextView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urls = getIntent().getStringArrayListExtra(URLS);
        type = (GPreviewBuilder.IndicatorType) getIntent().getSerializableExtra(TYPE);
        final Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra(FRAGMENT);

        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public Fragment getItem(int position) {
                Bundle arguments = new Bundle();
                arguments.putString("url", urls.get(position));
                arguments.putBoolean("isSingleFling", false);
                return Fragment.instantiate(GPreviewActivity.this, fragmentClass.getName(), arguments);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        indicator = new TextView(this);
        indicator.setTextColor(Color.WHITE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(pager);
        root.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        int index = getIntent().getIntExtra(INDEX, 0);
        pager.setCurrentItem(index, false);
        showIndicator(index);
    }

    private void showIndicator(int position) {
        if (type == GPreviewBuilder.IndicatorType.Number) {
            indicator.setText((position + 1) + "/" + urls.size());
            return;
        }
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < urls.size(); i++) {
            dots.append(i == position ? '●' : '○');
        }
        indicator.setText(dots);
    }

    /**
     * Unlike the library's activity, which first plays a zoom-out transition back to the
     * thumbnail, this stub finishes at once.
     */
    public void transformOut() {
        finish();
    }

    @Override
    protected void onDestroy() {
        ZoomMediaLoader.getInstance().getLoader().clearMemory(this);
        super.onDestroy();
    }
}
