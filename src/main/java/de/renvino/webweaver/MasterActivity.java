/*
 * Base activity for the app's screens. It sets up the toolbar and its translated title, one
 * spinner dialog, and two popup menus built from custom menu item views. It also listens for local
 * broadcasts about language changes, new messages, missing speech languages and API results. Each
 * receiver is registered and unregistered in a pair across the lifecycle: the language receiver
 * from onCreate to onDestroy, the API receiver from onStart to onStop, and the message and speech
 * receivers from onResume to onPause. API results are routed by action string to onApiSuccess or
 * onApiFailed. Subclasses override these, and the base versions handle logout, opening URLs, and
 * error dialogs or toasts.
 */
package de.renvino.webweaver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.ApiHandler;
import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.dialogs.SpinnerDialog;
import de.renvino.webweaver.messenger.MessengerDataLoader;
import de.renvino.webweaver.utility.ActionbarUtility;
import de.renvino.webweaver.utility.CustomTypefaceSpan;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;
import de.renvino.webweaver.view.CustomMenuItem;

/**
 * Subclasses call updateAppCompat or updateBackActivity after setting their layout, so toolbar and
 * toolbarTitle are looked up before any title setter runs.
 */
public class MasterActivity extends AppCompatActivity {

	public static final int REQUEST_NOTIFICATION_PERMISSION = 121;
	public static final int REQUEST_WRITE_STORAGE = 112;
	/**
	 * Request code for the text-to-speech settings screen; onActivityResult matches it to
	 * re-evaluate the speech language.
	 */
	private static int REQUEST_INSTALL_TTS = 98;

	/**
	 * Holds the one visible spinner, or null when none is shown; showSpinner only creates a dialog
	 * while this is null, and hideSpinner resets it.
	 */
	public SpinnerDialog spinnerDialog = null;

	public Toolbar toolbar;
	/**
	 * Stored as a translation key rather than text, so updateTranslations can resolve it again
	 * after a language change.
	 */
	public String toolbarTitleKey;

	TextView toolbarTitle;
	public TextView mTitleTextView;

	/**
	 * Static, so the font asset is loaded by the first activity whose DefaultFont style names a
	 * fontPath and is then shared by every instance; it stays null when no font is configured.
	 */
	public static Typeface menuTypeface;

	/**
	 * Both popup layouts are inflated on their first display and reused afterwards, so the
	 * listeners and badges set on them persist.
	 */
	View popupMenu;
	View popupContext;

	/**
	 * The popup currently or most recently shown; each display method dismisses it first, so at
	 * most one popup is open at a time.
	 */
	PopupWindow popupWindow;

	/**
	 * Last total fetched from MessengerDataLoader in updateBadges; it is also applied to the
	 * messenger item when the main popup is first inflated.
	 */
	protected int openMessages;
	protected int openEmails;

	/**
	 * Set only after the context popup has been inflated once; before that it is null.
	 */
	CustomMenuItem bookmarkItem;
	CustomMenuItem messengerItem;
	CustomMenuItem contextMenuItem;
	CustomMenuItem overflowMenuItem;

	/**
	 * Does nothing when the current layout has no view with this id.
	 */
	public void translateTextView(int id, String translationKey)
	{
		TextView viewToTranslate = findViewById(id);

		if(viewToTranslate != null)
			viewToTranslate.setText(Translator.getTranslation(translationKey));
	}

	/**
	 * Opens CourseletMenuActivity, finishes this activity and returns true in every case.
	 */
	public boolean closeActivityIfCourseletApp()
	{
		Intent intent = new Intent(this, CourseletMenuActivity.class);
		startActivity(intent);
		finish();

		return true;
	}

	// ##############################################################################################
	// #
	// #        public methods
	// #
	// ##############################################################################################

	public void updateTranslations()
	{
		// toolbarTitle is null until updateAppCompat found a toolbar, so the text is only set when
		// a title view exists.
		if(toolbarTitle != null)
			toolbarTitle.setText(Translator.getTranslation(toolbarTitleKey));

		// Rebuilding the options menu reruns onCreateOptionsMenu, which re-tints icons and
		// refreshes badges along with the translated texts.
		invalidateOptionsMenu();
	}

