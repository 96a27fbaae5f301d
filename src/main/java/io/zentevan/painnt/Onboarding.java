/*
 * Runs a four-page onboarding carousel: a ViewPager of SectionFragment pages whose background
 * fades between four colors while scrolling, with dot indicators and skip, next and finish
 * buttons. slideRunnable and restartRunnable share one Handler. onResume queues the first advance
 * after 10 s, and each advance moves one page on, wrapping from the last to the first, then queues
 * the next 15 s later. Touching the pager cancels the queued advance, and next cancels it,
 * advances at once and requeues.
 */
package io.zentevan.painnt;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.utils.AppUtils;

/**
 * Every per-page table here assumes exactly four pages: colorList, indicators, the position==3
 * checks and the adapter's count. Changing the page count means changing all of them together.
 */
public class Onboarding extends AppCompatActivity {

    /**
     * The {@link PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which
     * will keep every loaded fragment in memory.
     * If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    protected ViewPager pager;
    protected ArgbEvaluator colorEvaluator;
    private int currentPage;

    private View nextButton;
    private View skipButton;
    private View finishButton;

    private View[] indicators;

    /**
     * Base auto-advance delay in milliseconds: 10 000 for the first advance after resume, and
     * times 3/2 (15 000) for each later one.
     */
    private static final long PAGING_MILIS = 10*1000;
    private Handler handler = new Handler();

