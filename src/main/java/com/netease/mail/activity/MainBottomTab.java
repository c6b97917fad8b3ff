/*
 * Hosts three embedded activities as bottom tabs: SettingActivity, LoginSuccessActivity for the
 * account view, and LoginActivity in mode 1002 for switching accounts. The tab at index 1 is shown
 * first, and TabChangeListener keeps currentTab in step with later selections. Back is swallowed,
 * so the app is left through the options menu; its exit dialog, help screen and about dialog are
 * built here. The TabHost and the instance are kept in static fields, which each onCreate
 * replaces.
 */
package com.netease.mail.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.R;

public class MainBottomTab extends ActivityGroup {
	
	private static MainBottomTab currentInstance;
	
	/**
	 * Static so that other classes can reach the tabs through getTabHost; null until onCreate
	 * runs.
	 */
	private static TabHost tabHost = null;
	

    /**
     * These indices follow the order in which onCreate adds the tabs; TabChangeListener maps tab
     * tags to them.
     */
    static int TAB_SETTING_INDEX = 0;
    
    static int TAB_ACCOUNT_INDEX = 1;
    
    static int TAB_SWITCH_ACCOUNT_INDEX = 2;

    public static TabHost getTabHost() {
		return tabHost;
	}

    /**
     * Index of the selected tab, set here at start and by TabChangeListener afterwards.
     */
    int currentTab;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        currentInstance = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.mainbottomtab);
        
        tabHost = (TabHost)findViewById(R.id.tab_host);
        // Setup with the local activity manager is required before tabs whose content is an Intent
        // can be added.
        tabHost.setup(this.getLocalActivityManager());

       TabHost.TabSpec tabSpec = null;
       LinearLayout indicator = null;
       
        /**
         * 设置界面
         */
	    tabSpec = tabHost.newTabSpec("TAB_SETTING");
	    // Each tab inflates its own indicator, because one view cannot be attached to two parents.
	    indicator = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_indicator, null);
	    indicator.setBackgroundResource(R.drawable.tabselector);
	    ImageView icon = (ImageView) indicator.findViewById(R.id.icon);
	    TextView title = (TextView) indicator.findViewById(R.id.title);
	    title.setText(R.string.view_setting);
	    icon.setImageDrawable(getResources().getDrawable(R.drawable.tab_setting));
	    
	    tabSpec.setIndicator(indicator);

	    Intent intent = new Intent(MainBottomTab.this, SettingActivity.class);
	    tabSpec.setContent(intent);
	    tabHost.addTab(tabSpec);
	    
        /**
         * 我的账户
         */
        tabSpec = tabHost.newTabSpec("TAB_ACCOUNT");
        indicator = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_indicator, null);
        indicator.setBackgroundResource(R.drawable.tabselector);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.view_accountinfo);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.tab_account));
        
        tabSpec.setIndicator(indicator);

        intent = new Intent(MainBottomTab.this, LoginSuccessActivity.class);
        tabSpec.setContent(intent);
        tabHost.addTab(tabSpec);

        /**
         * 切换用户
         */
        tabSpec = tabHost.newTabSpec("TAB_SWITCH_ACCOUNT");
        indicator = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_indicator, null);
        indicator.setBackgroundResource(R.drawable.tabselector);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.view_switchaccount);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.tab_switchaccount));
        
        tabSpec.setIndicator(indicator);

        intent = new Intent(MainBottomTab.this, LoginActivity.class);
        // Mode 1002 gives LoginActivity its switch-account behavior: fields cleared on resume, no
        // auto-login, and Back swallowed.
        intent.putExtra("loginMode", 1002);
        tabSpec.setContent(intent);
        tabHost.addTab(tabSpec);
        
        currentTab = TAB_ACCOUNT_INDEX;
        // The listener is attached only after this call, so this first selection does not go
        // through it and currentTab is set by hand.
        tabHost.setCurrentTab(currentTab);
        tabHost.setOnTabChangedListener(new TabChangeListener(this));
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tab_options_menu, menu);
            
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so leaving goes through the Exit menu item.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder builder;
		Dialog dialog;
		
       switch (item.getItemId()) {
       case R.id.MENU_EXIT:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(R.string.app_name);
            
	    	// The message depends on whether push stays on after exit, matching what
	    	// ExitConfirmListener does.
	    	if (SettingActivity.isMailPushEnabled(this)) {
	    	    builder.setMessage(getString(R.string.confirm_exit));
	    	} else {
	    	    builder.setMessage(getString(R.string.confirm_no_push_exit));
	    	}
            
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.yes), new ExitConfirmListener(this));
            builder.setNegativeButton(getString(R.string.no), new ExitCancelListener(this));
            dialog = builder.create();
            // The dialog is built and shown anew on each selection, unlike LoginActivity's managed
            // exit dialog.
            dialog.show();
     
            break;
       case R.id.MENU_HELP:
     	   startActivity(new Intent(this, HelpActivity.class));
     	   
     	   break;
       case R.id.MENU_ABOUT:
           builder = new AlertDialog.Builder(this);
           builder.setIcon(R.drawable.icon);
           builder.setTitle(R.string.version_info);
           
           View aboutDialogView = getLayoutInflater().inflate(R.layout.about_dlg, null);
           TextView versionView = (TextView)aboutDialogView.findViewById(R.id.version);
           
           // Shows a fixed version text rather than one read from the package.
           versionView.setText("1.0.0");
           
           builder.setView(aboutDialogView);
           builder.setPositiveButton(R.string.sure, new AboutDismissListener(this));
           builder.create().show();
           
           break;
       }
       
       return super.onOptionsItemSelected(item);
	}
}
