/*
 * Shows the help screen: it reads the raw help resource into memory, decodes the bytes as GBK and
 * renders them as HTML in a text view.
 */
package com.netease.mail.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.netease.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		setTitle(R.string.help);
		
		TextView helpView = (TextView)findViewById(R.id.help_content);
		try {
			InputStream is = this.getResources().
					openRawResource(R.raw.help);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				baos.write(buf, 0, n);
			}
			// The charset here must match the resource's encoding. Any read or decode failure is
			// only logged, and the view keeps whatever the layout gave it.
			helpView.setText(Html.fromHtml(new String(baos.toByteArray(), "gbk")));
			is.close();
			baos.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
