package im.delight.birthdays.util;

/**
 * Interface for `Fragment` classes that should be updateable from within the parent `Activity`
 */
public interface UpdateableFragment {

    /**
     * Called by the parent Activity to refresh this fragment.
     */
    void update(boolean quick);

}
