/*
 * Keeps MainBottomTab.currentTab in step with the selected tab by matching its tag
 * case-insensitively; any unrecognized tag maps to the settings index.
 */
package com.netease.mail.activity;

import android.widget.TabHost;

final class TabChangeListener implements TabHost.OnTabChangeListener {
	private MainBottomTab tab;
	
	TabChangeListener(MainBottomTab tab) {
		this.tab = tab;
	}

	@Override
	public final void onTabChanged(String tabId) {
		if(tabId.equalsIgnoreCase("TAB_SWITCH_ACCOUNT"))
		{
			tab.currentTab=MainBottomTab.TAB_SWITCH_ACCOUNT_INDEX;
			
		}else if(tabId.equalsIgnoreCase("TAB_ACCOUNT"))
		{
			tab.currentTab=MainBottomTab.TAB_ACCOUNT_INDEX;
		}else
		{
			tab.currentTab=MainBottomTab.TAB_SETTING_INDEX;
		}
	}
}
