package com.netease.mail.activity;

import android.widget.TabHost;

final class TabChangeListener implements TabHost.OnTabChangeListener {
	private MainBottomTab tab;
	
	TabChangeListener(MainBottomTab tab) {
		this.tab = tab;
	}

	@Override
	public final void onTabChanged(String tabId) {
		if(tabId.equalsIgnoreCase("TAB_SETTING"))
		{
			tab.currentTab=MainBottomTab.TAB_SETTING_INDEX;
			
		}else if(tabId.equalsIgnoreCase("TAB_BOOKSHELF"))
		{
			tab.currentTab=MainBottomTab.TAB_BOOKSHELF_INDEX;
		}else
		{
			tab.currentTab=MainBottomTab.TAB_FILEMAN_INDEX;
		}
	}
}
