/*
 * Shows the about screen through its base activity, supplying it with a layout, the id of the view
 * that gets the version text and a prefix string through three overridden getters. It also makes
 * the licence link view clickable: a tap reads a URL from string resources and hands it to
 * whichever app handles ACTION_VIEW.
 */
package com.dalvato.phonebook.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.widget.AboutAbstractActivity;

public class AboutActivity extends AboutAbstractActivity implements View.OnClickListener {

    private static final String TAG = "AboutActivity - ";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (AppConfig.DEBUG)
            Log.v("PHONEBOOK", TAG + "onCreate");

        super.onCreate(savedInstanceState);

        TextView legalLink = (TextView)findViewById(R.id.licence_jtwitter_link);
        legalLink.setOnClickListener(this);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.about;
    }

    @Override
    public int getVersionViewResId() {
        return R.id.app_version;
    }

    @Override
    public int getVersionPrefixStringId() {
        return R.string.about_app_version;
    }

    @Override
    public void onClick(View view) {
        // Only the licence link is registered with this listener, so any other id falls through
        // and does nothing.
        switch(view.getId()) {
        case R.id.licence_jtwitter_link:
            String url = getString(R.string.about_jtwitter_licence_link);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            break;
        }
    }

}
