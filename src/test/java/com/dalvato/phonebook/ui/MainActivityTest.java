package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's rules: the tab a forwarded intent opens, the chat tab's switch, the phone book
 * changes given to the registered callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final boolean mEnableChat = AppConfig.ENABLE_CHAT;

	private final List<ActivityController<MainActivity>> mScreens = new ArrayList<ActivityController<MainActivity>>();

	/**
	 * Destroys the screens (their tabs leave the callbacks) and restores the switch.
	 */
	@After
	public void tearDown() {
		for (ActivityController<MainActivity> screen : mScreens) {
			screen.pause().stop().destroy();
		}
		AppConfig.ENABLE_CHAT = mEnableChat;
	}

	private MainActivity main(Intent a_Intent) {
		final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, a_Intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		mScreens.add(screen);
		return screen.get();
	}

	@Test
	public void theCallButtonAndTheCallLogOpenTheActivityTab() {
		assertEquals(0, main(new Intent(Intent.ACTION_MAIN)).getTabHost().getCurrentTab());

		final MainActivity callButton = main(new Intent(Intent.ACTION_CALL_BUTTON));
		assertEquals(R.id.tab_item2, callButton.getTabHost().getTab(callButton.getTabHost().getCurrentTab()).getId());

		final MainActivity callLog = main(new Intent(Intent.ACTION_VIEW).setType(CallLog.Calls.CONTENT_TYPE));
		assertEquals(R.id.tab_item2, callLog.getTabHost().getTab(callLog.getTabHost().getCurrentTab()).getId());
	}

	@Test
	public void theChatTabShowsOnlyWhenTheChatIsOn() {
		AppConfig.ENABLE_CHAT = false;
		assertEquals(View.GONE, main(new Intent()).findViewById(R.id.tab_item3).getVisibility());
		AppConfig.ENABLE_CHAT = true;
		assertEquals(View.VISIBLE, main(new Intent()).findViewById(R.id.tab_item3).getVisibility());
	}

	@Test
	public void phoneBookChangesReachTheRegisteredCallbacks() {
		main(new Intent());
		final List<Integer> counts = new ArrayList<Integer>();
		final MainActivity.ActivityEvent callback = new MainActivity.ActivityEvent() {
			public void onNewMainEvent(int a_Count) {
				counts.add(a_Count);
			}

			public void onNewEvent(int a_Count) {
			}

			public void onDeletedEvents() {
			}

			public void onDeletedContactEvents(boolean a_ReloadEvents) {
			}
		};
		MainActivity.registerCallback(callback);
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		ShadowLooper.idleMainLooper();
		MainActivity.refreshFavorite();
		MainActivity.unRegisterCallback(callback);
		MainActivity.refreshFavorite();

		assertEquals(2, counts.size());
	}
}
