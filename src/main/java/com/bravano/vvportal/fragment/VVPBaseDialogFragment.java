package com.bravano.vvportal.fragment;

import android.app.DialogFragment;

/**
 * Common base of the app's dialogs. On phones some of them are added as plain pages into a
 * container, so getDialog() may be null there.
 */
public class VVPBaseDialogFragment extends DialogFragment {
}
