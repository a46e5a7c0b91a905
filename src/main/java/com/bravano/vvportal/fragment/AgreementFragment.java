/*
 * Shows the agreement layout and closes it again: the return button's click pops the back stack of
 * the manager holding this page, unless UITool.quickClick reports a rapid repeat, so a double tap
 * cannot pop twice.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.UITool;

/**
 * The user agreement, opened from the settings page. Its title goes back to the settings page.
 */
public class AgreementFragment extends VVPBaseFragment implements View.OnClickListener {

    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        view.findViewById(R.id.btn_agreement_return).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            // Pops from the manager that added this page, so whatever it covered reappears.
            getFragmentManager().popBackStack();
        }
    }
}
