package de.renvino.webweaver.courselets;

import android.webkit.JavascriptInterface;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;

/**
 * The bridge of a shown courselet page, known to the page as window.Courselet. The courselet
 * runtime calls Courselet.reportResult(pageId, score, scoreMax) when a page is answered.
 */
public class CourseletJavascriptInterface {

    public static final String NAME = "Courselet";

    CourseletMasterActivity activity;
    Courselet courselet;

    public CourseletJavascriptInterface(CourseletMasterActivity activity, Courselet courselet) {
        this.activity = activity;
        this.courselet = courselet;
    }

    /**
     * Stores the page's result (runs on the WebView's bridge thread). An answered page makes the
     * courselet started and completed, as the server counts it.
     */
    @JavascriptInterface
    public void reportResult(String pageId, int score, int scoreMax) {
        CourseletDetailResult detail = CourseletDetailResult.findByCourseletIdLoginAndPage(
                courselet.getLogin(), courselet.getId(), pageId);
        detail.setScore(score);
        detail.setScoreMax(scoreMax);
        detail.setExisting(true);
        detail.update();

        CourseletResult result = CourseletResult.findByCourseletIdAndLogin(courselet.getLogin(), courselet.getId());
        result.setStarted(true);
        result.setCompleted(true);
        result.save();

        // The sync waits for the courselet to close when delaySync is set
        if (!activity.delaySync) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CourseletLoader.getInstance(activity).syncProgress();
                }
            });
        }
    }
}