    /**
     * Advances one page with animation, wrapping by modulo the count (page 3 gives (3+1)%4 = 0),
     * then requeues itself through restartRunnable; does nothing if the pager is null or has no
     * pages.
     */
    private Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            if(pager != null && pager.getAdapter().getCount()>0){
                pager.setCurrentItem((pager.getCurrentItem()+1) % pager.getAdapter().getCount(), true);
                restartRunnable.run();
            }
        }
    };

    /**
     * Only ever run directly, never posted, so removing slideRunnable from the handler is enough
     * to stop the whole cycle.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleSlide(false,false);
        }
    };

    public void onResume() {
        super.onResume();
        scheduleSlide(true,false);
    }

    //cancel scheduler
    @Override
    protected void onPause() {
        super.onPause();
        // Removes the queued advance so the pager does not change page while the activity is
        // paused.
        cancelSlide();
    }

    /**
     * realTime runs the slide now, and the slide itself requeues with 15 s; otherwise true picks
     * 10 s and false picks 15 s. Posting never removes an earlier post, so a caller that may
     * already have one queued must call cancelSlide first.
     */
    private void scheduleSlide(boolean first_short_time, boolean realTime){
        if(realTime)
            slideRunnable.run();
        else if(handler != null && first_short_time)
            handler.postDelayed(slideRunnable,PAGING_MILIS);
        else if(handler != null)
            handler.postDelayed(slideRunnable,PAGING_MILIS*3/2);
    }

    private void cancelSlide(){
        if(handler != null)
            handler.removeCallbacks(slideRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the content lay out behind the status bar while keeping the layout stable when
        // system bars change.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_onboarding);

        final int color1 = ContextCompat.getColor(this,R.color.gem_blue);
        final int color2 = ContextCompat.getColor(this,R.color.gem_green);
        final int color3 = ContextCompat.getColor(this,R.color.gem_red);
        final int color4 = ContextCompat.getColor(this,R.color.gem_maroon);
        // Index i is page i's color; onPageScrolled also reads index position+1, so there must be
        // one entry per page.
        final int colorList [] = new int[]{color1,color2,color3,color4};

        final View indicator_0 = findViewById(R.id.intro_indicator_0);
        final View indicator_1 = findViewById(R.id.intro_indicator_1);
        final View indicator_2 = findViewById(R.id.intro_indicator_2);
        final View indicator_3 = findViewById(R.id.intro_indicator_3);
        // The fourth dot is forced visible whatever its layout visibility, matching the adapter's
        // four pages.
        indicator_3.setVisibility(View.VISIBLE);
        indicators = new View[]{indicator_0,indicator_1,indicator_2,indicator_3};

        // The page listener is only added further down, so nothing else marks page 0's dot when
        // the screen opens.
        updateIndicators(0); // Reset selected indicators

        final View.OnClickListener go_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip and finish share this listener; it starts Main and leaves this activity on
                // the back stack.
                startActivity(new Intent(Onboarding.this, Main.class));
            }
        };

        nextButton = findViewById(R.id.intro_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel first so that the immediate advance and its 15 s requeue replace the
                // pending post instead of adding a second one.
                cancelSlide();
                scheduleSlide(false,true);
            }
        });

        skipButton = findViewById(R.id.intro_btn_skip);
        skipButton.setOnClickListener(go_listener);

        finishButton= findViewById(R.id.intro_btn_finish);
        finishButton.setOnClickListener(go_listener);

        colorEvaluator = new ArgbEvaluator();

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        pager = (ViewPager) findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);
        pager.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                AppUtils.logDebug("Onboarding", "onTouch: " + motionEvent.getAction());
                AppUtils.logDebug("Onboarding","stopPager");
                cancelSlide();
                // Returning false lets the ViewPager still handle the swipe; auto-advance stays
                // off until next is pressed or the activity resumes.
                return false;
            }
        });

        //paging listeners
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Blends this page's color toward the next by the swipe fraction, e.g. position 1
                // at offset 0.5 gives halfway between color2 and color3; the last page blends with
                // itself because colorList has no index 4.
                int colorUpdate = (Integer) colorEvaluator.evaluate(positionOffset, colorList[position], position==3 ? colorList[position] : colorList[position + 1]);
                pager.setBackgroundColor(colorUpdate);
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateIndicators(currentPage);

                // Sets the selected page's full color directly, e.g. page 2 gets color3.
                switch (position) {
                    case 0: pager.setBackgroundColor(color1); break;
                    case 1: pager.setBackgroundColor(color2); break;
                    case 2: pager.setBackgroundColor(color3); break;
                    case 3: pager.setBackgroundColor(color4); break;
                }

                // Update state of the buttons
                nextButton.setVisibility(position == 3 ? View.GONE : View.VISIBLE);
                finishButton.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Gives the dot at position the selected drawable and every other dot the unselected one; a
     * position outside 0–3 leaves all dots unselected.
     */
    void updateIndicators(int position) {
        for (int i=0; i<indicators.length; i++) {
            indicators[i].setBackgroundResource(
                    (i==position)?R.drawable.selecteditem_dot:R.drawable.nonselecteditem_dot
            );
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class SectionFragment extends Fragment{

        /**
         * Stores the section number in the fragment's arguments so onCreateView can read it back;
         * the adapter passes 1 to 4.
         */
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Empty public constructor, which the framework needs to recreate the fragment; its state
         * comes only from the arguments.
         */
        public SectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.section_image);
            TextView title = (TextView)rootView.findViewById(R.id.section_title);
            TextView descriptionTextview = (TextView)rootView.findViewById(R.id.section_description);

            // Section 3 shows the _4 image and strings and section 4 the _3 ones; any other number
            // leaves the layout's own content.
            switch(getArguments().getInt("section_number")) {
                case 1:
                    imageView.setImageResource(R.drawable.painnt_onboarding_1);
                    title.setText(R.string.create);
                    descriptionTextview.setText(R.string.onboarding_description_1);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.painnt_onboarding_2);
                    title.setText(R.string.customize);
                    descriptionTextview.setText(R.string.onboarding_description_2);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.painnt_onboarding_4);
                    title.setText(R.string.join_community);
                    descriptionTextview.setText(R.string.onboarding_description_4);
                    break;
                case 4:
                     imageView.setImageResource(R.drawable.painnt_onboarding_3);
                    title.setText(R.string.become_a_pro);
                    descriptionTextview.setText(R.string.onboarding_description_3);
                    break;
            }

            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a SectionFragment with the section number as a param.
            return SectionFragment.newInstance(position+1);
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
                case 3:
                    return "SECTION 4";
                default:
                    return null;
            }
        }
    }
}
