/*
 * Runs a one-way onboarding flow whose pages come from the onboarding.json asset and are shown in
 * a ViewPager2 with swiping turned off, so the pager moves only through goNext or the permission
 * result. goNext hands the current page's action to handleAction, which stores the user's choices
 * in SavedData and may drop the push page, ask for the messaging permission, or leave for login or
 * registration; it then advances one page. The pages list is the same object the adapter holds, so
 * removing a page changes what the pager shows, and the dot row must then be rebuilt by
 * addIndicator.
 */
package de.renvino.webweaver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import de.renvino.webweaver.fragments.FragmentOnboarding;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.OnboardingPage;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Showing an onboarding to the user
 */
public class OnboardingActivity extends MasterActivity {

    /**
     * Request code for the registration browser; onActivityResult only acts on results carrying
     * this code.
     */
    private int REQUEST_REGISTER = 74;

    ViewPager2 viewPager;
    LinearLayout pageIndicator;
    SlidingPagerAdapter adapter;
    List<OnboardingPage> pages;
    /**
     * One dot view per page, kept in the same order as pages, so a pager position doubles as a dot
     * index.
     */
    List<View> dots = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // The language page is dropped only when it is the first page and a language is already
        // saved; for example, a saved "de" with page 0 action "select-language" makes the pager
        // open on the next page.
        pages = OnboardingPage.pagesForJson(Utility.jsonArrayFromAsset("onboarding.json", this));
        String language = new SavedData(this).getSelectedLanguage();
        if (language != null && !language.isEmpty() && "select-language".equals(pages.get(0).getAction())) {
            pages.remove(0);
        }
        adapter = new SlidingPagerAdapter(this);
        // The list is set before the adapter is attached, because getItemCount reads pages.size().
        adapter.setPages(pages);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Swiping is off so no page can be passed without its action running through goNext.
        viewPager.setUserInputEnabled(false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                for (int i = 0; i < dots.size(); i++) {
                    if (i == position) {
                        dots.get(i).setBackgroundResource(R.drawable.dot_pi_active);
                    } else {
                        dots.get(i).setBackgroundResource(R.drawable.dot_pi_inactive);
                    }
                }
            }
        });
        pageIndicator = findViewById(R.id.pageIndicator);
        // Runs after pageIndicator is found, because addIndicator adds the dots into it.
        addIndicator();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful registration that returned credentials hands them to LoginActivity and
        // ends onboarding; every other result just goes on to super.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data.hasExtra("PARAM_LOGIN")) {
            // We got the credentials from the WebBrowserActivity. Now start  the LoginActivity and pass those credentials:
            String credentials = data.getStringExtra("PARAM_LOGIN");
            Intent launchNextActivity = new Intent(this, LoginActivity.class);
            launchNextActivity.putExtra("PARAM_LOGIN", credentials);
            startActivity(launchNextActivity);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Moves on one page after the permission dialog answers the notification request, whether
        // or not the permission was granted. The last page stays put.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            if (viewPager.getCurrentItem() < adapter.getItemCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    }

    @Override
    public int checkMessagingPermission() {
        return PackageManager.PERMISSION_GRANTED; // onboarding will handle this - always return granted here
    }

    @Override
    public void checkPermission() {
        // ignore
    }

    /**
     * didConfirm is the user's answer for the current page and is passed to its action;
     * handleAction returns true on every path, so the pager then moves one page on unless it is
     * already on the last page.
     */
    public void goNext(boolean didConfirm) {
        boolean doNavigation = true;
        if (pages.get(viewPager.getCurrentItem()).getAction() != null) {
            doNavigation = handleAction(pages.get(viewPager.getCurrentItem()).getAction(), didConfirm);
        }
        if (doNavigation) {
            if (viewPager.getCurrentItem() < adapter.getItemCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    }


    /**
     * Actions not named in the switch change nothing and still allow the move to the next page.
     */
    private boolean handleAction(String action, boolean didConfirm) {
        SavedData savedData = new SavedData(getApplicationContext());
        switch (action) {
            case "personal-device":
                if (didConfirm) {
                    savedData.setBoolean("ownDevice", true);
                } else {
                    // Declining a personal device also turns push off, and the push question is
                    // taken out of the flow.
                    savedData.setBoolean("ownDevice", false);
                    savedData.setBoolean("pushEnabled", false);
                    for (int i = 0; i < pages.size(); i++) {
                        if (pages.get(i).getAction() != null) {
                            if (pages.get(i).getAction().equals("push-enabled")) {
                                pages.remove(i);
                                adapter.setPages(pages);
                                adapter.notifyItemRemoved(i);
                                // Setting i to the list size ends the loop, so only the first
                                // "push-enabled" page is removed; for example, [personal-device,
                                // push-enabled, goto-login] becomes [personal-device, goto-login].
                                i = pages.size();
                            }
                        }
                    }
                    // The dots are rebuilt so their count matches the shortened page list.
                    addIndicator();
                }
                break;
            case "push-enabled":
                savedData.setBoolean("pushEnabled", didConfirm);
                // Runs the base-class permission check directly, because this class's own
                // checkMessagingPermission only returns granted.
                doCheckMessagingPermission();
                break;
            case "goto-login":
                // Marked before either branch, so StartAppActivity.openLogin sends later starts
                // straight to LoginActivity.
                KeyValueStorage.storeBooleanSetting(this, "KEY_ONBOARDING_SHOWN", true);
                if (didConfirm) {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                } else {
                    String howToJoinUrl = Translator.getTranslation("registration_url");
                    Intent signUpIntent = new Intent(this, WebBrowserActivity.class);
                    signUpIntent.putExtra("PARAM_START_URL", howToJoinUrl);
                    signUpIntent.putExtra("PARAM_TITLE", "registration_title");
                    // Started for a result, so this activity stays open to receive the credentials
                    // in onActivityResult.
                    startActivityForResult(signUpIntent, REQUEST_REGISTER);
                }
                break;
        }

        return true;
    }

    public void doCheckMessagingPermission() {
        super.checkMessagingPermission();
    }

    /**
     * Builds one FragmentOnboarding per position from the shared pages list; getItemCount follows
     * that list as it shrinks.
     */
    private static class SlidingPagerAdapter extends FragmentStateAdapter {
        List<OnboardingPage> pages;

        public SlidingPagerAdapter(@NonNull FragmentActivity activity) {
            super(activity);
        }

        public void setPages(List<OnboardingPage> pages) {
            this.pages = pages;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            FragmentOnboarding fragmentOnboarding = new FragmentOnboarding();
            fragmentOnboarding.setPage(pages.get(position));
            return fragmentOnboarding;
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    private void addIndicator() {
        // Both the list and the layout are cleared first, so a rebuild never leaves stale or
        // doubled dots.
        dots.clear();
        pageIndicator.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            View dot = new View(this);
            // Each dot is a square twice this size with this size as its margin on every side; if
            // the call returns 10, a dot is 20 by 20 with 10 on each side.
            int size = (int) Utility.pxFromDp(this,5);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size * 2, size * 2);
            layoutParams.setMargins(size, size, size, size);
            dot.setLayoutParams(layoutParams);
            // The first dot is always drawn active here, whatever page is current.
            if (i == 0) {
                dot.setBackgroundResource(R.drawable.dot_pi_active);
            } else {
                dot.setBackgroundResource(R.drawable.dot_pi_inactive);
            }
            pageIndicator.addView(dot);
            dots.add(dot);
        }
    }
}
