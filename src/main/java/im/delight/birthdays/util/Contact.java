/*
 * Holds one dated event of a contact, such as a birthday, an anniversary or a custom event, and
 * derives the values shown about it from its date: age now and at the next occurrence, days left,
 * the next occurrence, and western and chinese signs. The date lives in mCal at midnight, and a
 * null date sets mInvalid. All date math reads one cached "today" that refreshToday replaces, and
 * getNextBirthday writes into one shared calendar under that calendar's lock. Three comparators
 * and compareTo order lists, merge folds a duplicate into another instance, and the Parcelable
 * pair writes and reads the fields in one fixed order.
 */
package im.delight.birthdays.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import im.delight.birthdays.MyApp;
import im.delight.birthdays.R;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The natural order from compareTo is by birth instant, ascending; the comparators below give the
 * other orders.
 */
public class Contact implements Comparable<Contact>, Parcelable {

    /**
     * These are the internal event types. The constructor leaves mType at 0 for any other value,
     * and EventType converts between these and the ContactsContract values.
     */
    public static final int TYPE_BIRTHDAY = 1;
    public static final int TYPE_ANNIVERSARY = 2;
    public static final int TYPE_CUSTOM = 3;

    /**
     * This is the Gregorian year of index 0 in CHINESE_YEAR_STARTDATES; getChineseYear subtracts
     * it from the birth year to find the row.
     */
    private static final int CHINESE_YEARLIST_START = 1900;

    // Start dates ("M-DD") of the chinese years, beginning with CHINESE_YEARLIST_START
    private static final String[] CHINESE_YEAR_STARTDATES = {
            "1-31", "2-19", "2-08", "1-29", "2-16", "2-04", "1-25", "2-13", "2-02", "1-22",
            "2-10", "1-30", "2-18", "2-06", "1-26", "2-14", "2-03", "1-23", "2-11", "2-01",
            "2-20", "2-08", "1-28", "2-16", "2-05", "1-24", "2-13", "2-02", "1-23", "2-10",
            "1-30", "2-17", "2-06", "1-26", "2-14", "2-04", "1-24", "2-11", "1-31", "2-19",
            "2-08", "1-27", "2-15", "2-05", "1-25", "2-13", "2-02", "1-22", "2-10", "1-29",
            "2-17", "2-06", "1-27", "2-14", "2-03", "1-24", "2-12", "1-31", "2-18", "2-08",
            "1-28", "2-15", "2-05", "1-25", "2-13", "2-02", "1-21", "2-09", "1-30", "2-17",
            "2-06", "1-27", "2-15", "2-03", "1-23", "2-11", "1-31", "2-18", "2-07", "1-28",
            "2-16", "2-05", "1-25", "2-13", "2-02", "2-20", "2-09", "1-29", "2-17", "2-06",
            "1-27", "2-15", "2-04", "1-23", "2-10", "1-31", "2-19", "2-07", "1-28", "2-16",
            "2-05", "1-24", "2-12", "2-01", "1-22", "2-09", "1-29", "2-18", "2-07", "1-26",
            "2-14", "2-03", "1-23", "2-10", "1-31", "2-19", "2-08", "1-28", "2-16", "2-05",
            "1-25", "2-12", "2-01", "1-22", "2-10", "1-29", "2-17", "2-06", "1-26", "2-13"
    };

    /**
     * Sorts by getDaysUntilBirthday, ascending, so the next upcoming event comes first. An event
     * today gives 0 and sorts before tomorrow's 1. Each compare recomputes both counts against the
     * current time.
     */
    public static Comparator<Contact> sortByDaysLeft = new Comparator<Contact>() {

        public int compare(Contact contact1, Contact contact2) {

            long contact1BirthdayLeft = contact1.getDaysUntilBirthday();
            long contact2BirthdayLeft = contact2.getDaysUntilBirthday();
            // For ascending order
            if(contact2BirthdayLeft < contact1BirthdayLeft) return 1;
            if(contact2BirthdayLeft > contact1BirthdayLeft) return -1;
            return 0;
        }

    };
    /**
     * Sorts by display name in case-insensitive ascending order, using String.compareToIgnoreCase.
     */
    public static Comparator<Contact> sortByName = new Comparator<Contact>() {

        public int compare(Contact contact1, Contact contact2) {

            String contact1Name = contact1.getName();
            String contact2Name = contact2.getName();
            // ascending order
            return contact1Name.compareToIgnoreCase(contact2Name);
        }

    };

