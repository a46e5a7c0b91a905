package com.bravano.vvportal.fragment;

import android.app.DialogFragment;

/**
 * Common base of the app's dialogs. On phones some of them are added as plain pages into a
 * container, so getDialog() may be null there.
 */
public class VVPBaseDialogFragment extends DialogFragment {

    /**
     * A page (added into a container with its own back-stack entry, as FragmentWorker does on
     * phones) closes by popping that entry, as a dialog shown with a back-stack entry does;
     * only removing it would leave the entry for the next Back.
     */
    @Override
    public void dismissAllowingStateLoss() {
        if (getShowsDialog()) {
            super.dismissAllowingStateLoss();
        } else {
            try {
                getFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                // popBackStack throws IllegalStateException once the activity's state is saved.
                // Removing with commitAllowingStateLoss still closes the page, but its back-stack
                // entry stays.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
