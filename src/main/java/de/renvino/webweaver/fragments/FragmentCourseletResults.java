/*
 * Shows a learner's badges in width-based rows and lists the test results of each section, with
 * options to delete results. onCreateView binds the layouts, registers a local receiver and starts
 * a progress sync. updateTranslations ends in updateLayout, which runs fillBadges and then
 * fillUnits; fillUnits reads the structureLoader field that fillBadges sets, so that order must
 * hold. A delete click stores its target in selectedSection, selectedCourselet and loginForDelete.
 * A confirmation dialog then calls startDeletion, which hands the target to CourseletLoader and
 * syncs, and the receiver hides the spinner and redraws when the broadcast arrives.
 */
package de.renvino.webweaver.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.StartAppActivity;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLearnLevel;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.courselets.json.Badge;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.Utility;
import de.renvino.webweaver.view.StyledTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment showing the earned badges and the test results per section
 * 
 */
public class FragmentCourseletResults extends MasterFragment implements View.OnClickListener {

	/**
	 * Local broadcast action, sent when a sync stored results or a deletion ended, that ends the
	 * deletion spinner and triggers a redraw.
	 */
	public static final String BROADCAST_DELETE_FINISHED = "BROADCAST_DELETE_FINISHED";

	/**
	 * Badge rows by group: layoutBadges takes "L1." badges and "L" badges without a dot,
	 * layoutBadges2 takes the other dotted "L" badges, and the two level rows take badges of the
	 * first two configured levels.
	 */
	LinearLayout layoutBadges;
	LinearLayout layoutBadges2;
	LinearLayout layoutBadgesLevel1;
	LinearLayout layoutBadgesLevel2;
	LinearLayout layoutBadgesSounds;
	LinearLayout layoutBadgesSpecials;
	LinearLayout layoutSections;

	LayoutInflater layoutInflater;

	TextView listHeader;

	SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Assigned in fillBadges and read by fillUnits, so fillUnits depends on fillBadges having run
	 * first.
	 */
	StructureLoader structureLoader;
	List<CourseletSection> sections;

