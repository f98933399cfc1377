/*
 * Follows the same flow as the first buttons menu with the second layout: the session's home
 * module id is resolved to a module-list position, handed to setupMenuTwo and pushed onto the
 * activity's back stack.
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

public class ButtonsMenu2Fragment extends BaseButtonsMenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.menuView = inflater.inflate(R.layout.frame_buttonsmenu2, container, false);
        // The view's context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) this.menuView.getContext();
        this.inflater = inflater;

        int module_index = Integer.parseInt(AppData.Session.getHomeModule());

        // map the module id to its position among the first-level modules
        if (module_index != 0) {

            ArrayList<MenuModule> moduleList = AppData.Session.getModules();

            for (int i = 0, size = moduleList.size(); i < size; i++) {

                MenuModule menu = moduleList.get(i);

                if (menu.getLevelNo().equals("1")) {

                    if (menu.getModuleId().equals(String.valueOf(module_index))) {
                        // The stored index is the position in the whole list, so level-2 entries
                        // before the match still count. An id that matches nothing stays
                        // unchanged.
                        module_index = i;
                        break;
                    }
                }
            }
        }

        this.setupMenuTwo(module_index);

        ((BizBaseActivity) getActivity()).backStack.add(String.valueOf(module_index));

        return this.menuView;
    }

}
