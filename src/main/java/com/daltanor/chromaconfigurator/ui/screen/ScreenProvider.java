/*
 * Lets a screen report its analytics identifier; AboutActivity uses it to tag events.
 */
package com.daltanor.chromaconfigurator.ui.screen;

import com.daltanor.chromaconfigurator.monitoring.analytics.LifecycleLabels;

public interface ScreenProvider {
    LifecycleLabels.ScreenId getScreen();
}