	public void setToolbarTitleKey(String titleKey)
	{
		toolbarTitleKey = titleKey;

		// Requires toolbarTitle to be non-null, meaning updateAppCompat must already have found a
		// toolbar with a title view.
		toolbarTitle.setText(Translator.getTranslation(toolbarTitleKey));
	}

	public void setToolbarTitle(String title)
	{
		if(toolbarTitle != null)
			toolbarTitle.setText(title);
	}

	/**
	 * Takes the system bars' insets as the bottom padding of a fragment's scroll view, so its last
	 * entry can be scrolled clear of them.
	 */
	public static void applyScrollableViewPadding(android.app.Fragment fragment, View scrollView)
	{
		// The original padding is captured once, outside the listener, so each insets dispatch
		// adds to the base value instead of to the previous result: base 16 with an inset of 48
		// stays 64 on every dispatch instead of growing to 112.
		final int bottom = scrollView.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, insets) -> {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
					bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
			return insets;
		});

		// Disabling clip-to-padding lets the content scroll into the padded area behind the system
		// bars instead of being cut off at it.
		if(scrollView instanceof ViewGroup)
			((ViewGroup) scrollView).setClipToPadding(false);
	}

	public void showMessage(String title, String message)
	{
		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setTitle(title)
			.setPositiveButton(Translator.getTranslation("OK"), null)
			.create()
			.show();
	}

	/**
	 * Every overload ends in showSpinner(String, String, boolean); a resource id of 0 means no
	 * text.
	 */
	public void showSpinner() { showSpinner(0); }

	public void showSpinner(boolean cancelable) { showSpinner(0, cancelable); }

	public void showSpinner(int messageResourceId) { showSpinner(messageResourceId, false); }

	public void showSpinner(int messageResourceId, boolean cancelable)
	{
		// With id 0 the text becomes null, which the three-argument overload turns into an empty
		// message.
		if(messageResourceId == 0)
			showSpinner(null, cancelable);
		else
			showSpinner(this.getString(messageResourceId), cancelable);
	}

	public void showSpinner(String message, boolean cancelable)
	{
		// The single string is passed on as the title, not the message: showSpinner("Loading",
		// false) shows "Loading" as the title with an empty message.
		showSpinner(message, null, cancelable);
	}

	public void showSpinner(String title, String message, boolean cancelable)
	{
		// SpinnerDialog always receives a non-null message.
		if(message == null)
			message = "";

		// Don't create and display a new dialog if there is one already
		if(spinnerDialog == null)
		{
			// A destroyed activity can't host a dialog; returning here leaves spinnerDialog null,
			// so a later call may try again.
			if(this.isDestroyed()) return;

			spinnerDialog = new SpinnerDialog(this, title, message);

			spinnerDialog.showDialog(cancelable);
		}
	}

	public void hideSpinner()
	{
		if(spinnerDialog != null)
		{
			if(this.isDestroyed()) return;

			spinnerDialog.dismissDialog();
			// Cleared so the next showSpinner call creates and shows a fresh dialog.
			spinnerDialog = null;
		}
	}

	/**
	 * Is executed whenever a MasterActivity is created
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// ##########################################################################################
		// #        Initialize language change listener
		// ##########################################################################################

		if(!hasPermission)
			checkPermission();

		// On Android 13 and later this may open the notification permission prompt once; the
		// returned status code is not used here.
		checkMessagingPermission();

		// Registered in onCreate and removed in onDestroy, so activities stopped in the back stack
		// also update their texts and show current ones when the user returns.
		LocalBroadcastManager.getInstance(this).registerReceiver(mLanguageChangeReceiver, new IntentFilter("language-changed"));

		// ##########################################################################################
		// #        Prepare menu font
		// ##########################################################################################

		TypedArray fontArray = obtainStyledAttributes(R.style.DefaultFont, new int[] { R.attr.fontPath });
		// Null when the style has no fontPath entry; menuTypeface then stays null and menus keep
		// the default font.
		String menuFont = fontArray.getString(0);

		if (menuFont != null)
		{
			// The static null check decodes the asset only once per process; a fontPath of "a.ttf"
			// loads the asset "fonts/a.ttf".
			if(menuTypeface == null)
				menuTypeface = Typeface.createFromAsset(getAssets(), String.format("fonts/%s", menuFont));
		}

	}

	/**
	 * Is executed as the first life cycle state
	 */

	@Override
	public void onStart()
	{
		super.onStart();

		// ##########################################################################################
		// #        Register api result receiver
		// ##########################################################################################

		if(!this.getClass().equals(WebBrowserActivity.class) && !this.getClass().equals(LoginActivity.class)) {
			// The browser and login activities skip the API receiver; all other activities receive
			// the actions from getApiIntentFilter only while started.
			LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, getApiIntentFilter());

			if(LoginStore.getInstance(this).getSessionId().equals("")) {

				LoginStore.getInstance(this);
			}
		}

	}

	/**
	 * Is executed as the second life cycle state
	 */

	@Override
	public void onResume()
	{
		super.onResume();

		// updateTranslations invalidates the menu, which reruns updateBadges, so message counts
		// that changed while paused are picked up on return.
		updateTranslations();

		// ##########################################################################################
		// #        Set flag, that app is in foreground and start receiver for new messages.
		// ##########################################################################################

		MessengerDataLoader.setInForeground(true);
		// The new-message receiver and the foreground flag are tied to the resumed state; onPause
		// reverses both, so badges update live only while this activity is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("new-message"));

		// Register for tts broadcasts
		LocalBroadcastManager.getInstance(this).registerReceiver(mSpeechLanguageNeededReceiver, new IntentFilter(WebWeaverApplication.INSTALL_TTS_BROADCAST));
	}

	/**
	 * Is executed as the third life cycle state
	 */

	@Override
	public void onPause()
	{
		super.onPause();

		// ##########################################################################################
		// #        Unregister receiver for new messages and set in foreground to false.
		// ##########################################################################################

		MessengerDataLoader.setInForeground(false);
		// Both receivers registered in onResume are removed here, keeping registration balanced
		// across pause and resume cycles.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSpeechLanguageNeededReceiver);
	}

	/**
	 * Is executed as the fourth life cycle state
	 */

	@Override
	public void onStop()
	{
		super.onStop();

		// Dismissing the spinner on stop also clears spinnerDialog, so the next showSpinner after
		// a restart creates a new dialog.
		hideSpinner();

		// Unregistered unconditionally, including for the classes that never registered it in
		// onStart.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);
	}

	/**
	 * Is executed as the fifth life cycle state
	 */

	@Override
	protected void onDestroy()
	{
		// Removed before super.onDestroy so the receiver is gone before the activity is torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLanguageChangeReceiver);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_INSTALL_TTS)
		{
			// Runs whatever resultCode the settings screen returns, since the user may have
			// installed a language there or not.
			WebWeaverApplication.updateSpeechLanguage(false);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// ##############################################################################################
	// #
	// #        receivers
	// #
	// ##############################################################################################

	/**
	 * Is broadcast, if the app language changed
	 */
	BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Also invalidates the options menu, so menu titles are rebuilt in the new language.
			updateTranslations();
		}
	};

	/**
	 * Is broadcast, if new TTS Language needs to be downloaded
	 */
	BroadcastReceiver mSpeechLanguageNeededReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A dialog can't be attached to an activity that is finishing or destroyed, so the
			// broadcast is dropped then.
			if(isDestroyed() || isFinishing()) return;

			AlertDialog ttsDialog = new AlertDialog.Builder(MasterActivity.this)
					.setMessage(Translator.getTranslation("android_settings_texttospeech"))
					.setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Show the text-to-speech settings
									Intent installIntent = new Intent();
									// Opens the system text-to-speech settings; when they close,
									// onActivityResult sees REQUEST_INSTALL_TTS.
									installIntent.setAction("com.android.settings.TTS_SETTINGS");
									startActivityForResult(installIntent, REQUEST_INSTALL_TTS);
								}
							}
					).setNegativeButton(Translator.getTranslation("alert_cancel"), new DialogInterface.OnClickListener()
				{
                    // Cancel only dismisses the dialog; the speech language is not re-evaluated on
                    // this path.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
			.create();

			ttsDialog.show();
		}
	};

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// updateBadges re-reads the total message count and pushes it to both badge views.
			updateBadges();
		}
	};

	private View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();

			// Dismiss popup window if available
			if(popupWindow != null && popupWindow.isShowing())
				popupWindow.dismiss();

			// Subclasses get the first chance through handleMenuItem; ids they don't claim fall
			// through to ActionbarUtility, which maps the view id to an activity to start.
			if(!handleMenuItem(id))
			{
				ActionbarUtility util = new ActionbarUtility();
				util.startIntentById(v.getId(), MasterActivity.this);
			}
		}
	};

	private View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			// The cast relies on the display methods attaching this listener only to
			// CustomMenuItem children.
			CustomMenuItem menuItem = (CustomMenuItem) v;

			// Long-pressing plays the item label's sound instead of activating it; returning true
			// consumes the press, so no click follows.
			menuItem.getTextView().playSound();

			return true;
		}
	};

	/**
	 * True from Android 13 on, or once WRITE_EXTERNAL_STORAGE is granted; set by checkPermission
	 * and onRequestPermissionsResult.
	 */
	public boolean hasPermission = false;

	// ##############################################################################################
	// #
	// #        Overloadable methods
	// #
	// ##############################################################################################

	public void updateBackActivity()
	{
		// The up arrow enabled below is handled in onOptionsItemSelected as android.R.id.home,
		// which calls onBackPressed.
		updateAppCompat();

		ActionBar ab = getSupportActionBar();
		if(ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(null);
		}
	}

	public void updateAppCompat()
	{
		// The title view is only looked up when the layout has a toolbar; without one,
		// setSupportActionBar receives null.
		if((toolbar = (Toolbar) findViewById(R.id.toolbar)) != null)
			toolbarTitle = (TextView) findViewById(R.id.textToolbarTitle);

		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		// The built-in title is hidden because the custom TextView in the toolbar shows the
		// translated title instead.
		if(ab != null)
			ab.setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// fillMenuContent runs first so overflowMenuItem and contextMenuItem exist before tinting
		// and badge updates reach them.
		fillMenuContent(menu);
		tintMainMenu(menu, false);
		updateBadges();

		return super.onCreateOptionsMenu(menu);
	}

	public void tintMainMenu(Menu menu, boolean skipOverflow)
	{
		for(int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			// Each top-level menu item must have an icon, because the icon is wrapped and re-set
			// so the tint applies to the item's own copy.
			Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(this, R.color.colorToolbarAction));
			item.setIcon(wrapDrawable);
		}

		if(!skipOverflow && overflowMenuItem != null)
		{
			// The overflow item is a custom action view, so its image is tinted directly; callers
			// pass skipOverflow to keep its current colour.
			DrawableCompat.setTint(overflowMenuItem.getImageIcon().getDrawable(), ContextCompat.getColor(this, R.color.colorToolbarAction));
		}

		if(contextMenuItem != null)
		{
			// The context icon is reset to its drawable on each call before tinting.
			contextMenuItem.getImageIcon().setImageResource(R.drawable.action_contexthelp);

			DrawableCompat.setTint(contextMenuItem.getImageIcon().getDrawable(), ContextCompat.getColor(this, R.color.colorToolbarAction));
		}
	}

	protected void fillMenuContent(Menu menu)
	{
		// Items with custom action views don't route clicks to onOptionsItemSelected on their own,
		// so each found item gets a listener that forwards them.
		final MenuItem overflowItem = menu.findItem(R.id.action_overflow);

		if(overflowItem != null)
		{
			// The cast requires the overflow item's action view in the menu resource to be a
			// CustomMenuItem.
			overflowMenuItem = (CustomMenuItem) overflowItem.getActionView();

			overflowMenuItem.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onOptionsItemSelected(overflowItem);
				}
			});
		}

		final MenuItem contextItem = menu.findItem(R.id.action_contextmenu);

		if(contextItem != null)
		{
			contextMenuItem = (CustomMenuItem) contextItem.getActionView();

			contextMenuItem.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onOptionsItemSelected(contextItem);
				}
			});
		}
	}

	protected boolean handleMenuItem(int id)
	{
		switch(id)
		{
			// Returning true marks the id as handled; the default false tells menuClickListener to
			// fall back to ActionbarUtility.
			case R.id.action_overflow:
				displayMenuPopup();
				break;
			default:
				return false;
		}

		return true;
	}

	public void tintSubMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.action_overflow);

		if(item != null)
		{
			// Requires the overflow item to have a submenu; each submenu icon gets the menu item
			// colour, unlike the toolbar colour used by tintMainMenu.
			int itemCount = item.getSubMenu().size();

			for(int i = 0; i < itemCount; ++i)
			{
				MenuItem currentItem = item.getSubMenu().getItem(i);

				Drawable wrapDrawable = DrawableCompat.wrap(currentItem.getIcon());
				DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(this, R.color.colorMenuItem));
				currentItem.setIcon(wrapDrawable);

				if(menuTypeface != null)
				{
					setMenuFont(currentItem);
				}
			}
		}
	}

	/**
	 * Wraps the whole title in one typeface span, sets it on the item and returns it: a title
	 * "Help" gets a span from 0 to 4. Without a loaded typeface the plain title is returned
	 * unchanged.
	 */
	public CharSequence setMenuFont(MenuItem mi)
	{
		if (menuTypeface != null)
		{
			SpannableStringBuilder menuTitle = new SpannableStringBuilder(mi.getTitle());
			menuTitle.setSpan(new CustomTypefaceSpan(menuTypeface), 0, menuTitle.length(), 0);
			mi.setTitle(menuTitle);

			return menuTitle;
		}
		else
		{
			return mi.getTitle();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Home goes back, while the overflow and context ids open their popups. Any other id goes
		// to the superclass, and true is returned only for the ids handled here.
		if(id == android.R.id.home)
			onBackPressed();
		else if(id == R.id.action_overflow)
			displayMenuPopup();
		else if(id == R.id.action_contextmenu)
			displayContextPopup();
		else
			return super.onOptionsItemSelected(item);

		return true;
	}

	public void displayContextPopup()
	{
		// Closing any open popup first keeps only one popup on screen.
		if(popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();

		if(popupContext == null)
		{
			LayoutInflater inflater = LayoutInflater.from(MasterActivity.this);
			// Inflated without a parent, so the popup's size comes from the WRAP_CONTENT values
			// passed to PopupWindow below.
			popupContext = inflater.inflate(R.layout.menu_courselet_context, null);

			ActionbarUtility.setContextMenu(popupContext);

			LinearLayout menuHolder = (LinearLayout) popupContext.findViewById(R.id.menuList);

			// Every CustomMenuItem child gets the shared click and long-click listeners and loses
			// its circular background; other children are left as they are.
			for(int i = 0; i < menuHolder.getChildCount(); ++i)
			{
				View menuItem = menuHolder.getChildAt(i);

				if(menuItem instanceof CustomMenuItem)
				{
					menuItem.setOnClickListener(menuClickListener);
					((CustomMenuItem) menuItem).hideCircularBackground();
					menuItem.setOnLongClickListener(menuLongClickListener);
				}
			}

			bookmarkItem = (CustomMenuItem) popupContext.findViewById(R.id.action_bookmark);
		}

		// A new PopupWindow wraps the cached view each time; the earlier window was dismissed
		// above, which detaches the view so it can be shown again.
		popupWindow = new PopupWindow(popupContext, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Focusable, so the popup takes key input and the back key closes it.
		popupWindow.setFocusable(true);
		popupWindow.setElevation(5);

		// Trying to find root container to position relative to
		View rootView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);

		// The context popup is offset 50dp from the end edge, while the main menu uses 0; at a
		// density of 2.0 that is 100 pixels.
		int marginX = (int) Utility.pxFromDp(this, 50);
		int marginY = 0;

		popupWindow.setAnimationStyle(R.style.popup_window_animation);

		// Anchored to the top-end corner of the content root, which is the top-right in
		// left-to-right layouts.
		popupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.END, marginX, marginY);
	}

	public void displayMenuPopup()
	{
		if(popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();

		// Same lazy inflate-and-reuse pattern as displayContextPopup, but for the main menu
		// layout.
		if(popupMenu == null)
		{
			LayoutInflater inflater = LayoutInflater.from(MasterActivity.this);
			popupMenu = inflater.inflate(R.layout.menu_courselets, null);

			ActionbarUtility.setMenu(popupMenu);

			LinearLayout menuHolder = (LinearLayout) popupMenu.findViewById(R.id.menuList);

			for(int i = 0; i < menuHolder.getChildCount(); ++i)
			{
				View menuItem = menuHolder.getChildAt(i);

				if(menuItem instanceof CustomMenuItem)
				{
					menuItem.setOnClickListener(menuClickListener);
					((CustomMenuItem) menuItem).hideCircularBackground();
					menuItem.setOnLongClickListener(menuLongClickListener);
				}
			}

			messengerItem = (CustomMenuItem) popupMenu.findViewById(R.id.action_messenger);

			// Gives the freshly inflated messenger item the last known count; after that,
			// updateBadges keeps it current.
			if(messengerItem != null)
				messengerItem.setBadge(openMessages);
		}

		popupWindow = new PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setFocusable(true);
		popupWindow.setElevation(5);

		// Trying to find root container to position relative to
		View rootView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);

		// No offset, so the main menu sits flush in the top-end corner.
		int marginX = 0;
		int marginY = 0;

		popupWindow.setAnimationStyle(R.style.popup_window_animation);

		popupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.END, marginX, marginY);
	}

	/**
	 * Updates the message counter in the toolbar
	 */

	public void updateBadges()
	{
		// Update badge numbers

		openMessages = MessengerDataLoader.getTotalMessageCount();

		// Both badges show the same total; either view may be null until the options menu or the
		// main popup has been built.
		if(overflowMenuItem != null)
			overflowMenuItem.setBadge(openMessages);

		if(messengerItem != null)
			messengerItem.setBadge(openMessages);
	}

	/**
	 * Checks, if there is permission to write to and read from external storage
	 */

	public void checkPermission()
	{
		// From Android 13 on, storage access is treated as granted without a check or prompt.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			hasPermission = true;

			return;
		}

		int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		hasPermission = (hasWritePermission == PackageManager.PERMISSION_GRANTED);

		if(!hasPermission)
		{
			String message = Translator.getTranslation("permission_filestorage_question");
			String okButton = Translator.getTranslation("alert_ok");

			// The dialog can't be cancelled, so the only way out is the system request, whose
			// answer arrives in onRequestPermissionsResult.
			AlertDialog permissionDialog = new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(okButton, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ActivityCompat.requestPermissions(
									MasterActivity.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									REQUEST_WRITE_STORAGE
							);
						}
					})
					.setCancelable(false)
					.create();

			permissionDialog.show();
		}
	}

	/**
	 * Returns 0 when nothing is needed (before Android 13, or already granted), 1 when the request
	 * was just started, and 2 when the permission is missing but was already asked for.
	 */
	public int checkMessagingPermission()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			boolean messagePermissionRequested = KeyValueStorage.getBooleanSetting(this, "checkNotificationPermission", false);

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			{
				if(!messagePermissionRequested)
				{
					// The flag is stored before requesting, so the system prompt is shown at most
					// once while the setting persists.
					KeyValueStorage.storeBooleanSetting(this, "checkNotificationPermission", true);

					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
					return 1;
				}

				return 2;
			}
		}

		return 0;
	}

	/**
	 * Is triggered, if user allowed or denied writing and reading from storage
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch(requestCode)
		{
			case REQUEST_WRITE_STORAGE:
				// An empty grantResults array, as for an interrupted request, counts as denied.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					hasPermission = true;
				}
				else
				{
					Toast.makeText(MasterActivity.this, Translator.getTranslation("permission_toast_no_access"), Toast.LENGTH_LONG).show();
					// Without storage access the activity closes after the toast.
					finish();
				}

				break;
		}
    }

	public boolean checkWifiOnAndConnected()
	{
		WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Returns false when the Wi-Fi adapter is off.
		if(wifiMgr.isWifiEnabled())
		{ // Wi-Fi adapter is ON
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

			// Already connected or trying to connect
			if(wifiInfo.getNetworkId() != -1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
				return true;
		}

		return false;
	}

	// ##############################################################################################
	// #
	// #        Api communication
	// #
	// ##############################################################################################

	/**
	 * ApiReceiver which directs the call to methods as in old ActionListner
	 */
	ApiReceiver mApiReceiver = new ApiReceiver()
	{
		@Override
		public void onSuccess(Intent result)
		{
			onApiSuccess(result);
		}

		@Override
		public void onFailed(Intent result)
		{
			onApiFailed(result);
		}

		@Override
		public void onAnyResult(Intent result)
		{
			onAnyApiResult(result);
		}
	};

	protected IntentFilter getApiIntentFilter()
	{
		// These are the actions the base handlers understand; subclasses override this to add
		// their own, usually starting from this filter.
		IntentFilter filter = new IntentFilter("ACTION_LOGOUT");
		filter.addAction("ACTION_GET_URL_AUTOLOGIN");
		filter.addAction("ACTION_GET_URL_AUTOLOGIN_INTERN");
		filter.addAction("ACTION_GET_EMAIL_STATE");

		return filter;
	}

	/**
	 * Is called for any result of an API call
	 *
	 * @param result The result intent
	 *               Mostly gets overloaded in subclasses
	 */
	public void onAnyApiResult(Intent result)
	{
		// Optional, gets only called when any result occurs
	}

	/**
	 * Handles the success of an API call
	 *
	 * @param result The result intent
	 *               Mostly gets overloaded in subclasses
	 */
	public void onApiSuccess(Intent result)
	{
		// Results without an action can't be routed and are ignored.
		if(result.getAction() == null)
			return;

		switch(result.getAction())
		{
			case "ACTION_LOGOUT":
			{
				logoutSucceeded(false);
				break;
			}

			case "ACTION_GET_URL_AUTOLOGIN_INTERN":
			{
				// A result without the URL extra opens nothing.
				if(!result.hasExtra("EXTRA_STRING_VAR"))
					break;

				// Open intern url in a menu webview
				openInAppBrowser(
						result.getStringExtra("EXTRA_STRING_VAR"),
						"MENU_CONFIRMATION_REQUEST"
				);

				break;
			}

			case "ACTION_GET_URL_AUTOLOGIN":
			{
				if(!result.hasExtra("EXTRA_STRING_VAR"))
					break;

				// Open external url in default browser
				openBrowser(result.getStringExtra("EXTRA_STRING_VAR"));

				break;
			}

			case "ACTION_GET_EMAIL_STATE":
			{
				// The email state affects the menu, so it is rebuilt and the texts are refreshed.
				invalidateOptionsMenu();

				updateTranslations();
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Handles errors of the API and parses the result into the error parameter
	 *
	 * @param result The result intent
	 *               Mostly gets overloaded in subclasses
	 */
	public void onApiFailed(final Intent result)
	{
		if(result.getAction() == null)
			return;

		// A missing error extra is replaced by a default ApiError, so logoutFailed and handleError
		// receive a non-null error from here.
		ApiError error = result.getParcelableExtra("EXTRA_ERROR");

		if(error == null)
			error = new ApiError();

		switch(result.getAction())
		{
			case "ACTION_LOGOUT":
			{
				logoutFailed(error);
				break;
			}
			default:
			{
				handleError(error, result);
				break;
			}
		}
	}

	public void handleError(ApiError error, final Intent intent)
	{
		// For error code 0, Retry hands the received intent, which keeps the request's action and
		// extras, back to the ApiHandler.
		if(error.getErrorCode() == 0)
		{
			new AlertDialog
					.Builder(this)
					.setMessage(error.getErrorString(this))
					.setPositiveButton(R.string.alert_retry, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ApiHandler.getInstance(MasterActivity.this).requestIntent(intent);
						}
					})
					.setNegativeButton(R.string.ALERT_VIEW_CANCEL, null)
					.create()
					.show();

			return;
		}

		// An invalid login clears the stored credentials and sends the user to the login screen,
		// except when the failing request was a password change.
		if(error.isLoginInvalid() && !"ACTION_CHANGE_PASSWORD".equals(intent.getAction()))
		{
			Toast.makeText(this, error.getErrorString(this), Toast.LENGTH_LONG).show();

			// Remove login information as they are no longer valid
			LoginStore.getInstance(this).removeAllLoginInformation();

			Intent i = new Intent(this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		}
		else if(error.isAccessDenied())
		{
			// No error message shown here
		}
		else if(error.isNotLoggedIn())
		{
			// Counts of 0 or 1 stay silent; the toast appears once ApiHandler's static retry
			// counter is above 1.
			if(ApiHandler.numberOfRetries > 1)
			{
				// Only show the message after repeated failures
				Toast.makeText(this, error.getErrorString(this), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, error.getErrorString(this), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Method which should be overloaded when a successful logout occured.
	 *
	 * As the logout button and logout method is only added to MasterActivity
	 * the closeOnly variable shows, if an login activity should be started or not.
	 *
	 * @param closeOnly true, if just the current activity should get finished without loading an new one
	 */

	public void logoutSucceeded(boolean closeOnly)
	{
		MessengerDataLoader.updateInterval = 10;

		// The translated text is used when the key exists; otherwise the string resource is the
		// fallback.
		Toast.makeText(
				this,
				Translator.getOptionalTranslation("logout_success_message", getString(R.string.activityLogout_Success_Toast)),
				Toast.LENGTH_LONG
		).show();

		// Remove login information
		LoginStore.getInstance(this).removeAllLoginInformation();

		Log.i("Logout", "called with close: " + closeOnly);

		// Direct to login activity
		if(!closeOnly)
		{
			// CLEAR_TOP removes activities above an existing login activity in its task, so it
			// comes to the front instead of stacking on old screens.
			Intent i = new Intent(this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(i);
		}

		// The current activity finishes whether or not a login screen was started.
		finish();
	}

	/**
	 * Method which should be overloaded when a logout failed.
	 *
	 * @param error If an ApiError occured, it gets parsed into the method.
	 *              Check first for null, as null is a valid parameter!
	 */
	public void logoutFailed(ApiError error)
	{
		// The connectivity check comes first, so an offline device gets the network message even
		// when an error is present.
		if(!NetworkUtility.isConnected(this))
		{
			Toast.makeText(this,
				Translator.getOptionalTranslation("NETWORK_Error", getString(R.string.NETWORK_Error)),
				Toast.LENGTH_LONG).show();
		}
		else if(error != null)
		{
			Toast.makeText(this, error.getErrorString(this), Toast.LENGTH_LONG).show();
		}
		else
		{
			// Reached only when a caller passes null; onApiFailed always passes a non-null error.
			Toast.makeText(this, getString(R.string.SOAP_errno_notfound), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens an external link in the default web browser
	 *
	 * @param url The url, which should be opened
	 */
	public void openBrowser(String url)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK starts the external browser in its own task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		i.setData(Uri.parse(url));

		try
		{
			startActivity(i);
		}
		catch(ActivityNotFoundException e)
		{
			// When no installed app can open the URL, a toast is shown instead of letting the
			// exception end the activity.
			Toast.makeText(this, getString(R.string.info_no_activity), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens an internal url within the in-app web browser
	 *
	 * @param location The location to be opened
	 * @param title The title of the web browser
	 */
	public void openInAppBrowser(String location, String title)
	{
		Intent intent = new Intent(this, WebBrowserActivity.class);

		// WebBrowserActivity reads these extras; PARAM_CLOSE is always true from this method.
		intent.putExtra("PARAM_START_URL", location);
		intent.putExtra("PARAM_TITLE", title);
		intent.putExtra("PARAM_CLOSE", true);

		startActivity(intent);
	}
}
