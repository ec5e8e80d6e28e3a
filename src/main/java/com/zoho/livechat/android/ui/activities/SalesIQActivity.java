package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.AppContext;
import app.resources.R;

/**
 * Base of the module's activities; its fragments set the action bar's title.
 */
public class SalesIQActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppContext.getInstance().setContext(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Whether the shown fragment's title goes into the action bar.
     */
    public boolean showsFragmentTitle() {
        return true;
    }

    /**
     * Puts the module's own title back into the action bar.
     */
    public void resetTitle() {
        setTitle(R.string.app_name);
    }
}
