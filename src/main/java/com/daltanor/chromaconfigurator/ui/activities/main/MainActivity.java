/*
 * Main pager screen where the view model's page list feeds both the device pager and its indicator
 * row. The selected page, when it implements DeviceSource, drives the animated background color
 * through one subscription. That subscription is replaced on each page selection and on each
 * page-count change. Back at the task root sends the app to the background rather than finishing.
 */
package com.daltanor.chromaconfigurator.ui.activities.main;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.db.model.Effect;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.ui.helpers.ColorUtils;
import com.daltanor.chromaconfigurator.ui.helpers.GradientBackground;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;
import com.daltanor.chromaconfigurator.util.EffectResources;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class MainActivity extends AppCompatActivity implements ScreenProvider {

    private MainViewModel viewModel;

    private ViewPager viewPager;

    private RecyclerView indicatorRecycler;

    private View gradientBackground;

    private GradientBackground gradientAnimator;

    private ChromaPagerAdapter pagerAdapter;

    private ChromaIndicatorAdapter indicatorAdapter;

    private Observer<List<ChromaPage>> devicesObserver = this::updateDevices;

    private Disposable pageDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.null_anim, R.anim.null_anim);

        // Views and adapters are built first because the devices observer uses pagerAdapter and
        // indicatorAdapter.
        initViews();

        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        viewModel.observeDevices(this, devicesObserver);
    }

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.MAIN;
    }

    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    public void initViews() {
        setContentView(R.layout.activity_main);
        gradientBackground = findViewById(R.id.main_fl_gradient_background);
        gradientAnimator = new GradientBackground(gradientBackground);

        viewPager = findViewById(R.id.main_vp_devices);
        indicatorRecycler = findViewById(R.id.main_rv_view_pager_indicator);

        pagerAdapter = new ChromaPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one created, so neighbouring device
        // fragments aren't rebuilt on each swipe.
        viewPager.setOffscreenPageLimit(2);

        indicatorAdapter = new ChromaIndicatorAdapter();
        indicatorRecycler.setAdapter(indicatorAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MainActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPxs) { }
        });

        // A change in page count can put a different fragment at the current index without a
        // selection callback. The subscription is therefore redone for the current item, and
        // count is not used.
        pagerAdapter.setOnCountChangedListener(this::onPageCountChanged);
    }

    private void onPageCountChanged(int count) {
        onPageSelected(viewPager.getCurrentItem());
    }

    private void onPageSelected(int position) {
        // The bounds check keeps getItem within the adapter's count, for example after pages
        // shrink; the indicator moves to the position in either case.
        if (pagerAdapter.getCount() > position) {
            subscribeToFragment(pagerAdapter.getItem(position));
        }
        indicatorAdapter.setSelectedPosition(position);
    }

    private void subscribeToFragment(Fragment fragment) {
        // Fragments that don't implement DeviceSource leave the previous subscription running;
        // otherwise the old one is disposed first so only the selected page drives the background.
        if (fragment instanceof DeviceSource) {
            if (pageDisposable != null) {
                pageDisposable.dispose();
            }

            pageDisposable = ((DeviceSource) fragment)
                .observeEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::animateBackground);
        }
    }

    @SuppressWarnings("squid:UnusedPrivateMethod")
    private void updateDevices(List<ChromaPage> pages) {
        // A null or empty list is ignored.
        if (pages == null || pages.isEmpty()) {
            return;
        }

        // First is the index to move to, or null to stay, and second says whether to scroll
        // smoothly.
        Pair<Integer, Boolean> updateResult = pagerAdapter.updatePages(pages);
        if (updateResult.first != null) {
            viewPager.setCurrentItem(updateResult.first, updateResult.second);
        }

        indicatorAdapter.setItems(pages);
    }


    /**
     * An enabled effect that uses a secondary color gets the app's gradient colors, and an enabled
     * single-color effect gets its primary color made opaque. A null or disabled effect gets the
     * mediumjunglegreen color resource, and each change animates over 350 ms.
     */
    private void animateBackground(final Effect activeEffect) {
        int[] colors;

        if (activeEffect != null
            && activeEffect.enabled) {
            if (EffectResources.usesSecondaryColor(activeEffect.effect)) {
                colors = EffectResources.getGradientColors(this);
            } else {
                colors = new int[] {ColorUtils.opaque(activeEffect.primaryColor)};
            }
        } else {
            colors = new int[] {getColor(R.color.mediumjunglegreen)};
        }

        gradientAnimator.apply(colors, 350L);
    }
}
