package com.bravano.vvportal.fragment;

import android.app.Fragment;

/**
 * Common base of the app's framework fragments.
 */
public class VVPBaseFragment extends Fragment {
}
