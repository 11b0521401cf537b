/*
 * Brings the main screen in line with the static premium flag. The app-type label shows the paid
 * or free text, and the device list is reloaded if its fragment is resumed. The settings menu item
 * is reselected when that fragment exists, and ads are released for premium users. Nothing is
 * re-added when the flag is false.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.broadcast.BroadcastRegistrar;
import com.code.bluegeny.myhomeview.broadcast.DeviceListFragment;
import com.code.bluegeny.myhomeview.broadcast.SettingsFragment;

public class PremiumUiUpdater {
    private static String logTag = "GN_Upgrade_Premium";

    public static void refresh(Context context) {
        // The cast throws ClassCastException unless context is a MainActivity.
        MainActivity main = (MainActivity) context;

        TextView textView_app_type = main.findViewById(R.id.textView_app_type);
        if (textView_app_type != null) {
            if (IapManager.isPremium()) {
                textView_app_type.setText(R.string.app_payed_type);
            } else {
                textView_app_type.setText(R.string.app_free_type);
            }
        }

        if (DeviceListFragment.isFragmentResumed()) {
            BroadcastRegistrar.BroadcastSender.sendReloadList(context);
        }

        // Menu Item 선택시 하단에 설정 Fragment를 안보이게 하기 위해 선택되어진 것이 있다면, 해제 해준다.
        if (SettingsFragment.isInitialized()) {
            main.selectMenuItem(R.id.nav_setting);
        }

        // Ads 지우기
        if (IapManager.isPremium()) {
            main.releaseAds();
        }

    }
}
