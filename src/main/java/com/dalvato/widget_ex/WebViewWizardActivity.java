/*
 * A wizard step screen that shows an HTML page in a WebView between back and next buttons. The
 * intent extras choose the step index, an optional title resource, and either a bundled asset file
 * or a URL. An asset is loaded from the folder for the device language when it exists and from the
 * "en" folder otherwise, and a progress bar shows while a page loads.
 */
package com.dalvato.widget_ex;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.tools_ex.LayoutTools;

import java.io.IOException;
import java.util.Locale;

public class WebViewWizardActivity extends WizardActivity {
	private final static String TAG = WebViewWizardActivity.class.getSimpleName() + " - ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_wizard);

		Button buttonBack = (Button) findViewById(R.id.button_back);

		final Intent intent = getIntent();
		// A step index above 0 means there is a previous step, so the back button is wired up as
		// the wizard's previous button.
		int id = intent.getIntExtra("id", -1);

		if (id > 0) {
			mBWizardActivity.mButtonPrev = buttonBack;
		} else {
			//Slide 0 - Go to previous slide button not required
			buttonBack.setVisibility(View.GONE);
		}

		int title = intent.getIntExtra("title", -1);

		// A missing "title" extra reads as -1 and leaves the layout's own title text.
		if (title > 0) {
			((TextView) findViewById(R.id.title)).setText(getString(title));
		}

		mBWizardActivity.mButtonNext = (Button) findViewById(R.id.button_next);

		// Called after both buttons are assigned, since it works with the wizard's stored buttons.
		activeButtons();

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);

		WebView webView = (WebView) findViewById(R.id.webview);

		// The progress bar shows while a page loads and hides once loading finishes.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				LayoutTools.setVisibility(progressBar, View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				LayoutTools.setVisibility(progressBar, View.GONE);
			}
		});

		final String currentLang = Locale.getDefault().getLanguage();
		String fileName = null;
		final String fileNameEn;

		fileNameEn = intent.getStringExtra("file");

		if (fileNameEn != null) {
			// The asset path is prefixed with the language code; with language "fr" and file
			// "help.html" it is "fr/help.html".
			fileName = currentLang + "/" + fileNameEn;
			String url = null;
			AssetManager am = getAssets();

			// Check if a resource is available for the current language
			try {
				// Opening and closing the asset only tests that it exists; an IOException sends
				// the load to the English copy, such as "en/help.html".
				am.open(fileName).close();
				// if resource format is available for the current language
				url = fileName;
			} catch (IOException e) {
				// otherwise use the english resource
				url = "en/" + fileNameEn;
			}
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onCreate fileName=" + url);
			}
			webView.loadUrl("file:///android_asset/" + url);
		} else {
			// With no "file" extra, the "url" extra is loaded as given.
			String confUrl = intent.getStringExtra("url");
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onCreate url=" + confUrl);
			}
			webView.loadUrl(confUrl);
		}
	}
}
