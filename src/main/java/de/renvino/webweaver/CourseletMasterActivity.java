package de.renvino.webweaver;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletJavascriptInterface;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletLoadingReceiver;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.List;

/**
 * Base of the course screens. A courselet opens in a WebView layer (R.layout.activity_courselet)
 * laid over the screen; while it is shown its toolbar is the action bar, and back closes it.
 */
public class CourseletMasterActivity extends MasterActivity {

    public List<CourseletSection> sectionArray;

    /**
     * Hides the bookmark item of the context menu.
     */
    public boolean hideBookmarkItem = false;

    /**
     * Postpones the sync of new results until the courselet is closed.
     */
    public boolean delaySync = false;

    View courseletView;
    CourseletLoadingReceiver loadingReceiver;

    // The screen's own toolbar, kept while the courselet's toolbar is the action bar
    Toolbar screenToolbar;
    TextView screenToolbarTitle;
    String screenTitleKey;
    int screenDisplayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sectionArray = StructureLoader.getInstance().getSections();
    }

    @Override
    protected void onDestroy() {
        if (loadingReceiver != null)
            loadingReceiver.unregisterReceiver(this, loadingReceiver);

        super.onDestroy();
    }

    /**
     * Shows the courselet, after downloading it when it is not there yet.
     *
     * @param pageId page to jump to, or null for the start page
     */
    public void openCourselet(final String courseletId, final String pageId) {
        final Courselet courselet = StructureLoader.getInstance().getCourselet(courseletId);

        new SavedData(this).setLastCourseletId(courseletId);

        CourseletLoader loader = CourseletLoader.getInstance(this);

        if (loader.isLoaded(courselet)) {
            showCourselet(courselet, pageId);
            return;
        }

        showSpinner();

        loadingReceiver = new CourseletLoadingReceiver() {
            @Override
            protected void onCourseletLoaded(String courseletIdent) {
                if (courseletIdent.equals(courseletId)) {
                    unregisterReceiver(CourseletMasterActivity.this, this);
                    loadingReceiver = null;
                    hideSpinner();
                    showCourselet(courselet, pageId);
                }
            }

            @Override
            protected void onCourseletError(String courseletIdent) {
                if (courseletIdent.equals(courseletId)) {
                    unregisterReceiver(CourseletMasterActivity.this, this);
                    loadingReceiver = null;
                    hideSpinner();
                    showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("network_error"));
                }
            }
        };
        CourseletLoadingReceiver.registerReceiver(this, loadingReceiver);

        loader.addCourselet(courselet);
    }

    void showCourselet(Courselet courselet, String pageId) {
        if (courseletView != null)
            closeCourselet();

        courseletView = getLayoutInflater().inflate(R.layout.activity_courselet, null);
        addContentView(courseletView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebView webView = courseletView.findViewById(R.id.webCourselet);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(new CourseletJavascriptInterface(this, courselet), CourseletJavascriptInterface.NAME);

        String url = Uri.fromFile(CourseletLoader.getInstance(this).getCourseletFile(courselet)).toString();
        webView.loadUrl(pageId == null ? url : url + "#" + pageId);

        // The courselet's toolbar takes over the action bar and the menu
        screenToolbar = toolbar;
        screenToolbarTitle = toolbarTitle;
        screenTitleKey = toolbarTitleKey;
        screenDisplayOptions = getSupportActionBar().getDisplayOptions();

        toolbar = courseletView.findViewById(R.id.toolbar);
        toolbarTitle = courseletView.findViewById(R.id.textToolbarTitle);
        toolbarTitleKey = courselet.getTitle();
        toolbarTitle.setText(Translator.getTranslation(toolbarTitleKey));

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    void closeCourselet() {
        WebView webView = courseletView.findViewById(R.id.webCourselet);
        ((ViewGroup) courseletView.getParent()).removeView(courseletView);
        webView.destroy();
        courseletView = null;

        toolbar = screenToolbar;
        toolbarTitle = screenToolbarTitle;
        toolbarTitleKey = screenTitleKey;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(screenDisplayOptions);

        if (delaySync) {
            delaySync = false;
            CourseletLoader.getInstance(this).syncProgress();
        }

        updateTranslations();
    }

    /**
     * Back closes the courselet first, then the framework fragments on the back stack (such as
     * the finished list or the tutor's profile), then the screen.
     */
    @Override
    public void onBackPressed() {
        if (courseletView != null)
            closeCourselet();
        else if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    /**
     * While a courselet is shown, a screen title is kept for the screen's own toolbar.
     */
    @Override
    public void setToolbarTitleKey(String titleKey) {
        if (courseletView != null)
            screenTitleKey = titleKey;
        else
            super.setToolbarTitleKey(titleKey);
    }

    /**
     * Opens the courselet opened last, or the first one of the first section.
     */
    public void continueLearning() {
        String courseletId = new SavedData(this).getLastCourseletId();

        if ("".equals(courseletId))
            courseletId = sectionArray.get(0).getUnits().get(0).getCourselets().get(0).getId();

        openCourselet(courseletId, null);
    }

    public void setHideBookmarkItem(boolean hide) {
        hideBookmarkItem = hide;
    }

    @Override
    public void displayContextPopup() {
        super.displayContextPopup();

        bookmarkItem.setVisibility(hideBookmarkItem ? View.GONE : View.VISIBLE);
    }
}