    /**
     * Sorts by birth instant, descending, so the latest date, the youngest person, comes first. A
     * null birthday counts as millisecond 0 of the epoch.
     */
    public static Comparator<Contact> sortByAge = new Comparator<Contact>() {

        public int compare(Contact contact1, Contact contact2) {

            long contact1Birthday;
            long contact2Birthday;

            if (contact1.getBirthday() == null)
                contact1Birthday = 0;
            else
                contact1Birthday = contact1.getBirthday().getTime();
            if (contact2.getBirthday() == null)
                contact2Birthday = 0;
            else
                contact2Birthday = contact2.getBirthday().getTime();

            // For descending order
            if (contact2Birthday > contact1Birthday)
                return 1;
            if (contact2Birthday < contact1Birthday)
                return -1;
            return 0;
        }

    };
    /**
     * The ID fields default to "" rather than null. The constructor and setID keep that rule;
     * setLookupID stores whatever it is given.
     */
    private String mID = "";
    private String mLookupID = "";
    private String mName = "";
    /**
     * Holds the event date. It is normalized to local midnight whenever it is set from a Date.
     * Every constructor and setBirthday assign a calendar.
     */
    private Calendar mCal;
    /**
     * Path and lookup stay null unless a non-empty value is given. getPhoto prefers the path and
     * falls back to the lookup.
     */
    private String mPhotoPath;
    private String mPhotoLookup;
    private int mType;
    private String mFacebookID = "";

    /**
     * Holds the date text as supplied. getNextBirthday searches it for "02-29" to detect a
     * leap-day event.
     */
    private String mRawDateString = "";
    /**
     * True when no Date was supplied. mCal then holds the time of creation instead of an event
     * date.
     */
    private boolean mInvalid;

    private String mCustomLabel;

    private boolean mIsMuted;

    /**
     * Both are shared by all instances: mToday is the reference "now" for age and next-date math,
     * and mSharedCalendar is the scratch calendar of getNextBirthday. Both are created lazily
     * under the class lock.
     */
    private static volatile GregorianCalendar mToday;
    private static volatile GregorianCalendar mSharedCalendar;

