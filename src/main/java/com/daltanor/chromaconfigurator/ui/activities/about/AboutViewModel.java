/*
 * Holds no state of its own; the about screen obtains it through ViewModelProviders.
 */
package com.daltanor.chromaconfigurator.ui.activities.about;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

public class AboutViewModel extends AndroidViewModel {
    public AboutViewModel(Application application) {
        super(application);
    }
}
