/*
 * Shows one page of a paged notification screen for a single contact's event: name, date, days
 * left, age or label, page position, and buttons to congratulate, look for gifts, postpone
 * reminders, close, or step to a neighbouring page. create packs every input into the arguments
 * bundle, and onCreate reads it back, looks up phone numbers and email addresses when the contact
 * has a real ID, and builds the list of congratulation actions from them. onCreateView then shows
 * the congratulate button only when the event is today and some action exists, and the gift button
 * otherwise. Page-level actions go to the host activity through ActionListener, which onAttach
 * requires, and update lets the host change the postponed state of a page that is already built.
 */
package im.delight.birthdays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import im.delight.android.baselib.Social;
import im.delight.android.baselib.UI;
import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.UpdateableFragment;

public class NotificationClickFragment extends SherlockFragment implements UpdateableFragment {

	/**
	 * Zero-based page index, displayed as mPageID + 1 of mPageCount.
	 */
	private int mPageID;
	private Contact mContact;
	/**
	 * Stays null when the contact has the ID TEXTFILE_NO_ID, because no lookup is done for it.
	 */
	private CharSequence[] mPhoneNumbers;
	private CharSequence[] mEmailAddresses;
	/**
	 * Cleared, together with the subject, when an action is picked on a day other than the event
	 * day, so call, SMS and email options then get empty text.
	 */
	private String mCongratulationText;
	private String mCongratulationSubject;
	private boolean mShowPhotos;
	private int mPageCount;
	/**
	 * Saved in onSaveInstanceState, so a recreated page keeps a postponement instead of falling
	 * back to the argument.
	 */
	private boolean mNotificationPostponed;
	/**
	 * Labels from MyApp.getContactOptions; the chooser tells the actions apart only by comparing
	 * these labels with localized strings.
	 */
	private CharSequence[] mCongratulateActions;
	/**
	 * The host activity, set in onAttach before any listener here can fire.
	 */
	private ActionListener mCallback;
	/**
	 * Holds the dialog shown most recently, so onDestroy can close it; a follow-up call, SMS or
	 * email dialog replaces the chooser here.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Kept as a field so update can enable or disable it later; it stays null until onCreateView
	 * runs.
	 */
	private Button mButtonRemindLater;

	/**
	 * Implemented by the host activity. navigateToFragment gets -1 for the previous page and 1 for
	 * the next, and notificationsPostponed gets a delay in milliseconds.
	 */
	public interface ActionListener {
		void finishActivity();
		void navigateToFragment(int direction);
		void notificationsPostponed(long howLong);
	}

	private static final String ARG_PAGE = "page";
	private static final String ARG_CONTACT = "contact_object";
	private static final String ARG_SHOW_PHOTOS = "show_photos";
	private static final String ARG_COUNT = "page_count";
	private static final String ARG_NOTIFICATIONS_POSTPONED = "notifications_postponed";
	private static final String ARG_CONGRATULATION_TEXT = "congratulation_text";
	private static final String ARG_CONGRATULATION_SUBJECT = "congratulation_subject";

