/*
 * Inflates the fourth buttons-menu layout and fills it through setupMenuItems; unlike the other
 * three menus it resolves no home module and adds nothing to the activity's back stack.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.R;

public class ButtonsMenu4Fragment extends BaseButtonsMenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.menuView = inflater.inflate(R.layout.frame_buttonsmenu4, container, false);
        this.activity = (Activity) this.menuView.getContext();
        this.inflater = inflater;

        this.setupMenuItems();

        return this.menuView;
    }

}
