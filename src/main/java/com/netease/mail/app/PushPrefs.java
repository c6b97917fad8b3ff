/*
 * Process-wide holder of push settings: the login user name, password and cookie, the quiet-window
 * start and end times, and an in-memory unread count. Getters read fields. The setters update
 * those fields and write them to the private "pushMail" shared preferences with commit.
 * loadSettings refills the fields from storage and is called from MailApp.onCreate. Every storing
 * method reaches the context through MailApp.getInstance, which throws until onCreate has set it.
 */
package com.netease.mail.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class PushPrefs {
	
	public PushPrefs() {
		prefsName = "pushMail";
		userNameKey = "userName";
		passwordKey = "password";
		cookieKey = "cookie";
		startHourKey = "startHour";
		startMinuteKey = "startMinute";
		endHourKey = "endHour";
		endMinuteKey = "endMinute";
	}
	
	/**
	 * Creates the single instance on first call; nothing is loaded until loadSettings runs.
	 */
	public static PushPrefs getInstance() {
		if (instance == null)
			instance = new PushPrefs();
		return instance;
	}
	
	/**
	 * Kept only in memory, so it starts at 0 in a new process.
	 */
	public final void setUnreadCount(int count) {
		unreadCount = count;
	}
	
	public final void setStartTime(int startHour, int startMinute) {
		this.startHour = startHour;
		this.startMinute = startMinute;
		SharedPreferences.Editor pref = MailApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		pref.putInt(startHourKey, startHour);
		pref.putInt(startMinuteKey, startMinute);
		// commit writes synchronously before returning.
		pref.commit();
	}
	
	public final void setEndTime(int endHour, int endMinute) {
		this.endHour = endHour;
		this.endMinute = endMinute;
		SharedPreferences.Editor pref = MailApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		pref.putInt(endHourKey, this.endHour);
		pref.putInt(endMinuteKey, this.endMinute);
		pref.commit();
	}
	
	public final int getUnreadCount() {
		return unreadCount;
	}
	
	public final String getUserName() {
		return userName;
	}
	
	public final String getPassword() {
		return password;
	}
	
	public final int getStartHour() {
		return startHour;
	}
	
	public final int getStartMinute() {
		return startMinute;
	}
	
	public final int getEndHour() {
		return endHour;
	}
	
	public final int getEndMinute() {
		return endMinute;
	}
	
	/**
	 * Returns a new array {userName, password}; either entry is null if never saved.
	 */
	public final String[] getCredentials() {
		return new String[]{userName, password};
	}
	
	public final String getCookie() {
		return cookie;
	}
	
	/**
	 * Updates all three fields and writes them in a single commit.
	 */
	public final void saveCredentials(String userName, String password, String cookie) {
		this.userName = userName;
		this.password = password;
		this.cookie = cookie;
		SharedPreferences.Editor pref = MailApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		pref.putString(userNameKey, userName);
		pref.putString(passwordKey, password);
		pref.putString(cookieKey, cookie);
		pref.commit();
	}

	public final void setCookie(String cookie) {
		this.cookie = cookie;
		SharedPreferences.Editor pref = MailApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		pref.putString(cookieKey, cookie);
		pref.commit();
	}
	
	public final void loadSettings() {
		SharedPreferences pref = MailApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		userName = pref.getString(userNameKey, null);
		password = pref.getString(passwordKey, null);
		cookie = pref.getString(cookieKey, null);
		// Defaults give a quiet window from 22:00 to 09:00, which PushMessageHandler treats as
		// spanning midnight. The string values default to null.
		startHour = pref.getInt(startHourKey, 22);
		startMinute = pref.getInt(startMinuteKey, 0);
		endHour = pref.getInt(endHourKey, 9);
		endMinute = pref.getInt(endMinuteKey, 0);
	}
	
	private static PushPrefs instance;
	private final String prefsName;
	private final String userNameKey;
	private final String passwordKey;
	private final String cookieKey;
	private final String startHourKey;
	private final String startMinuteKey;
	private final String endHourKey;
	private final String endMinuteKey;
	private int unreadCount;
	private String userName;
	private String password;
	private String cookie;
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
}
