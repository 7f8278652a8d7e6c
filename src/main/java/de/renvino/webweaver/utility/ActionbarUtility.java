package de.renvino.webweaver.utility;

import android.content.Intent;
import android.view.View;

import de.renvino.webweaver.CourseletMenuActivity;
import de.renvino.webweaver.CourseletStatusActivity;
import de.renvino.webweaver.DataStorageActivity;
import de.renvino.webweaver.EmailActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.MessengerActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.StartBaseActivity;
import de.renvino.webweaver.TutorActivity;
import de.renvino.webweaver.api.requests.UserRequest;

/**
 * The items of the popup menus: which are shown, and what a click on one starts.
 */
public class ActionbarUtility {

    /**
     * Starts the screen or request that belongs to a popup menu item. Other ids do nothing.
     */
    public void startIntentById(int viewId, MasterActivity activity) {
        Class<?> screen = null;

        switch (viewId) {
            case R.id.action_courselets:
                screen = CourseletMenuActivity.class;
                break;
            case R.id.action_status:
                screen = CourseletStatusActivity.class;
                break;
            case R.id.action_tutor:
                screen = TutorActivity.class;
                break;
            case R.id.action_messenger:
                screen = MessengerActivity.class;
                break;
            case R.id.action_email:
                screen = EmailActivity.class;
                break;
            case R.id.action_datastorage:
                screen = DataStorageActivity.class;
                break;
            case R.id.action_confirmation:
                // The answer opens the page in the in-app browser (MasterActivity.onApiSuccess)
                UserRequest.getUrlForAutologinRequest(UserRequest.AUTOLOGIN_URL_CONFIRMATION, true).start(activity);
                break;
            case R.id.action_logout:
                UserRequest.logoutRequest().start(activity);
                break;
            default:
                break;
        }

        if (screen != null) {
            activity.startActivity(new Intent(activity, screen));
        }
    }

    /**
     * Hides the items of the main popup that this build or the user's rights leave out.
     */
    public static void setMenu(View menu) {
        if (!StartBaseActivity.COURSELETS_HAS_TUTOR) {
            menu.findViewById(R.id.action_tutor).setVisibility(View.GONE);
        }
        if (StartBaseActivity.isBoardAndMessagesDisabled) {
            menu.findViewById(R.id.action_messenger).setVisibility(View.GONE);
        }
    }

    /**
     * Prepares the context popup. Its bookmark item is shown; courselet screens hide it through
     * MasterActivity.bookmarkItem where nothing can be bookmarked.
     */
    public static void setContextMenu(View menu) {
        menu.findViewById(R.id.action_bookmark).setVisibility(View.VISIBLE);
    }
}
