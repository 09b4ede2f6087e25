/*
 * Shows the upcoming events as swipeable pages, one NotificationClickFragment per contact, taken
 * from the launching intent's "upcomingList" extra or, without it, from all contacts sorted by
 * days left. The pages report user actions through the ActionListener callbacks, which postpone
 * the next alarm, move between pages or close the screen, each run on the UI thread. The postponed
 * flag survives recreation and is pushed into existing fragments by refreshing the adapter.
 */
package im.delight.birthdays;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.UpdateableFragment;

import java.util.List;

public class NotificationClick extends SherlockFragmentActivity implements NotificationClickFragment.ActionListener {

	private MyApp mApp;
	
	private ScreenSlidePagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private SharedPreferences mPrefs;
	private boolean mShowPhotos;
	private boolean mNotificationPostponed;
	/**
	 * Written by the adapter's constructor, so it stays zero until onCreate has created the
	 * adapter; navigateTo uses it as the upper bound.
	 */
	private int mPageCount;
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate before the adapter is built, so recreated pages still get the
		// postponed state.
		outState.putBoolean("mNotificationPostponed", mNotificationPostponed);
	}
	
	@Override
	public void onBackPressed() {
		if(mPager.getCurrentItem() == 0) {
			// If the user is currently looking at the first step, allow the system to handle the
			// Back button. This will close the activity.
			super.onBackPressed();
		} else {
			// Otherwise, select the previous step.
			mPager.setCurrentItem( mPager.getCurrentItem() - 1 );
		}
	}
	
	/**
	 * Ignores positions outside zero to mPageCount minus one and calls made before the pager
	 * exists.
	 */
	public void navigateTo(int position) {
		if(mPager != null && position >= 0 && position < mPageCount) {
			mPager.setCurrentItem(position);
		}
	}
	
	/**
	 * Handles every menu item, including the Up arrow enabled in onCreate, by opening MainActivity
	 * and closing this screen.
	 */
	@Override 
	public boolean onOptionsItemSelected(final MenuItem item) {
		startActivity(new Intent(NotificationClick.this, MainActivity.class));
		finish();
		return true;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_click);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mApp = MyApp.getInstance();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mShowPhotos = mPrefs.getBoolean("show_photos", true);
		
		List<Contact> upcomingList = null;
		final Bundle extras = getIntent().getExtras();
		if(extras != null) {
			upcomingList = extras.getParcelableArrayList("upcomingList");
		}
		
		// Falls back to all contacts when there are no extras or the extra holds no list.
		if(upcomingList == null) {
			upcomingList = mApp.getContacts("days_left");
		}
		
		if(savedInstanceState != null) {
			mNotificationPostponed = savedInstanceState.getBoolean("mNotificationPostponed", false);
		}
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), upcomingList, mShowPhotos);
		mPager.setAdapter(mPagerAdapter);
	}
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		private List<Contact> mItems;
		private boolean mShowPhotos;
		public ScreenSlidePagerAdapter(FragmentManager fm, final List<Contact> items, final boolean showPhotos) {
			super(fm);
			mItems = items;
			mPageCount = mItems.size();
			mShowPhotos = showPhotos;
		}

		@Override
		public Fragment getItem(int pos) {
			// Each page gets its index, the page count and the current postponed flag, plus a
			// greeting text and subject built from the preferences for that contact.
			return NotificationClickFragment.create(pos, mShowPhotos, mPageCount, mNotificationPostponed, mItems.get(pos), Boilerplates.getCongratulationText(NotificationClick.this, mPrefs, mItems.get(pos)), Boilerplates.getCongratulationSubject(NotificationClick.this, mPrefs, mItems.get(pos)));
		}

		@Override
		public int getItemPosition(final Object object) {
			if(object instanceof UpdateableFragment) {
				((UpdateableFragment) object).update(mNotificationPostponed);
			}
	        return super.getItemPosition(object);
	    }
		
		@Override
		public int getCount() {
			return mPageCount;
		}
		
	}
	
	@Override
	public void notificationsPostponed(final long millis) {
		// The delay becomes an absolute time; for example millis of 3600000 schedules the next run
		// one hour from now.
		AlarmSetup.scheduleNextRun(this, false, System.currentTimeMillis() + millis);
		
		mNotificationPostponed = true;

		// notifyDataSetChanged and the toast must run on the UI thread, since the listener may be
		// called from another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mPagerAdapter.notifyDataSetChanged();

				Toast.makeText(getApplicationContext(), getString(R.string.notification_planned_new), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void navigateToFragment(final int stepBy) {
		runOnUiThread(new Runnable() {
			public void run() {
				mPager.setCurrentItem( mPager.getCurrentItem() + stepBy );
			}
		});
	}
	
	@Override
	public void finishActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}
	
}
