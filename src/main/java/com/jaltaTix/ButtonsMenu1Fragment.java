/*
 * Inflates the first buttons-menu layout, turns the session's home module id into a module-list
 * position, passes it to setupMenuOne and pushes that position onto the hosting activity's back
 * stack.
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

public class ButtonsMenu1Fragment extends BaseButtonsMenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.menuView = inflater.inflate(R.layout.frame_buttonsmenu1, container, false);
        this.activity = (Activity) this.menuView.getContext();
        this.inflater = inflater;

        // parseInt throws NumberFormatException on a non-numeric id, and an id of 0 skips the
        // lookup.
        int module_index = Integer.parseInt(AppData.Session.getHomeModule());

        // map the module id to its position among the first-level modules
        if (module_index != 0) {

            ArrayList<MenuModule> moduleList = AppData.Session.getModules();

            for (int i = 0, size = moduleList.size(); i < size; i++) {

                MenuModule menu = moduleList.get(i);

                if (menu.getLevelNo().equals("1")) {
                    if (menu.getModuleId().equals(String.valueOf(module_index))) {
                        // i counts every module, not only level-1 ones. A matching level-1 module
                        // at list position 3 gives 3, and with no match the raw id is kept.
                        module_index = i;
                        break;
                    }
                }
            }
        }

        this.setupMenuOne(module_index);

        ((BizBaseActivity) getActivity()).backStack.add(String.valueOf(module_index));

        return this.menuView;
    }

}