	/**
	 * A value of -1 makes startDeletion delete the single courselet in selectedCourselet for
	 * loginForDelete; 0 or more is an index into sections, taken from the list as of the last
	 * fillUnits.
	 */
	int selectedSection = -1;
	String selectedCourselet = null;
	String loginForDelete = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_courseletresults, container, false);

		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutBadges = mView.findViewById(R.id.layoutResults);
		layoutBadges2 = mView.findViewById(R.id.layoutResults2);
		layoutBadgesSpecials = mView.findViewById(R.id.layoutResultsSpecial);
		layoutBadgesSounds = mView.findViewById(R.id.layoutResultsSounds);
		layoutBadgesLevel1 = mView.findViewById(R.id.layoutResultsLevel1);
		layoutBadgesLevel2 = mView.findViewById(R.id.layoutResultsLevel2);
		layoutSections = mView.findViewById(R.id.layoutSections);

		swipeRefreshLayout = mView.findViewById(R.id.swipeRefresh);
		// The indicator is stopped right after the sync is started, so it does not wait for the
		// sync, and the layout is redrawn from what is stored at that moment.
		swipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						CourseletLoader.getInstance(getActivity()).syncProgress();
						swipeRefreshLayout.setRefreshing(false);
						updateLayout();
					}
				}
		);

		// The level rows and their headings are made visible only for configured levels, and at
		// most two; fillBadges hides them again if they stay empty.
		if (StartAppActivity.COURSELET_LEVEL!=null) {
			if (StartAppActivity.COURSELET_LEVEL.length>0) {
				layoutBadgesLevel1.setVisibility(View.VISIBLE);
				mView.findViewById(R.id.textSuccessLevel1).setVisibility(View.VISIBLE);
			}
			if (StartAppActivity.COURSELET_LEVEL.length>1) {
				layoutBadgesLevel2.setVisibility(View.VISIBLE);
				mView.findViewById(R.id.textSuccessLevel2).setVisibility(View.VISIBLE);
			}
		}

		listHeader = mView.findViewById(R.id.textLectionsTests);

		// updateTranslations ends in updateLayout, so this draws badges and sections once before
		// the sync below is started.
		updateTranslations();

		// Unregistered in onDestroy, so the receiver lives as long as the fragment and not just
		// its view.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeleteFinishedReceiver,
				new IntentFilter(BROADCAST_DELETE_FINISHED));

		CourseletLoader.getInstance(getActivity()).syncProgress();

		return mView;

	}

	/**
	 * Update static texts in fragment
	 *
	 */
	@Override
	public void updateTranslations() {

		super.updateTranslations();

		translateTextView(R.id.textSuccessLection2, "results_success_lections_2");
		translateTextView(R.id.textSuccessSpecial, "results_success_specials");
		translateTextView(R.id.textSuccessSounds, "results_success_sounds");
		translateTextView(R.id.textSuccessLection, "results_success_lections");
		translateTextView(R.id.textLectionsTests, "results_lections_tests");

		if (StartAppActivity.COURSELET_LEVEL!=null) {
			if (StartAppActivity.COURSELET_LEVEL.length>0) {
				// getLevelTitle returns an empty string for an unknown ident, which is then passed
				// on as the translation key.
				translateTextView(R.id.textSuccessLevel1, getLevelTitle(StartAppActivity.COURSELET_LEVEL[0]));
			}
			if (StartAppActivity.COURSELET_LEVEL.length>1) {
				translateTextView(R.id.textSuccessLevel2, getLevelTitle(StartAppActivity.COURSELET_LEVEL[1]));
			}
		}

		updateLayout();

	}

	/**
	 * Get the title for the given learn level.
	 *
	 * @param levelIdent Identifier of the level
	 */
	private String getLevelTitle(String levelIdent) {

		// Linear search over the loader's levels comparing idents; the first match wins, and "" is
		// returned when none matches.
		for (int i=0; i<StructureLoader.getInstance().getLevels().size(); i++) {
			if (StructureLoader.getInstance().getLevels().get(i).getIdent().equals(levelIdent)) {
				return StructureLoader.getInstance().getLevels().get(i).getTitle();
			}
		}

		return "";

	}

	/**
	 * Refresh badges, sections etc.
	 */
	public void updateLayout() {
		fillBadges();
		fillUnits();
	}

	/**
	 * Only badges are rebuilt, since the number of badges per row depends on the current screen
	 * width.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);

		fillBadges();

	}

	/**
	 * Sort the badges into their groups and fill them into the layouts
	 */
	public void fillBadges() {

		structureLoader = StructureLoader.getInstance();
		// Section progress is recomputed here, before fillUnits reads getProgress for the bars and
		// the delete button.
		structureLoader.updateSectionProgress();

		List<Badge> badges = structureLoader.getBadges();
		List<Badge> badgesLection = new ArrayList<>();
		List<Badge> badgesLection2 = new ArrayList<>();
		List<Badge> badgesSpecials = new ArrayList<>();
		List<Badge> badgesSounds = new ArrayList<>();
		ArrayList<Badge> badgesLevel1 = new ArrayList<>();
		ArrayList<Badge> badgesLevel2 = new ArrayList<>();

		// Grouping by the courselet's badge string, for example: "L1.3" goes to lections, "L2.1"
		// to lections 2, "L5" to lections, "C_x" to sounds, and a missing courselet or badge to
		// specials.
		for (int i=0; i<badges.size(); i++) {

			Courselet courselet = StructureLoader.getInstance().getCourselet(badges.get(i).getCourseletId());

			if (courselet!=null && courselet.getBadge()!=null) {

				if (courselet.getBadge().startsWith("L")) {

					if (courselet.getBadge().contains(".")) {

						if (courselet.getBadge().startsWith("L1.")) {
							badgesLection.add(badges.get(i));
						} else {
							badgesLection2.add(badges.get(i));
						}

					} else {
						badgesLection.add(badges.get(i));
					}

				} else if (courselet.getBadge().startsWith("C_")) {

					badgesSounds.add(badges.get(i));

				} else {

					if (StartAppActivity.COURSELET_LEVEL!=null && StartAppActivity.COURSELET_LEVEL.length>0) {

						List<Badge>[] badgeLists = new List[] { badgesLevel1, badgesLevel2 };

						boolean inLevel = false;

						// Only the first two levels have a row; badges of further levels are specials.
						for (int j=0; j<StartAppActivity.COURSELET_LEVEL.length && j<badgeLists.length; j++) {

							String levelIdentifier = StartAppActivity.COURSELET_LEVEL[j];
							// Takes the last two characters of the level ident, so each ident must
							// have at least two characters or substring throws; an ident ending in
							// "02" matches badges "02.x" and "B_02.x".
							String levelNumber = levelIdentifier.substring(levelIdentifier.length()-2);

							// The loop does not stop at a match, so a badge that matches both
							// levels is added to both rows.
							if (courselet.getBadge().startsWith(levelNumber+".") ||
									courselet.getBadge().startsWith("B_"+levelNumber+".")) {

								badgeLists[j].add(badges.get(i));
								inLevel = true;

							}

						}

						// Badges without a matching level among the first two end up in specials.
						if (!inLevel) {
							badgesSpecials.add(badges.get(i));
						}


					} else {
						badgesSpecials.add(badges.get(i));
					}
				}

			} else {
				badgesSpecials.add(badges.get(i));
			}

		}

		fillBadgesIntoLayout(badgesLection, layoutBadges);
		fillBadgesIntoLayout(badgesLection2, layoutBadges2);
		fillBadgesIntoLayout(badgesSpecials, layoutBadgesSpecials);
		fillBadgesIntoLayout(badgesSounds, layoutBadgesSounds);
		fillBadgesIntoLayout(badgesLevel1, layoutBadgesLevel1);
		fillBadgesIntoLayout(badgesLevel2, layoutBadgesLevel2);

		// Headings are only hidden here, never shown again, so a hidden heading stays hidden until
		// the view is recreated; the specials and sounds headings are never hidden.
		if (layoutBadges.getChildCount()==0) {
			mView.findViewById(R.id.textSuccessLection).setVisibility(View.GONE);
		}

		if (layoutBadges2.getChildCount()==0) {
			mView.findViewById(R.id.textSuccessLection2).setVisibility(View.GONE);
		}

		if (layoutBadgesLevel1.getChildCount()==0) {
			mView.findViewById(R.id.textSuccessLevel1).setVisibility(View.GONE);
		}

		if (layoutBadgesLevel2.getChildCount()==0) {
			mView.findViewById(R.id.textSuccessLevel2).setVisibility(View.GONE);
		}

	}

	/**
	 * Fill a list of badges into given layout.
	 *
	 * @param badges List of badges
	 * @param layout Target layout
	 */
	public void fillBadgesIntoLayout(List<Badge> badges, LinearLayout layout) {

		layout.removeAllViews();

		// Items per row is the screen width in dp divided by 80; for example, a 360 dp screen
		// gives 4.5, truncated to 4.
		int itemWidthInDp = 80;
		float screenWidth = Utility.getScreenWidth(getActivity());
		float screenWidthInDp = Utility.dpFromPx(getActivity(),screenWidth);
		int itemsPerRow = (int) (screenWidthInDp / itemWidthInDp);

		LinearLayout layoutRow = null;

		int rowCount = 0;

		for (int i=0; i<badges.size(); i++) {

			int badgeResource = Utility.getResourceFromFileName(badges.get(i).getImageCompleted());

			// Badges without a completed image are skipped and do not count in rowCount, so they
			// leave no gap in a row.
			if (badgeResource>0) {

				// A new row starts every itemsPerRow counted badges; with weightSum equal to
				// itemsPerRow and weight 1 per badge, a last row with 1 of 4 keeps its badge at a
				// quarter width.
				if (rowCount % itemsPerRow == 0) {
					layoutRow = new LinearLayout(getActivity());
					layoutRow.setOrientation(LinearLayout.HORIZONTAL);
					layoutRow.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					layoutRow.setWeightSum(itemsPerRow);
					layout.addView(layoutRow);
				}

				boolean collected = false;

				if (badges.get(i).getCourseletId()!=null) {
					CourseletDetailResult detailResult = CourseletDetailResult.findByCourseletIdLoginAndPage(
							badges.get(i).getLogin(),
							badges.get(i).getCourseletId(),
							null);
					// A badge counts as collected once a stored detail result of its login and
					// courselet exists (is done, not only assigned). Only collected badges get the
					// click listener.
					if (detailResult.getExisting()) {
						collected = true;
					}
				}

				LinearLayout layoutBadge = (LinearLayout) layoutInflater.inflate(R.layout.badge, layout, false);
				// The courselet id tag is what onClick's badge branch reads to open the courselet.
				layoutBadge.setTag(badges.get(i).getCourseletId());
				layoutBadge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
				layoutRow.addView(layoutBadge);

				ImageView imageView = layoutBadge.findViewById(R.id.imageView);
				StyledTextView textView = layoutBadge.findViewById(R.id.textView);
				textView.setText(Translator.getTranslation(badges.get(i).getTitle()));

				if (collected) {
					imageView.setImageResource(badgeResource);
					layoutBadge.setOnClickListener(this);
				} else {
					imageView.setImageResource(Utility.getResourceFromFileName(badges.get(i).getImageDisabled()));
				}

				rowCount++;

			}

		}

	}

	/**
	 * Get unit's test results and add them to layout.
	 */
	public void fillUnits() {

		// Reads the loader stored by fillBadges rather than fetching the instance again.
		sections = structureLoader.getSections();

		layoutSections.removeAllViews();
		// Level titles are inserted only when a section's level differs from the previous one,
		// starting from 0; for levels 0, 0, 1, 1, one title appears before the first level-1
		// section. The level number is also used as an index into getLevels.
		int level = 0;

		for (int i = 0; i < sections.size(); i++) {

			// When levels are configured, sections with level -1 are left out.
			if (StartAppActivity.COURSELET_LEVEL==null ||
					sections.get(i).getLevel()>-1) {

				if (sections.get(i).getLevel() != level &&
						StructureLoader.getInstance().getLevels() != null) {

					level = sections.get(i).getLevel();

					TextView textTitle = new TextView(new ContextThemeWrapper(getActivity(), R.style.TextTitle));
					textTitle.setText(Translator.getTranslation(
							StructureLoader.getInstance().getLevels().get(level).getTitle()));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, (int) Utility.pxFromDp(getActivity(), 40), 0, 0);
					textTitle.setLayoutParams(layoutParams);
					layoutSections.addView(textTitle);

				}

				RelativeLayout layoutItem = (RelativeLayout) layoutInflater.inflate(R.layout.list_item_coursesection_progress,
						layoutSections, false);
				layoutSections.addView(layoutItem);

				TextView textTitle = layoutItem.findViewById(R.id.textTitle);
				textTitle.setText(Translator.getTranslation(sections.get(i).getTitle()));

				ImageView imageIcon = layoutItem.findViewById(R.id.imageIcon);
                imageIcon.setImageResource(Utility.getResourceFromFileName(sections.get(i).getImage()));

				ProgressBar progressBar = layoutItem.findViewById(R.id.progressBar);
				// Progress is a fraction scaled to the bar; 0.5 becomes 50.
				progressBar.setProgress((int) (sections.get(i).getProgress() * 100));

				LinearLayout layoutDetails = layoutItem.findViewById(R.id.detailLayout);

				// The delete-all button appears only once the section is above 0.99 progress; its
				// tag is the section index that onClick passes to startDeletion.
				if (sections.get(i).getProgress()>0.99) {

					TextView buttonDelete = layoutItem.findViewById(R.id.buttonDelete);
					buttonDelete.setVisibility(View.VISIBLE);
					buttonDelete.setText(Translator.getTranslation("status_delete_all_results"));

					buttonDelete.setTag(i);
					buttonDelete.setOnClickListener(this);

				}

				for (int j = 0; j < sections.get(i).getUnits().size(); j++) {

					CourseletUnit unit = sections.get(i).getUnits().get(j);

					// Only TEST and ABSCHLUSSTEST units are listed, and only the unit's first
					// courselet is evaluated.
					if (unit.getType().equals("TEST") ||
							unit.getType().equals("ABSCHLUSSTEST")) {

						RelativeLayout layoutTest = (RelativeLayout) layoutInflater.inflate(R.layout.list_item_coursesection_test,
								layoutDetails, false);
						TextView textSubTitle = layoutTest.findViewById(R.id.textTitle);
						textSubTitle.setText(Translator.getTranslation(unit.getTitle()));
						layoutDetails.addView(layoutTest);

						if (unit.getCourselets().size() > 0) {

							List<CourseletDetailResult> testResults = CourseletDetailResult.getResultDetails(sections.get(i).getLogin(),
									unit.getCourselets().get(0).getId());
							CourseletResult result = CourseletResult.findByCourseletIdAndLogin(sections.get(i).getLogin(),
									unit.getCourselets().get(0).getId());

							// Scores and maximums are summed over all detail results of the test,
							// and one existing detail result is enough to mark the test as done.
							int answersMax = 0, answersGiven = 0;
							boolean resultExist = false;

							if (testResults != null) {

								for (int k = 0; k < testResults.size(); k++) {

									if (testResults.get(k).getExisting()) {
										resultExist = true;
									}

									answersGiven += testResults.get(k).getScore();
									answersMax += testResults.get(k).getScoreMax();

								}

							}

							// A stored result that is not started hides the test's result even if
							// detail rows exist.
							if (result != null && !result.getStarted()) {
								resultExist = false;
							}

							// When answersMax is 0 this division gives NaN or infinity, which is
							// why the success check tests answersMax first. For example, 7 of 10
							// gives 70 and the right icon, while 5 of 10 gives 50 and the red
							// wrong icon.
							double percent = answersGiven * 100.0 / answersMax;

							if (resultExist) {

								ImageView imageDelete = layoutTest.findViewById(R.id.imageDelete);
								// Keyed tags carry the courselet id and login, which onClick
								// copies into the deletion fields.
								imageDelete.setTag(R.id.courselet_id, unit.getCourselets().get(0).getId());
								imageDelete.setTag(R.id.courselet_login, sections.get(i).getLogin());
								imageDelete.setOnClickListener(this);
								imageDelete.setVisibility(View.VISIBLE);

								ImageView imageViewSuccess = layoutTest.findViewById(R.id.imageFinished);

								TextView textViewProgress = layoutTest.findViewById(R.id.textProgress);
								textViewProgress.setText(String.format(Locale.getDefault(), "%.0f %%", percent));

								if (answersMax > 0 && percent >= 60) {
									imageViewSuccess.setImageResource(R.drawable.ex_right);
								} else {
									imageViewSuccess.setImageResource(R.drawable.ex_wrong);
									imageViewSuccess.setColorFilter(new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.ErrorRed),
											PorterDuff.Mode.SRC_IN));
								}

							}

						}

					}

				}

			}

		}
	}

	@Override
	public void onClick(View v) {

		// The click source is told apart by view id: the section delete button, the single-test
		// delete icon, and otherwise a collected badge.
		if (v.getId() == R.id.buttonDelete) {
			selectedCourselet = null;
			// Clearing the courselet and setting the index sends startDeletion down the section
			// path.
			selectedSection = Integer.valueOf(v.getTag().toString());
			confirmDeleteResults();
		} else if (v.getId() == R.id.imageDelete) {
			selectedCourselet = v.getTag(R.id.courselet_id).toString();
			loginForDelete = v.getTag(R.id.courselet_login).toString();
			// -1 sends startDeletion down the single-courselet path.
			selectedSection = -1;
			confirmDeleteCourseletResult();
		} else {

			String id = v.getTag().toString();

			if (id!=null && !id.equals("")) {

				((CourseletMasterActivity) getActivity()).setHideBookmarkItem(true);
				((CourseletMasterActivity) getActivity()).openCourselet(id, null);

			}

		}

	}

	@Override
	public void onPause() {
		// Undoes the setHideBookmarkItem(true) that is set when a badge opens a courselet.
		super.onPause();
		((CourseletMasterActivity) getActivity()).setHideBookmarkItem(false);
	}

	public void confirmDeleteCourseletResult() {

		// Offline, only an error dialog is shown and nothing is stored for deletion.
		if (!NetworkUtility.isConnected(getActivity())) {
			new AlertDialog.Builder(getActivity())
					.setMessage(Translator.getTranslation("network_error"))
					.setPositiveButton(Translator.getTranslation("alert_ok"), null)
					.create().show();
			return;
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(Translator.getTranslation("delete_result_confirm_title"))
				.setMessage(Translator.getTranslation("delete_result_confirm_message"))
				.setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDeletion();
					}
				})
				.setNegativeButton(Translator.getTranslation("alert_cancel"), null)
				.create().show();

	}

	/**
	 * Same flow as confirmDeleteCourseletResult, but for all results of selectedSection.
	 */
	public void confirmDeleteResults() {

		if (!NetworkUtility.isConnected(getActivity())) {
			new AlertDialog.Builder(getActivity())
					.setMessage(Translator.getTranslation("network_error"))
					.setPositiveButton(Translator.getTranslation("alert_ok"), null)
					.create().show();
			return;
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(Translator.getTranslation("delete_section_confirm_title"))
				.setMessage(Translator.getTranslation("delete_section_confirm_message"))
				.setPositiveButton(Translator.getTranslation("alert_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDeletion();
					}
				})
				.setNegativeButton(Translator.getTranslation("alert_cancel"), null)
				.create().show();

	}

	public void startDeletion() {

		// Checked again because the connection may drop while the confirmation dialog is open.
		if (!NetworkUtility.isConnected(getActivity())) {
			new AlertDialog.Builder(getActivity())
					.setMessage(Translator.getTranslation("network_error"))
					.setPositiveButton(Translator.getTranslation("alert_ok"), null)
					.create().show();
			return;
		}

		((MasterActivity) getActivity()).showSpinner();

		// The deletion target is only registered with CourseletLoader here; the syncProgress call
		// below carries it out.
		if (selectedSection>=0) {
			CourseletLoader.getInstance(getActivity()).setSectionToDelete(sections.get(selectedSection));
		} else {
			CourseletLoader.getInstance(getActivity()).setCourseletToDelete(selectedCourselet);
			CourseletLoader.getInstance(getActivity()).setLoginForDelete(loginForDelete);
		}

		((MasterActivity) getActivity()).showSpinner();
		CourseletLoader.getInstance(getActivity()).syncProgress();

	}

	/**
	 * Ends the spinner shown by startDeletion and redraws badges and sections with the data stored
	 * after the sync.
	 */
	BroadcastReceiver mDeleteFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			((MasterActivity) getActivity()).hideSpinner();
			updateLayout();

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteFinishedReceiver);
	}

}
