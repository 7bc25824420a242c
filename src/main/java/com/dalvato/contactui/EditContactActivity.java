package com.dalvato.contactui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Base abstract class for Edit Contact Activity. We shield the versions of
 * Edit Activities for android 1.5 and android 2.0.
 */
public abstract class EditContactActivity extends Activity {

    /**
     * Returns the Activity Edit Contact for the android version 1.5.
     * @return Activity Edit Contact for the android version 1.5.
     */
    protected abstract Class<?> getEdit15Class();

    /**
     * Returns the Activity Edit Contact for the android version 2.0.
     * @return Activity Edit Contact for the android version 2.0.
     */
    protected abstract Class<?> getEdit20Class();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller's intent is reused so that its data and extras reach the chosen editor.
        Intent intent = getIntent();

        /* We shield the versions of Edit Activities for android 1.5 and android 2.0 */
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            // API level 5 is Android 2.0. Anything lower gets the 1.5 editor.
            intent.setClass(this, getEdit20Class());
        } else {
            intent.setClass(this, getEdit15Class());
        }

        // The editor's result goes to this activity's caller, because this activity finishes at
        // once.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        // Finishing removes this activity from the back stack.
        finish();
    }
}