	/**
	 * Shows a chooser of the contact actions, or a toast when there are none.
	 */
	private OnClickListener btCongratulateClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mCongratulateActions.length > 0) {
				final AlertDialog.Builder congratulationChooser = new AlertDialog.Builder(getActivity());
				congratulationChooser.setTitle(R.string.congratulate);
				congratulationChooser.setItems(mCongratulateActions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rejects an index outside the action list.
						if (which < mCongratulateActions.length) {
							/** reset congratulationText and congratulationSubject unless the birthday is today **/
							if (mContact.getDaysUntilBirthday() != 0) {
								mCongratulationText = "";
								mCongratulationSubject = "";
							}

							// A label that matches none of the four strings does nothing, so
							// getContactOptions must produce exactly these resource texts.
							if (mCongratulateActions[which].equals(getString(R.string.callVerb))) {
								/** call a number **/
								mAlertDialog = MyApp.getCallOptions(mPhoneNumbers, NotificationClickFragment.this.getActivity());
							}
							else if (mCongratulateActions[which].equals(getString(R.string.smsVerb))) {
								/** send a short message **/
								mAlertDialog = MyApp.getSMSOptions(mPhoneNumbers, NotificationClickFragment.this.getActivity(), mCongratulationText);
							}
							else if (mCongratulateActions[which].equals(getString(R.string.emailVerb))) {
								/** send an email **/
								mAlertDialog = MyApp.getEmailOptions(mEmailAddresses, NotificationClickFragment.this.getActivity(), mCongratulationText, mCongratulationSubject);
							}
							else if (mCongratulateActions[which].equals(getString(R.string.open_facebook_profile))) {
								/** open the facebook profile **/
								Social.openFacebookProfile(NotificationClickFragment.this.getActivity(), mContact.getFacebookID());
							}
						}
					}
				});
				// A null listener on the neutral button just dismisses the dialog.
				congratulationChooser.setNeutralButton(R.string.cancel, null);
				mAlertDialog = congratulationChooser.show();
			}
			else {
				Toast.makeText(getActivity().getApplicationContext(), R.string.no_contact_method, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private OnClickListener btOpenBuyClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MyApp.findGifts(getActivity());
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same literal key that onCreate reads back, not ARG_NOTIFICATIONS_POSTPONED.
		outState.putBoolean("mNotificationPostponed", mNotificationPostponed);
	}

	/**
	 * Stores all inputs as fragment arguments, so the framework can recreate the page with the
	 * same values; the contact travels as a Parcelable.
	 */
	public static NotificationClickFragment create(int pageID, boolean showPhotos, int pageCount, boolean notificationsPostponed, Contact contact, String congratulationText, String congratulationSubject) {
		NotificationClickFragment fragment = new NotificationClickFragment();

		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageID);
		args.putParcelable(ARG_CONTACT, contact);
		args.putBoolean(ARG_SHOW_PHOTOS, showPhotos);
		args.putInt(ARG_COUNT, pageCount);
		args.putBoolean(ARG_NOTIFICATIONS_POSTPONED, notificationsPostponed);
		args.putString(ARG_CONGRATULATION_TEXT, congratulationText);
		args.putString(ARG_CONGRATULATION_SUBJECT, congratulationSubject);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPageID = getArguments().getInt(ARG_PAGE);

		mContact = getArguments().getParcelable(ARG_CONTACT);
		// Contacts with this ID skip the lookup, and getContactOptions then receives null for both
		// arrays.
		if (mContact.getID().equals("TEXTFILE_NO_ID")) {
			mPhoneNumbers = null;
			mEmailAddresses = null;
		} else {
			mPhoneNumbers = Social.getContactPhone(mContact.getLookupID(), getActivity());
			mEmailAddresses = Social.getContactEmail(mContact.getLookupID(), getActivity());
		}

		mCongratulationText = getArguments().getString(ARG_CONGRATULATION_TEXT);
		mCongratulationSubject = getArguments().getString(ARG_CONGRATULATION_SUBJECT);

		mShowPhotos = getArguments().getBoolean(ARG_SHOW_PHOTOS);

		mPageCount = getArguments().getInt(ARG_COUNT);

		// Saved state wins over the argument. For example, a page postponed and then rotated keeps
		// the button disabled even though its argument still says false.
		if (savedInstanceState != null) {
			mNotificationPostponed = savedInstanceState.getBoolean("mNotificationPostponed", false);
		} else {
			mNotificationPostponed = getArguments().getBoolean(ARG_NOTIFICATIONS_POSTPONED);
		}

		// Needs the activity's context, which is available because onAttach runs before onCreate.
		mCongratulateActions = MyApp.getContactOptions(mPhoneNumbers, mEmailAddresses, mContact.getFacebookID(), getActivity().getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		/** close the displayed dialog window */
		UI.closeDialog(mAlertDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.notification_click_page, container, false);

		/** load the contact's photo */
		if (mShowPhotos) {
			final View photoView = rootView.findViewById(R.id.photo);
			// The photo is loaded off the main thread and applied on the UI thread. Any exception
			// while loading is swallowed and leaves the photo view as inflated.
			new Thread() {
				public void run() {
					try {
						final Bitmap bitmap = mContact.getPhoto(getActivity());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A null bitmap falls back to the default drawable, and the view
								// is made visible in both cases.
								if (photoView != null) {
									if (bitmap != null) ((ImageView) photoView).setImageBitmap(bitmap);
									else ((ImageView) photoView).setImageResource(R.drawable.default_photo);
									photoView.setVisibility(View.VISIBLE);
								}
							}
						});
					} catch (Exception e) {}
				}
			}.start();
		}
		else {
			rootView.findViewById(R.id.photo).setVisibility(View.GONE);
		}

		/** name, date of birth and new age */
		((TextView) rootView.findViewById(R.id.name)).setText(mContact.getName());
		((TextView) rootView.findViewById(R.id.date_of_birth)).setText(MyApp.formatDate(mContact.getBirthday()));

		// A value of -1 leaves the days-left text empty, and 0 selects the congratulate layout
		// below.
		int daysLeft = mContact.getDaysUntilBirthday();

		((TextView) rootView.findViewById(R.id.days_left)).setText(daysLeft == -1 ? "" : MyApp.displayDaysLeft(daysLeft, getActivity()));

		// A birthday year of 1900 counts as unknown and gives age 0. A birthday shows the "turns N"
		// phrase only for ages of 1 or more, an anniversary shows the anniversary label, and any
		// other type shows the custom label.
		int newAge = mContact.getBirthdayYear() != 1900 ? mContact.getNewAge() : 0;
		((TextView) rootView.findViewById(R.id.new_age)).setText(
			mContact.getType() == Contact.TYPE_BIRTHDAY ? (newAge >= 1 ? String.format(getString(R.string.turnPhrase), newAge) : "")
			: mContact.getType() == Contact.TYPE_ANNIVERSARY ? getString(R.string.type_anniversary)
			: mContact.getCustomLabel()
		);

		((TextView) rootView.findViewById(R.id.notification_position)).setText(getString(R.string.notification_position, (mPageID + 1), mPageCount));

		/** bring the layout to the right state depending on the birthday */
		Button btOpenBuy = (Button) rootView.findViewById(R.id.open_buy);
		Button btCongratulate = (Button) rootView.findViewById(R.id.congratulate);
		// For example, an event today with a call option shows only the congratulate button, while
		// an event in 3 days, or today with no actions, shows only the gift button. The hidden
		// button also loses its listener.
		if (daysLeft == 0 && mCongratulateActions.length > 0) {
			btCongratulate.setVisibility(View.VISIBLE);
			btCongratulate.setOnClickListener(btCongratulateClick);
			btOpenBuy.setVisibility(View.GONE);
			btOpenBuy.setOnClickListener(null);
		} else {
			btCongratulate.setVisibility(View.GONE);
			btCongratulate.setOnClickListener(null);
			btOpenBuy.setVisibility(View.VISIBLE);
			btOpenBuy.setOnClickListener(btOpenBuyClick);
		}

		/** try to postpone notifications */
		mButtonRemindLater = (Button) rootView.findViewById(R.id.remind_later);
		// An already postponed page gets a disabled button and no click listener.
		if (mNotificationPostponed) {
			mButtonRemindLater.setEnabled(false);
		}
		else {
			mButtonRemindLater.setEnabled(true);
			mButtonRemindLater.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Option order decides the delay in the switch below: 15 minutes, 60 minutes,
					// 6 hours.
					final CharSequence[] remindLaterOptions = {
						getString(R.string.notification_remind1),
						getString(R.string.notification_remind2),
						getString(R.string.notification_remind3)
					};

					final AlertDialog.Builder planner = new AlertDialog.Builder(getActivity());
					planner.setTitle(R.string.remindLater);
					planner.setItems(remindLaterOptions, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The page's own flag is not changed here; it changes only through
							// update or restored state.
							switch (which) {
								case 0:
									// For example, 15 × 60,000 gives 900,000 ms; case 2 gives 6 ×
									// 3,600,000 = 21,600,000 ms.
									mCallback.notificationsPostponed(15L * DateUtils.MINUTE_IN_MILLIS);
									break;
								case 1:
									mCallback.notificationsPostponed(60L * DateUtils.MINUTE_IN_MILLIS);
									break;
								case 2:
									mCallback.notificationsPostponed(6L * DateUtils.HOUR_IN_MILLIS);
									break;
							}
						}
					});
					planner.setNeutralButton(R.string.cancel, null);
					mAlertDialog = planner.show();
				}
			});
		}

		/** connect the "close" button */
		Button btClose = (Button) rootView.findViewById(R.id.close);
		btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.finishActivity();
			}
		});

		/** add the functionality for navigation between multiple pages */
		View vBackward = rootView.findViewById(R.id.notification_back);
		View vForward = rootView.findViewById(R.id.notification_forward);
		// INVISIBLE hides the arrow while keeping its space in the layout.
		if (mPageID == 0) {
			vBackward.setVisibility(View.INVISIBLE);
		}
		else {
			vBackward.setVisibility(View.VISIBLE);
			vBackward.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.navigateToFragment(-1);
				}
			});
		}
		// For example, with pageID 2 and a page count of 3, the check 3 < 3 fails, so the last
		// page has no forward arrow.
		if (mPageID + 1 < mPageCount) {
			vForward.setVisibility(View.VISIBLE);
			vForward.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.navigateToFragment(1);
				}
			});
		}
		else {
			vForward.setVisibility(View.INVISIBLE);
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Rejecting any other host guarantees that mCallback is non-null in every listener.
		if (activity instanceof ActionListener) {
			mCallback = (ActionListener) activity;
		}
		else {
			throw new RuntimeException("Activity must implement interface ActionListener");
		}
	}

	@Override
	public void update(boolean isNotificationPostponed) {
		mNotificationPostponed = isNotificationPostponed;
		// Skips the button when the view has not been built yet; onCreateView later reads the
		// stored flag.
		if (mButtonRemindLater != null) mButtonRemindLater.setEnabled(!mNotificationPostponed);
	}
}
