/*
 * Lists marked courselets under sticky headers, opens one on tap after clearing its unread count,
 * and shows a link to finished results when completed pool results exist for the current user.
 * Taps reach openPosition both through the list listener and through the adapter's own click
 * interface. A local "BROADCAST_DELETE_FINISHED" receiver, registered in onCreateView and
 * unregistered in onDestroy, hides the activity spinner and refreshes the list and link.
 * Pull-to-refresh starts a progress sync and refreshes both at once.
 */
package de.renvino.webweaver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.renvino.webweaver.CourseletMasterActivity;
import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.adapter.CourseletMarkedSectionAdapter;
import de.renvino.webweaver.api.model.CourseletResult;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.Translator;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FragmentCourseletMarkedList extends MasterFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	View mView;
	StickyListHeadersListView stickyList;
	TextView textFinished;
	CourseletMarkedSectionAdapter markedAdapter;

	SwipeRefreshLayout swipeRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_courselet_markedlist, container, false);
		stickyList = (StickyListHeadersListView) mView.findViewById(R.id.courseList);
		// The list is left out of autofill and its view state is not saved, so after recreation
		// its contents come only from the adapter.
		stickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		stickyList.setSaveEnabled(false);
		
		// Link to finished courses
		textFinished = (TextView) mView.findViewById(R.id.labelStatusActualAssigned);
    	textFinished.setOnClickListener(this);
		
		// Move the bottom layout into the list footer
		LinearLayout bottomLayout = (LinearLayout) mView.findViewById(R.id.layoutBottom);
		((ViewManager) bottomLayout.getParent()).removeView(bottomLayout);
        // The footer view is detached first because a view can have only one parent, and a list
        // footer must carry AbsListView.LayoutParams instead of the params from its old layout.
        bottomLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        stickyList.addFooterView(bottomLayout);
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeleteFinishedReceiver, new IntentFilter("BROADCAST_DELETE_FINISHED"));
		
		markedAdapter = new CourseletMarkedSectionAdapter(getActivity());
		markedAdapter.setItemClickInterface(new CourseletItemClickInterface() {
			@Override
			public void onItemClick(int position) {				
				openPosition(position);
			}
		});
		stickyList.setAdapter(markedAdapter);
		stickyList.setOnItemClickListener(this);
		
		// Setup a pull to refresh layout to sync progress manually
		swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeRefresh);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	    	@Override
	        public void onRefresh() {
	        	// Sync progress
	    		CourseletLoader.getInstance(getActivity()).syncProgress();
	    		// Stop the refresh display
	    		swipeRefreshLayout.setRefreshing(false);
	    		// The list and the finished link are refreshed now, and again by
	    		// mDeleteFinishedReceiver when the sync has stored its result.
	    		markedAdapter.notifyDataSetChanged();	    		
		    	updateFinishedStatus();
	        }
		});
		
		// Sets the link's first visibility before any sync or broadcast has run.
		updateFinishedStatus();
		
		return mView;
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeleteFinishedReceiver);
	}
	
	/**
	 * Counts CourseletResult rows of the current login with completed = 1 whose login starts with
	 * "pool" or matches p%.%@%, where % stands for any run of characters. Any count above 0 shows
	 * the link; 0 hides it with GONE so it takes no space.
	 */
	public void updateFinishedStatus() {
		// Show the finished link if completed pool results exist
		int completed = DataSource.getCount("CourseletResult", "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND (login LIKE 'pool%' OR login LIKE 'p%.%@%') AND completed = 1");
	    if (completed > 0) {
	    	textFinished.setVisibility(View.VISIBLE);
	    } else {
	    	textFinished.setVisibility(View.GONE);
	    }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openPosition(position);
	}
	
	private void openPosition(int position) {
		// Positions at or past the end of getCourses, such as the footer row, are ignored.
		if (position < markedAdapter.getCourses().size()) {
			Courselet courselet = markedAdapter.getCourses().get(position);
			// Entries with a null or empty id are neither marked read nor opened.
			if (courselet != null && courselet.getId() != null && !courselet.getId().equals("")) {
				
				// Reset unread for this courselet and update list
				CourseletResult result = CourseletResult.findByCourseletIdAndLogin(courselet.getLogin(), courselet.getId());
				// The stored result is looked up by the courselet's login and id and saved with
				// unread 0, and only then is the list told to redraw.
				result.setUnread(0);
				result.save();
				markedAdapter.notifyDataSetChanged();
				
				((CourseletMasterActivity) getActivity()).openCourselet(courselet.getId(), null);
			}
		}
	}
	
	@Override
	public void updateTranslations() {
		super.updateTranslations();
		
		markedAdapter.notifyDataSetChanged();		
		
		textFinished.setText(Translator.getTranslation("status_assigned_finished_label"));
	}
	
	BroadcastReceiver mDeleteFinishedReceiver = new BroadcastReceiver() {
		
	  @Override
	  public void onReceive(Context context, Intent intent)  {
		  ((MasterActivity) getActivity()).hideSpinner();
		  
		  // markedAdapter is assigned only after the receiver is registered, so a broadcast
		  // arriving before that skips the refresh but still hides the spinner.
		  if (markedAdapter != null) {
			  markedAdapter.notifyDataSetChanged();
			  updateFinishedStatus();
		  }
	  }
	};

	// Open the finished results
	@Override
	public void onClick(View v) {	
		((MasterActivity) getActivity()).setToolbarTitle(Translator.getTranslation("status_assigned_finished_label"));
		// Adding rather than replacing keeps this fragment under the finished list, and the back
		// stack entry lets back return to it; the four animators cover enter, exit, pop enter and
		// pop exit.
		getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
		    		.add(R.id.frameContent, new FragmentCourseletFinished(), "Results")
		    		.addToBackStack(null)
		    		.commit();
	}
}
