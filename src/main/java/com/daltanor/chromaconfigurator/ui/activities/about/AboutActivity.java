/*
 * Shows the about screen: the app version, a transparent toolbar with a white back arrow, and
 * three tappable text views that each record an analytics event and then open a web page or the
 * open source licenses list. Callers build the launch intent with createIntent, and the exit
 * animation it stores is played in finish when the screen closes. onCreate obtains the view model
 * and then calls setupViews, which inflates the layout and wires the listeners and toolbar.
 */
package com.daltanor.chromaconfigurator.ui.activities.about;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.monitoring.analytics.AnalyticsTracker;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.util.DeviceSupport;
import com.daltanor.chromaconfigurator.util.ToolbarHelper;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;

public class AboutActivity extends AppCompatActivity implements ScreenProvider {
    /**
     * Intent extra holding the exit animation resource; finish plays it only when the extra is
     * present.
     */
    private static final String EXTRA_EXIT_ANIM = "bundle_key_EXTRA_EXIT_ANIM";

    private TextView versionText;

    private AboutViewModel viewModel;

    /**
     * exitAnim is passed as the second argument of overridePendingTransition when this screen
     * finishes, so it should be an animation resource id.
     */
    public static Intent createIntent(Context context, int exitAnim) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.putExtra(EXTRA_EXIT_ANIM, exitAnim);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this activity, so the same instance survives configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(AboutViewModel.class);

        setupViews();
    }

    /**
     * These bound method references are created at construction, before onCreate, so they are
     * non-null when setupViews attaches them; each tap forwards to the matching open method.
     */
    private final View.OnClickListener termsClickListener = this::onTermsClick;
    private final View.OnClickListener privacyClickListener = this::onPrivacyClick;
    private final View.OnClickListener openSourceClickListener = this::onOpenSourceClick;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow reports android.R.id.home; routing it through onBackPressed
        // ends in finish, so the exit animation applies there too.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish so the transition replaces the default one; 0 as the enter
        // animation means none. Without the extra the system default is kept.
        if (getIntent().hasExtra(EXTRA_EXIT_ANIM)) {
            overridePendingTransition(0, getIntent().getIntExtra(EXTRA_EXIT_ANIM, 0));
        }
    }

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.ABOUT;
    }

    public void setupViews() {
        setContentView(R.layout.activity_about);
        versionText = findViewById(R.id.about_tv_version);

        findViewById(R.id.about_tv_terms).setOnClickListener(termsClickListener);
        findViewById(R.id.about_tv_privacy_policy).setOnClickListener(privacyClickListener);
        findViewById(R.id.about_tv_open_source).setOnClickListener(openSourceClickListener);

        // The toolbar is restyled after the shared helper sets it up, so these colors and this
        // icon replace whatever the helper applied.
        Toolbar toolbar = ToolbarHelper.setupToolbar(this, true);
        toolbar.setBackgroundColor(getColor(R.color.transparent));
        toolbar.setTitleTextColor(getColor(R.color.white));
        toolbar.setNavigationIcon(getDrawable(R.drawable.arrow_back_white));
        // Formats the installed version name into the about_version string resource.
        versionText.setText(getString(R.string.about_version, DeviceSupport.getVersionName(this)));
    }

    private void onTermsClick(View view) {
        openTerms();
    }

    private void onPrivacyClick(View view) {
        openPrivacyPolicy();
    }

    private void onOpenSourceClick(View view) {
        openOpenSourceLicenses();
    }

    /**
     * Each open method records its analytics event, tagged with this screen through getScreen,
     * before launching anything.
     */
    private void openTerms() {
        AnalyticsTracker.trackEvent("click_show_terms_of_service", getScreen());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms-of-service-mobile"));
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        AnalyticsTracker.trackEvent("click_show_privacy_policy", getScreen());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-policy-mobile"));
        startActivity(intent);
    }

    private void openOpenSourceLicenses() {
        AnalyticsTracker.trackEvent("click_show_open_source_licenses", getScreen());
        // The title goes through a static setter before the activity is started, so the licenses
        // screen reads it when it opens.
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.device_settings_open_source_software_title));
        startActivity(new Intent(this, OssLicensesMenuActivity.class));
    }
}
