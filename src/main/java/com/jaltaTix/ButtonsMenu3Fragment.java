/*
 * Inflates the third buttons-menu layout and resolves the session's home module id to a position
 * in the module list. It then calls setupMenuThree and records that position on the activity's
 * back stack.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.data.model.AppData;
import com.data.model.MenuModule;
import com.paptap.R;

import java.util.ArrayList;

public class ButtonsMenu3Fragment extends BaseButtonsMenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.menuView = inflater.inflate(R.layout.frame_buttonsmenu3, container, false);
        this.activity = (Activity) this.menuView.getContext();
        this.inflater = inflater;

        // A home module of "0" bypasses the search and passes 0 straight through, while a
        // non-numeric value makes parseInt throw.
        int module_index = Integer.parseInt(AppData.Session.getHomeModule());

        // map the module id to its position among the first-level modules
        if (module_index != 0) {

            ArrayList<MenuModule> moduleList = AppData.Session.getModules();
            for (int i = 0, size = moduleList.size(); i < size; i++) {

                MenuModule menu = moduleList.get(i);

                if (menu.getLevelNo().equals("1")) {

                    if (menu.getModuleId().equals(String.valueOf(module_index))) {
                        // Because of the break, only the first matching level-1 entry is used, and
                        // its whole-list position replaces the id.
                        module_index = i;
                        break;
                    }
                }
            }
        }

        this.setupMenuThree(module_index);

        ((BizBaseActivity) getActivity()).backStack.add(String.valueOf(module_index));

        return this.menuView;
    }
}
