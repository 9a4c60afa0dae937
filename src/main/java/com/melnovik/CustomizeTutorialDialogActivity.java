/*
 * Shows a four-page tutorial in a pager, with a circle indicator following the current page. The
 * next button advances and closes the activity on the last page; skip closes it from any page.
 * onPageSelected swaps the button label and fades skip out on the last page, and restores both one
 * page earlier.
 */
package com.melnovik;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovik.util.AndroidUtils;
import com.melnovik.views.WizardViewPager;

import me.relex.circleindicator.CircleIndicator;

public class CustomizeTutorialDialogActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private WizardViewPager pager;
    private CircleIndicator indicator;
    private TutorialPagerAdapter adapter;
    private Button nextButton;
    private TextView skipButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customize_tutorial);

        pager = (WizardViewPager) findViewById(R.id.vp_pager);
        indicator = (CircleIndicator) findViewById(R.id.indicator);
        nextButton = (Button) findViewById(R.id.bt_next);
        skipButton = (TextView) findViewById(R.id.tv_skip);

        adapter = new TutorialPagerAdapter();

        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        pager.addOnPageChangeListener(this);

        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_skip:
                finish();
                break;
            case R.id.bt_next:
                advancePage();
                break;
        }
    }

    /**
     * The last index is getCount() - 1 = 3. Next on page 3 closes the activity instead of
     * scrolling.
     */
    private void advancePage() {
        if (pager.getCurrentItem() == adapter.getCount() - 1) {
            finish();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only the last two pages change the controls. Page 3 shows the finish label and fades skip
     * out. Page 2 restores the next label and full skip alpha, which undoes page 3 when the user
     * moves back. Pages 0 and 1 keep whatever state the controls already have.
     */
    @Override public void onPageSelected(int position) {
        if (position == adapter.getCount() - 1) {
            nextButton.setText(R.string.customize_tutorial_finish);
            skipButton.animate().alpha(0f).setDuration(200).start();
        } else if (position == adapter.getCount() - 2) {
            nextButton.setText(R.string.customize_tutorial_next);
            skipButton.setAlpha(1f);
        }
    }

    @Override public void onPageScrollStateChanged(int state) {

    }

    private class TutorialPagerAdapter extends PagerAdapter {

        /**
         * Each page looks up its resources by index. Page 2 uses "customize_tutorial_icon_2",
         * "customize_tutorial_title_2" and "customize_tutorial_text_2", so every index from 0 to 3
         * needs all three.
         */
        @Override public Object instantiateItem(ViewGroup container, int position) {
            View pageView = getLayoutInflater().inflate(R.layout.v_customize_tutorial_page, container, false);

            ImageView imageView = (ImageView) pageView.findViewById(R.id.iv_tutorial_page_image);
            imageView.setImageResource(AndroidUtils.getDrawableResId(getApplicationContext(), "customize_tutorial_icon_" + position));

            TextView text = (TextView) pageView.findViewById(R.id.tv_tutorial_page_title);
            text.setText(AndroidUtils.getStringResId(getApplicationContext(), "customize_tutorial_title_" + position));

            text = (TextView) pageView.findViewById(R.id.tv_tutorial_page_text);
            text.setText(AndroidUtils.getStringResId(getApplicationContext(), "customize_tutorial_text_" + position));

            container.addView(pageView);

            return pageView;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override public int getCount() {
            // Must match the number of indexed resource sets that instantiateItem looks up.
            return 4;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