    /**
     * Normalizes the inputs: a null lookup ID, name or contact ID becomes "", empty photo strings
     * stay null, and the Facebook ID and label are trimmed. The time of day is cleared so that
     * day-based comparisons and hashing ignore it.
     */
    public Contact(String vLookupID, String vName, Date vBirthday, String aContactID, String aPhotoPath,
                   String aPhotoLookup, int vType, String vRawDate, String vFacebookID, String vCustomLabel,
                   boolean isMuted) {

        if (vLookupID == null) {
            mLookupID = "";
        } else {
            mLookupID = vLookupID;
        }

        // An out-of-range type leaves mType at its default 0, which EventType handles as a custom
        // event.
        if (vType >= TYPE_BIRTHDAY && vType <= TYPE_CUSTOM) {
            this.mType = vType;
        }

        if (vName == null) {
            mName = "";
        } else {
            mName = vName;
        }

        mCal = new GregorianCalendar();

        if (vBirthday != null) {

            mCal.setTime(vBirthday);
            mCal.set(Calendar.HOUR_OF_DAY, 0);
            mCal.set(Calendar.MINUTE, 0);
            mCal.set(Calendar.SECOND, 0);
            mCal.set(Calendar.MILLISECOND, 0);

        } else {
            // mCal keeps the current date and time here, so the day, month and year getters still
            // return values, not -1.
            mInvalid = true;
        }

        // Stored without a null check, unlike the other strings.
        mRawDateString = vRawDate;


        if (aContactID == null) {
            mID = "";
        } else {
            mID = aContactID;
        }

        if ((aPhotoPath != null) && (!aPhotoPath.equals(""))) {
            mPhotoPath = aPhotoPath;
        }

        if ((aPhotoLookup != null) && (!aPhotoLookup.equals(""))) {
            mPhotoLookup = aPhotoLookup;
        }

        if (vFacebookID != null) {
            mFacebookID = vFacebookID.trim();
        }

        if (vCustomLabel != null) {
            mCustomLabel = vCustomLabel.trim();
        }

        this.mIsMuted = isMuted;

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. The millisecond value restores the date as it was written.
     */
    private Contact(Parcel in) {

        mID = in.readString();
        mLookupID = in.readString();
        mName = in.readString();

        mCal = new GregorianCalendar();
        mCal.setTimeInMillis(in.readLong());

        mPhotoPath = in.readString();
        mPhotoLookup = in.readString();

        mType = in.readInt();

        mRawDateString = in.readString();
        mFacebookID = in.readString();

        mInvalid = in.readByte() == 1;

        mCustomLabel = in.readString();

        mIsMuted = in.readByte() == 1;

    }

    public String toString() {
        return mName;
    }

    /**
     * Replaces only the year; month and day stay. With a lenient calendar, a February 29 date
     * moves to March 1 when the new year is not a leap year.
     */
    public void setYear(int year) {
        if (mCal != null) {
            mCal.set(Calendar.YEAR, year);
        }
    }

    public void setMuted(boolean muted) {
        this.mIsMuted = muted;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    /**
     * Returns "" instead of null, so callers such as merge can test the length directly.
     */
    public String getPhotoPath() {
        return (mPhotoPath == null ? "" : mPhotoPath);
    }

    /**
     * Returns true if no valid birthday has been supplied
     */
    public boolean isInvalid() {
        return mInvalid;
    }

    public String getLookupID() {
        return mLookupID;
    }

    public void setLookupID(String vLookupID) {
        this.mLookupID = vLookupID;
    }

    public String getRawBirthdayString() {
        return mRawDateString;
    }

    public void setRawBirthdayString(String vRawDate) {
        mRawDateString = vRawDate;
    }

    public String getID() {
        return mID;
    }

    public void setID(String aID) {
        if (aID == null) {
            mID = "";
        } else {
            mID = aID;
        }
    }

    public int getType() {
        return mType;
    }

    /**
     * @param context
     * @return Converts type as an integer into a readable text like Birthday, Anniversary, etc.
     */
    public String getTypeString(Context context) {
        // A custom event, or one with an out-of-range type, shows its label, or the anniversary
        // text when the label is empty.
        return EventType.internalToString(mType, context, this);
    }

    public String getCustomLabel() {
        return mCustomLabel;
    }

    public void setCustomLabel(String customLabel) {
        this.mCustomLabel = customLabel;
    }

    public void setName(String vName) {
        this.mName = vName;
    }

    /**
     * Applies the same midnight normalization as the constructor. A null date resets mCal to now
     * and marks the event invalid.
     */
    public void setBirthday(Date vBirthday) {
        if (vBirthday != null) {
            mInvalid = false;
            mCal = new GregorianCalendar();
            mCal.setTime(vBirthday);
            mCal.set(Calendar.HOUR_OF_DAY, 0);
            mCal.set(Calendar.MINUTE, 0);
            mCal.set(Calendar.SECOND, 0);
            mCal.set(Calendar.MILLISECOND, 0);
        } else {
            mCal = new GregorianCalendar();
            mInvalid = true;
        }
    }

    public String getName() {
        return mName;
    }

    public Date getBirthday() {
        // Calendar.getTime returns a new Date, so changing the result does not change mCal.
        return (mCal == null ? null : mCal.getTime());
    }

    /**
     * Returns -1 when mCal is null, because the get throws and the exception is caught. The month
     * and year getters below follow the same rule.
     */
    public int getBirthdayDay() {
        int day = -1;
        try {
            day = mCal.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {

        }

        return day;
    }

    /**
     * The month is zero-based, as in Calendar: 0 is January and 11 is December.
     */
    public int getBirthdayMonth() {
        int month = -1;
        try {
            month = mCal.get(Calendar.MONTH);
        } catch (Exception e) {

        }

        return month;
    }

    public int getBirthdayYear() {
        int year = -1;
        try {
            year = mCal.get(Calendar.YEAR);
        } catch (Exception e) {

        }

        return year;
    }

    /**
     * Counts the full years between the birth date and the cached today, and subtracts one while
     * this year's birthday has not yet come. Example: born on July 10, and today is June 30 thirty
     * years later. That gives 30, then month 5 < 6 gives 29. A birth date in the future yields -1.
     */
    public int getCurrentAge() {
        if (mCal == null) {
            return -1;
        } else {

            Calendar today = Contact.getToday();
            int currentYear = today.get(Calendar.YEAR);
            int currentMonth = today.get(Calendar.MONTH);

            int age = currentYear - mCal.get(Calendar.YEAR);

            if (currentMonth < mCal.get(Calendar.MONTH)) {
                age--;
            } else if (currentMonth == mCal.get(Calendar.MONTH)) {
                if (today.get(Calendar.DAY_OF_MONTH) < mCal.get(Calendar.DAY_OF_MONTH)) {
                    age--;
                }
            }

            if (age < 0) {
                return -1;
            }

            return age;

        }
    }

    public String getFacebookID() {
        return (mFacebookID.equals("") ? null : mFacebookID);
    }

    public void setFacebookID(String vFacebookID) {
        if (vFacebookID != null) {
            mFacebookID = vFacebookID.trim();
        }
    }

    /**
     * Returns the age reached at the next occurrence. On the day itself it equals getCurrentAge,
     * which already counts the new year; on any other day it is one more. Example: a current age
     * of 29 with the birthday next month gives 30.
     */
    public int getNewAge() {
        if (mCal == null) {
            return -1;
        } else {

            Calendar today = Contact.getToday();
            int currentMonth = today.get(Calendar.MONTH);

            int age = getCurrentAge();

            if (age < 0) {
                return -1;
            }

            if (currentMonth == mCal.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) == mCal.get(Calendar.DAY_OF_MONTH)) {
            } else {
                age++;
            }

            return age;

        }
    }

    /**
     * Reuses one "today" for every calculation until refreshToday is called. Values therefore stay
     * consistent during a pass over many contacts, but they go stale once midnight passes.
     */
    private synchronized static GregorianCalendar getToday() {

        if (mToday == null) {
            Contact.refreshToday();
        }

        return mToday;

    }

    /**
     * Call this once the date may have changed, so that ages and day counts use the new day.
     */
    public synchronized static void refreshToday() {
        mToday = new GregorianCalendar();
    }

    /**
     * Creates the scratch calendar lazily. Callers must hold its lock while using it, as
     * getNextBirthday does.
     */
    private synchronized static GregorianCalendar getSharedCalendar() {

        if (mSharedCalendar == null) {
            mSharedCalendar = new GregorianCalendar();
        }

        return mSharedCalendar;

    }

    /**
     * Builds the next occurrence from the stored month and day in today's year. It moves to next
     * year when that date has passed, or when it is today and ignoreToday is set. The time stays
     * at the stored midnight. Returns null only when mCal is null.
     */
    public Date getNextBirthday(boolean ignoreToday) {
        if (mCal == null) {
            return null;
        } else {

            GregorianCalendar today = Contact.getToday();
            GregorianCalendar nextBirthday = Contact.getSharedCalendar();

            // All contacts share this calendar, so setting and reading it must happen under its
            // lock. getTime hands out a separate Date before the lock is released.
            synchronized (nextBirthday) {
                nextBirthday.setTime(mCal.getTime());

                // With a lenient calendar, a February 29 date set into a non-leap year becomes
                // March 1, which the check below turns back.
                nextBirthday.set(Calendar.YEAR, today.get(Calendar.YEAR));

                // If the birthday has already passed this year (or is today and ignoreToday is set) -> use next year
                if ((today.get(Calendar.MONTH) > mCal.get(Calendar.MONTH)) ||
                        (today.get(Calendar.MONTH) == mCal.get(Calendar.MONTH) &&
                                (today.get(Calendar.DAY_OF_MONTH) > mCal.get(Calendar.DAY_OF_MONTH) ||
                                        (today.get(Calendar.DAY_OF_MONTH) == mCal.get(Calendar.DAY_OF_MONTH) && ignoreToday)))) {

                    // Set from the birthday again, so that Feb 29 is kept when next year is a leap year
                    nextBirthday.setTime(mCal.getTime());
                    nextBirthday.set(Calendar.YEAR, today.get(Calendar.YEAR) + 1);
                }

                // If birthday is February 29 and the next birthday year is not a leap year,
                // the date has rolled over to March 1 --> use February 28 instead
                if (nextBirthday.get(Calendar.MONTH) == Calendar.MARCH
                        && nextBirthday.get(Calendar.DAY_OF_MONTH) == 1
                        && mRawDateString != null && mRawDateString.contains("02-29")
                        && ! nextBirthday.isLeapYear(nextBirthday.get(Calendar.YEAR))) {

                    // Only the raw text marks a leap-day event. A contact whose own date is March
                    // 1 has no "02-29" in it and is left as is.
                    nextBirthday.add(Calendar.DAY_OF_MONTH, -1);

                }

                return nextBirthday.getTime();
            }

        }
    }

    /**
     * Returns whole days from now until the next occurrence at midnight, rounded up. Example:
     * tomorrow's midnight seen at 18:00 is 0.25 days away, giving 1. Today's occurrence lies up to
     * one day in the past, and ceil gives 0. A missing date gives -1.
     */
    public int getDaysUntilBirthday() {
        Date nextBirthday = getNextBirthday(false);
        if (nextBirthday == null) {
            return -1;
        } else {
            long differenceInMilliseconds = nextBirthday.getTime() - System.currentTimeMillis();
            double differenceInDays = ((double) differenceInMilliseconds / (double) (1000 * 60 * 60 * 24));
            return (int) Math.ceil(differenceInDays);
        }
    }

    /**
     * Prefers a photo stored at the internal path, then falls back to the contacts lookup. Returns
     * null when both are null.
     */
    public Bitmap getPhoto(Context ctx) {
        if (mPhotoPath == null) {
            if (mPhotoLookup == null) {
                return null;
            } else {
                return MyApp.getContactPhoto(ctx, mPhotoLookup);
            }
        } else {
            return MyApp.getPhotoFromInternalPath(mPhotoPath, ctx);
        }
    }

    /**
     * Null is ignored, so a path that has been set cannot be cleared through this method.
     */
    public void setPhotoPath(String aNewPhotoPath) {
        if (aNewPhotoPath != null) {
            mPhotoPath = aNewPhotoPath;
        }
    }

    /**
     * Starts from the Gregorian birth year and subtracts one when the birthday falls before that
     * year's chinese new year, taken from the table. A year outside the table is returned
     * unchanged.
     */
    protected int getChineseYear() {
        int chineseYear = getBirthdayYear();
        int index = chineseYear - CHINESE_YEARLIST_START;

        if (index < 0 || index >= CHINESE_YEAR_STARTDATES.length) {
            // not available in our list, so no change
        } else {
            // If the birthday is before the chinese New Year date,
            // subtract one year to get the chinese year
            int monthStartChinese = Integer.parseInt(CHINESE_YEAR_STARTDATES[index].substring(0, 1)) - 1; // -1 because first month = 0 in Java
            // Entries have the form M-DD: character 0 is the month digit and characters 2 to 3 are
            // the day. For example, "2-08" gives month index 1 and day 8.
            int dayOfMonthStartChinese = Integer.parseInt(CHINESE_YEAR_STARTDATES[index].substring(2, 4));

            // Example: for a row of "2-08" and a birthday on February 3, the month is the same and
            // 3 < 8, so the chinese year is one less.
            if (getBirthdayMonth() < monthStartChinese) {
                chineseYear--;
            } else if (getBirthdayMonth() == monthStartChinese && getBirthdayDay() < dayOfMonthStartChinese) {
                chineseYear--;
            }

        }
        return chineseYear;
    }

    /**
     * Calculates the chinese Zodiac Sign for the chineseYear
     *
     * @param ctx required to generate the translated String
     */
    public String getChineseZodiac(Context ctx) {
        // Maps the year's distance from 2021, modulo 12, to one of twelve signs. Java's % keeps
        // the sign of the dividend, so each sign has a positive and a negative case. Any multiple
        // of 12 gives 0 either way, which is why ox has only one case. Example: two years before
        // 2021 gives 2, pig; three years after gives -3, dragon.
        int chineseYear = getChineseYear();

        // Years after 2021 give negative remainders, which are mapped to the same signs
        int chineseZodiac = (2021 - chineseYear) % 12;

        switch (chineseZodiac) {
            case 2:
            case -10:
                return ctx.getString(R.string.chinese_pig);
            case 3:
            case -9:
                return ctx.getString(R.string.chinese_dog);
            case 4:
            case -8:
                return ctx.getString(R.string.chinese_rooster);
            case 5:
            case -7:
                return ctx.getString(R.string.chinese_monkey);
            case 6:
            case -6:
                return ctx.getString(R.string.chinese_goat);
            case 7:
            case -5:
                return ctx.getString(R.string.chinese_horse);
            case 8:
            case -4:
                return ctx.getString(R.string.chinese_snake);
            case 9:
            case -3:
                return ctx.getString(R.string.chinese_dragon);
            case 10:
            case -2:
                return ctx.getString(R.string.chinese_rabbit);
            case 11:
            case -1:
                return ctx.getString(R.string.chinese_tiger);
            case 0:
                return ctx.getString(R.string.chinese_ox);
            case 1:
            case -11:
                return ctx.getString(R.string.chinese_rat);
            default:
                return "";
        }
    }

    /**
     * Calculates the chinese Element from the last digit of the chinese year
     *
     * @param ctx required to generate the translated String
     */
    public String getChineseElement(Context ctx) {
        int chineseYear = getChineseYear();

        // Each element takes two consecutive last digits. Example: a chinese year ending in 7
        // gives fire.
        int lastDigit = chineseYear % 10;

        switch (lastDigit) {
            case 0:
            case 1:
                return ctx.getString(R.string.chinese_element_metal);
            case 2:
            case 3:
                return ctx.getString(R.string.chinese_element_water);
            case 4:
            case 5:
                return ctx.getString(R.string.chinese_element_wood);
            case 6:
            case 7:
                return ctx.getString(R.string.chinese_element_fire);
            case 8:
            case 9:
                return ctx.getString(R.string.chinese_element_earth);
            default:
                return "";
        }

    }

    /**
     * Picks the western sign from the zero-based month and the day. Each month splits at one
     * cut-off day; for example, January (0) from day 21 is Aquarius and earlier days are
     * Capricornus. Month 11, and the -1 of a missing calendar, both reach the final branch.
     */
    public String getZodiac(Context ctx) {

        if (getBirthdayMonth() == 0) {
            if (getBirthdayDay() >= 21) {
                return ctx.getString(R.string.zodiac_aquarius);
            } else {
                return ctx.getString(R.string.zodiac_capricornus);
            }
        } else if (getBirthdayMonth() == 1) {
            if (getBirthdayDay() >= 20) {
                return ctx.getString(R.string.zodiac_pisces);
            } else {
                return ctx.getString(R.string.zodiac_aquarius);
            }
        } else if (getBirthdayMonth() == 2) {
            if (getBirthdayDay() >= 21) {
                return ctx.getString(R.string.zodiac_aries);
            } else {
                return ctx.getString(R.string.zodiac_pisces);
            }
        } else if (getBirthdayMonth() == 3) {
            if (getBirthdayDay() >= 21) {
                return ctx.getString(R.string.zodiac_taurus);
            } else {
                return ctx.getString(R.string.zodiac_aries);
            }
        } else if (getBirthdayMonth() == 4) {
            if (getBirthdayDay() >= 21) {
                return ctx.getString(R.string.zodiac_gemini);
            } else {
                return ctx.getString(R.string.zodiac_taurus);
            }
        } else if (getBirthdayMonth() == 5) {
            if (getBirthdayDay() >= 22) {
                return ctx.getString(R.string.zodiac_cancer);
            } else {
                return ctx.getString(R.string.zodiac_gemini);
            }
        } else if (getBirthdayMonth() == 6) {
            if (getBirthdayDay() >= 23) {
                return ctx.getString(R.string.zodiac_leo);
            } else {
                return ctx.getString(R.string.zodiac_cancer);
            }
        } else if (getBirthdayMonth() == 7) {
            if (getBirthdayDay() >= 24) {
                return ctx.getString(R.string.zodiac_virgo);
            } else {
                return ctx.getString(R.string.zodiac_leo);
            }
        } else if (getBirthdayMonth() == 8) {
            if (getBirthdayDay() >= 24) {
                return ctx.getString(R.string.zodiac_libra);
            } else {
                return ctx.getString(R.string.zodiac_virgo);
            }
        } else if (getBirthdayMonth() == 9) {
            if (getBirthdayDay() >= 24) {
                return ctx.getString(R.string.zodiac_scorpio);
            } else {
                return ctx.getString(R.string.zodiac_libra);
            }
        } else if (getBirthdayMonth() == 10) {
            if (getBirthdayDay() >= 23) {
                return ctx.getString(R.string.zodiac_sagittarius);
            } else {
                return ctx.getString(R.string.zodiac_scorpio);
            }
        } else {
            if (getBirthdayDay() >= 22) {
                return ctx.getString(R.string.zodiac_capricornus);
            } else {
                return ctx.getString(R.string.zodiac_sagittarius);
            }
        }

    }

    /**
     * Sorts by birth instant, ascending. If either birthday cannot be read, the exception is
     * caught and the pair counts as equal.
     */
    @Override
    public int compareTo(Contact another) {
        long earlier;
        long later;

        try {
            earlier = getBirthday().getTime();
            later = another.getBirthday().getTime();
        } catch (Exception e) {
            earlier = 0;
            later = 0;
        }

        return earlier > later ? 1 : (earlier < later ? -1 : 0);
    }

    /**
     * Mixes name, date parts, type and label. The date term is day + 31 * month + 373 * year. An
     * empty label and a null one both add 0, which matches equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        if (mCal == null) {
            result = prime * result;
        } else {
            result = prime * result + getBirthdayDay() + (prime * getBirthdayMonth()) + (373 * getBirthdayYear());
        }
        // The type and the custom label are also considered, so that different events
        // of the same contact on the same date are not equal
        result = prime * result + mType;
        result = prime * result + ((mCustomLabel == null) ? 0 : mCustomLabel.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Contact)) {
            return false;
        }
        // The fields of hashCode are compared one by one, because different contacts can share a
        // hash. As there, a null label counts as an empty one.
        final Contact c = (Contact) o;
        // Dates are compared by day, month and year only, never by time of day.
        return TextUtils.equals(mName, c.mName) && getBirthdayDay() == c.getBirthdayDay() && getBirthdayMonth() == c.getBirthdayMonth()
                && getBirthdayYear() == c.getBirthdayYear() && mType == c.mType
                && TextUtils.equals(mCustomLabel == null ? "" : mCustomLabel, c.mCustomLabel == null ? "" : c.mCustomLabel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the date as its millisecond value. The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mLookupID);
        dest.writeString(mName);
        dest.writeLong(mCal.getTime().getTime());
        dest.writeString(mPhotoPath);
        dest.writeString(mPhotoLookup);
        dest.writeInt(mType);
        dest.writeString(mRawDateString);
        dest.writeString(mFacebookID);
        dest.writeByte((byte) (mInvalid ? 1 : 0));
        dest.writeString(mCustomLabel);
        dest.writeByte((byte) (mIsMuted ? 1 : 0));
    }

    /**
     * Folds c2 into c1 and returns c1, which is changed in place. If c1 is null, c2 is returned as
     * is. c1 keeps its own name, date and type.
     */
    public static Contact merge(Contact c1, Contact c2) {

        if (c1 == null) {
            c1 = c2;
        } else if (c2 != null) {

            // Take over the longer Facebook ID
            if (c2.getFacebookID() != null && (c1.getFacebookID() == null || c2.getFacebookID().length() > c1.getFacebookID().length())) {
                c1.setFacebookID(c2.getFacebookID());
            }

            // Mute if c2 is muted
            if (c2.isMuted()) {
                // The result is muted if either input is muted, so muting the merged row sticks.
                c1.setMuted(c2.isMuted());
            }

            // Take over the photo path if c1 has none
            if (c2.getPhotoPath() != null && c2.getPhotoPath().length() > 0 &&
                    (c1.getPhotoPath() == null || c1.getPhotoPath().length() == 0)) {
                // getPhotoPath never returns null, so the length tests decide; a non-empty path in
                // c1 is kept.
                c1.setPhotoPath(c2.getPhotoPath());
            }

            // Take over the IDs if c1 has no real contact ID
            if ((c1.getID() == null || c1.getID().equals("TEXTFILE_NO_ID")) && c2.getID() != null && !c2.getID().equals("TEXTFILE_NO_ID")) {
                // The lookup ID moves together with the contact ID, so both refer to the same
                // entry.
                c1.setID(c2.getID());
                c1.setLookupID(c2.getLookupID());
            }
        }

        return c1;
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }

    };

    /**
     * Converts between internal types, ContactsContract event types and display text.
     */
    public static class EventType {

        /**
         * Android's birthday and anniversary map to the matching constants. Every other Android
         * type becomes TYPE_CUSTOM.
         */
        public static int androidToInternal(int anEventType) {
            if (anEventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                return Contact.TYPE_BIRTHDAY;
            } else if (anEventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                return Contact.TYPE_ANNIVERSARY;
            } else {
                return Contact.TYPE_CUSTOM;
            }
        }

        public static int internalToAndroid(int anEventType) {
            if (anEventType == TYPE_BIRTHDAY) {
                return ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
            } else if (anEventType == TYPE_ANNIVERSARY) {
                return ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
            } else {
                // fallback: any other internal type is mapped to TYPE_CUSTOM
                return ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM;
            }
        }

        /**
         * aContact is read only in the custom branch. A missing or empty label falls back to the
         * anniversary string.
         */
        public static String internalToString(int anEventType, Context aContext, Contact aContact) {
            if (anEventType == TYPE_BIRTHDAY) {
                return aContext.getString(R.string.type_birthday);
            } else if (anEventType == TYPE_ANNIVERSARY) {
                return aContext.getString(R.string.type_anniversary);
            } else {
                String customLabel = aContact.getCustomLabel();
                if (customLabel == null || customLabel.equals("")) {
                    return aContext.getString(R.string.type_anniversary);
                } else {
                    return customLabel;
                }
            }
        }

    }

}
