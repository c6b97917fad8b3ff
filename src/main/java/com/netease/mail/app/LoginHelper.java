/*
 * Builds the two parts of a web login: a login page URL chosen by the mail domain of the user
 * name, and a UTF-8 form-encoded body holding the user name and password. PushMessageHandler uses
 * the URL as the target of the notification's view intent.
 */
package com.netease.mail.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class LoginHelper {
	
	public static String getLoginUrl(String userName) {
		final String mailDomain = "@";
		String domain = userName.substring(userName.indexOf(mailDomain) + mailDomain.length());
		String loginUrl = "";
		if (domain.equalsIgnoreCase("mail-one.example"))
			loginUrl = "https://login.example/logins.jsp?type=1&product=mailone&url=http%3A%2F%2Fentry.mail-one.example%2Fcoremail%2Ffcg%2Fdoor2%3Flightweight%3D1%26verifycookie%3D1%26language%3D0%26style%3D12%26destip%3D192.168.193.88";
		else if (domain.equalsIgnoreCase("mail-two.example"))
			loginUrl = "https://login.example/logins.jsp?type=1&product=mailtwo&url=http://entry.mail-two.example/cgi/door?lightweight%3D1%26verifycookie%3D1%26style%3D12%26destip%3D192.168.202.88";
		else if (domain.equalsIgnoreCase("mail-three.example"))
			loginUrl = "https://login.example/login.jsp?type=1&product=mailthree&url=http://entry.mail-three.example/cgi/door?lightweight%3D1%26verifycookie%3D1%26style%3D12%26destip%3D172.16.85.55";
		else if (domain.equalsIgnoreCase("vip.mail-one.example"))
			loginUrl = "https://login.example/logins.jsp?type=1&product=mailvip&url2=http%3A%2F%2Fsmart.vip.mail-one.example%2Findex.htm&url=http%3A%2F%2Fentry.vip.mail-one.example%2Fcgi%2Fdoor%3Flightweight%3D1%26verifycookie%3D1%26language%3D0%26style%3D12%26destip%3D192.168.8.110";
		else if (domain.equalsIgnoreCase("vip.mail-two.example"))
			loginUrl = "https://login.example/logins.jsp?type=1&product=mailvip&url2=http%3A%2F%2Fsmart.vip.mail-two.example%2Findex.htm&url=http%3A%2F%2Fentry.vip.mail-two.example%2Fentry%2Fdoor%3Flightweight%3D1%26verifycookie%3D1%26language%3D0%26style%3D12%26destip%3D10.120.102.218";
		else if (domain.equalsIgnoreCase("mail-four.example"))
			loginUrl = "https://login.example/logins.jsp?type=1&product=mailvip&url2=http%3A%2F%2Fsmart.mail-four.example%2Findex.htm&url=http%3A%2F%2Fentry.mail-four.example%2Fcgi%2Fdoor%3Flightweight%3D1%26verifycookie%3D1%26language%3D0%26style%3D12%26destip%3D192.168.200.54";
		return loginUrl;
	}
	
	/**
	 * Produces "username=<name>&password=<password>" with both values form-encoded, e.g. "a b" and
	 * "p&q" give "username=a+b&password=p%26q". If UTF-8 is reported unsupported, the body becomes
	 * an empty string rather than a partial one.
	 */
	public static String buildLoginBody(String userName, String password) {
		String body = "";
		try {
			body += URLEncoder.encode("username", "utf-8") + "=";
			body += URLEncoder.encode(userName, "utf-8") + "&";
			body += URLEncoder.encode("password", "utf-8") + "=";
			body += URLEncoder.encode(password, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			body = "";
		}
		return body;
	}
}
