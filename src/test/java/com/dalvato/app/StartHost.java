package com.dalvato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.phonebook2.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device for the start: brings up the service the application asked for, launches the
 * launcher activity, starts the activities each one asks for and hands results back, and walks
 * the first-use sequence with its own Next buttons.
 */
public final class StartHost {

	/** Activities shown so far, in order */
	private static final List<ActivityController<? extends Activity>> sShown = new ArrayList<ActivityController<? extends Activity>>();

	private StartHost() {
	}

	/**
	 * Destroys the activities shown so far, as the device does when the app ends (the tabs leave
	 * MainActivity's callbacks).
	 */
	public static void destroyAll() {
		for (int i = sShown.size() - 1; i >= 0; i--) {
			sShown.get(i).pause().stop().destroy();
		}
		sShown.clear();
	}

	/** The service host the application started, while it runs */
	private static ServiceController<PhonebookServiceFactory> sService;

	/**
	 * @return the application (created from the manifest) after its service came up
	 */
	public static Application startApplication() {
		final Application application = RuntimeEnvironment.getApplication();
		final Intent serviceIntent = shadowOf(application).getNextStartedService();
		sService = null;
		if (serviceIntent != null) {
			sService = Robolectric.buildService(PhonebookServiceFactory.class, serviceIntent);
			sService.create().startCommand(0, 1);
		}
		ShadowLooper.idleMainLooper();
		return application;
	}

	/**
	 * Stops the service host the application started, as the device does when it ends the app.
	 */
	public static void stopApplication() {
		if (sService != null) {
			sService.destroy();
			sService = null;
		}
	}

	/**
	 * @return the launcher activity of the manifest, launched with the launcher intent
	 */
	public static Activity launch() throws ClassNotFoundException {
		final Application application = RuntimeEnvironment.getApplication();
		return show(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
	}

	/**
	 * @return the activity a_From started last, created and shown; null if it started none
	 */
	public static Activity startedBy(Activity a_From) throws ClassNotFoundException {
		final Intent intent = shadowOf(a_From).getNextStartedActivity();
		return intent == null ? null : show(intent);
	}

	private static Activity show(Intent a_Intent) throws ClassNotFoundException {
		final Class<? extends Activity> type = Class.forName(a_Intent.getComponent().getClassName()).asSubclass(Activity.class);
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, a_Intent).setup();
		sShown.add(controller);
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/**
	 * Hands the result of the finished a_Child back to a_Parent, which started it for result.
	 */
	public static void returnResult(Activity a_Child, Activity a_Parent) {
		shadowOf(a_Parent).receiveResult(a_Child.getIntent(), shadowOf(a_Child).getResultCode(), shadowOf(a_Child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Walks the first-use sequence a_First started: presses Next on each step until the sequence
	 * ends, and hands the sequence's result back to a_First.
	 */
	public static void passFirstUse(Activity a_First) throws ClassNotFoundException {
		final Activity sequencer = startedBy(a_First);
		while (!sequencer.isFinishing()) {
			final Activity step = startedBy(sequencer);
			step.findViewById(R.id.button_next).performClick();
			returnResult(step, sequencer);
		}
		returnResult(sequencer, a_First);
	}

	/**
	 * Adds the texts of the shown TextViews under a_View to a_Texts.
	 */
	public static void visibleTexts(View a_View, List<String> a_Texts) {
		if (!a_View.isShown()) {
			return;
		}
		if (a_View instanceof TextView) {
			final CharSequence text = ((TextView) a_View).getText();
			if (text != null && text.length() > 0) {
				a_Texts.add(text.toString());
			}
		}
		if (a_View instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) a_View;
			for (int i = 0; i < group.getChildCount(); i++) {
				visibleTexts(group.getChildAt(i), a_Texts);
			}
		}
	}
}
