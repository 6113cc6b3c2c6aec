/*
 * Runs the developer settings screen: a list built with SettingsAdapter holding a crash-report
 * toggle, three test actions and a version info row. User actions go to the view model, and its
 * loading, crash-report and message values drive the progress bar, the toggle and toasts. The list
 * is built and the observers attached before the stored crash-report state is loaded, so the
 * loaded value lands on a toggle that already exists.
 */
package com.daltanor.chromaconfigurator.ui.activities.devSettings;

import android.app.Activity;
import android.app.ActivityOptions;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.daltanor.chromaconfigurator.R;
import com.daltanor.chromaconfigurator.monitoring.analytics.AnalyticsTracker;
import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;
import com.daltanor.chromaconfigurator.ui.activities.settings.SettingsAdapter;
import com.daltanor.chromaconfigurator.ui.screen.ScreenProvider;
import com.daltanor.chromaconfigurator.util.DeviceSupport;
import com.daltanor.chromaconfigurator.util.Toaster;
import com.daltanor.chromaconfigurator.util.ToolbarHelper;

public class DevSettingsActivity extends AppCompatActivity implements ScreenProvider {

    private DevSettingsViewModel viewModel;

    private SettingsAdapter settingsAdapter;
    private RecyclerView settingsList;
    private View progressBar;

    /**
     * Opens the screen sliding in from the top while the caller stays still with null_anim, and
     * stores the slide-out-to-top animation id under an extra key for whatever code reads that
     * key.
     */
    public static void start(Activity activity) {
        ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_from_top, R.anim.null_anim);
        Intent intent = createIntent(activity);
        intent.putExtra("bundle_key_EXTRA_EXIT_ANIM", R.anim.slide_out_to_top);
        activity.startActivity(intent, options.toBundle());
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, DevSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(DevSettingsViewModel.class);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home item is treated as a back press, and the event is reported as
            // handled.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public LifecycleLabels.ScreenId getScreen() {
        return LifecycleLabels.ScreenId.DEVELOPER_SETTINGS;
    }

    public void initViews() {
        setContentView(R.layout.activity_dev_settings);
        settingsList = findViewById(R.id.dev_settings_rv_settings);
        progressBar = findViewById(R.id.dev_settings_full_progress_bar);

        ToolbarHelper.setupToolbar(this, true);

        setupSettings();
        observeViewModel();
        loadCrashReportsState();
    }

    /**
     * Rows appear in the order they are added. The toggle starts off and is corrected once the
     * stored state loads; its id string has to stay the same as the one onCrashReportsChanged
     * gives updateToggle, since that id names the row.
     */
    private void setupSettings() {
        settingsAdapter = new SettingsAdapter();
        settingsList.setAdapter(settingsAdapter);

        settingsAdapter.addHeader(getString(R.string.dev_settings_trigger_configuration));

        settingsAdapter.addToggle("SETTING_ITEM_ID_ENABLE_CRASH_REPORTS",
                getString(R.string.dev_settings_enable_crashlytics_title),
                getString(R.string.dev_settings_enable_crashlytics_subtitle),
                this::onCrashReportsToggled, false);
        settingsAdapter.addSeparator();

        settingsAdapter.addHeader(getString(R.string.dev_settings_trigger_actions));

        settingsAdapter.addDoubleLineItem("SETTING_ITEM_ID_TEST_CRASHLYTICS",
                getString(R.string.dev_settings_test_crashlytics_title),
                getString(R.string.dev_settings_test_crashlytics_subtitle),
                this::onTestCrashlytics);
        settingsAdapter.addSeparator();

        settingsAdapter.addDoubleLineItem("SETTING_ITEM_ID_TEST_ANALYTICS",
                getString(R.string.dev_settings_test_analytics),
                getString(R.string.dev_settings_test_analytics_subtitle),
                this::onTestAnalytics);
        settingsAdapter.addSeparator();

        settingsAdapter.addDoubleLineItem("SETTING_ITEM_ID_TEST_MEMORY_LEAKS_REPORTS",
                getString(R.string.dev_settings_test_memory_leak),
                getString(R.string.dev_settings_test_memory_leak_subtitle),
                this::onTestMemoryLeak);
        settingsAdapter.addSeparator();

        settingsAdapter.addHeader(getString(R.string.dev_settings_app_info));

        // Informational row: no id and no action
        settingsAdapter.addDoubleLineItem(null,
                getString(R.string.dev_settings_version_name, DeviceSupport.getVersionName(this)),
                getString(R.string.dev_settings_version_code,
                        String.valueOf(DeviceSupport.getVersionCode(this))),
                null);
    }

    /**
     * A toggle tap only asks the view model to store the new value; the restart warning comes back
     * as a message.
     */
    private void onCrashReportsToggled(boolean enabled) {
        viewModel.setCrashReportsEnabled(enabled);
    }

    private void onTestCrashlytics() {
        viewModel.testCrashlytics();
    }

    private void onTestAnalytics() {
        // Sends a test event tagged with this screen, then shows where to look for it.
        AnalyticsTracker.trackEvent("dummy_event_for_test", getScreen());
        viewModel.showSegmentsHint();
    }

    private void onTestMemoryLeak() {
        viewModel.showLeakCanaryHint();
    }

    private void observeViewModel() {
        // The progress bar is shown while loading is true and hidden when it is false.
        viewModel.loading.observe(this, this::setProgressVisible);
        viewModel.crashReportsEnabled.observe(this, this::onCrashReportsChanged);
        // Every message string is shown as a toast.
        viewModel.message.observe(this, Toaster::show);
    }

    private void setProgressVisible(Boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The stored state replaces the toggle's starting false.
     */
    private void onCrashReportsChanged(Boolean enabled) {
        settingsAdapter.updateToggle("SETTING_ITEM_ID_ENABLE_CRASH_REPORTS", enabled);
    }

    private void loadCrashReportsState() {
        viewModel.loadCrashReportsState();
    }
}
