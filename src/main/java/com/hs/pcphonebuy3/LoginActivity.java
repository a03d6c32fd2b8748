/*
 * Shows a login form that checks an id and password through LoginThread and opens MainActivity on
 * success. At startup the auto-login checkbox is restored, and if it was checked, the stored id
 * and password are refilled and a login starts at once. The id and pw fields hold the latest
 * credentials, which the handler reads when a result arrives. Credentials are saved only after a
 * success message, and the checkbox state on every onStop, so both reflect what the next launch
 * restores.
 */
package com.hs.pcphonebuy3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.hs.pcphonebuy3.network.LoginThread;

import java.util.Calendar;

public class LoginActivity extends Activity {
	private Context context;
	private EditText editText_id, editText_pw;
	private Button button_login;
	private CheckBox checkbox;
	
	private SharedPreferences prefs;
	/**
	 * True between a first and second back press; cleared by the delayed runnable after 2000 ms or
	 * by the second press itself.
	 */
	private boolean isBackOneClick = false;
	private String id, pw;
	private long createTime;

	private long backPressTime, loginClickTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		init();
		// Must follow init, which sets prefs and the views this fills; it may start a login before
		// the button listener exists.
		restoreAutoLogin();
		setListener();
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();

		// Presses in the first 1500 ms after init are ignored. A second press within 2000 ms
		// exits: at 0 and 1200 ms it finishes, but at 2500 ms the flag is already cleared and the
		// press counts as a first one again.
		if (now - createTime > 1500) {
			if (!isBackOneClick) {
				isBackOneClick = true;
				backPressTime = Calendar.getInstance().getTimeInMillis();
				Toast.makeText(getApplicationContext(), R.string.backExit,	Toast.LENGTH_SHORT).show();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isBackOneClick = false;
					}
				}, 2000);
			} else {
				isBackOneClick = false;
				long secondBackPressTime = Calendar.getInstance().getTimeInMillis();
				if (secondBackPressTime - backPressTime < 2000) {
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
		saveCheckBox();
	}

	private void init() {
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		createTime = System.currentTimeMillis();
		
		checkbox = findViewById(R.id.checkbox);
		editText_id = findViewById(R.id.edittext_id);
		editText_pw = findViewById(R.id.edittext_pw);
		button_login = findViewById(R.id.button_login);
	}

	private void setListener() {
		button_login.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();
				// Drops clicks within 2000 ms of the last accepted one; loginClickTime starts at
				// 0, so the first click always passes.
				if (now - loginClickTime < 2000)
					return;
				loginClickTime = now;
				id = editText_id.getText().toString().trim();
				pw = editText_pw.getText().toString().trim();
				if (id.equals("") || pw.equals("")) {
					Toast.makeText(getApplicationContext(), R.string.inputIdPw,	Toast.LENGTH_SHORT).show();
					return;
				}
				login("loginbuy", id, pw);
			}
		});
	}

	private void restoreAutoLogin() {
		boolean check = prefs.getBoolean("autoLogin", false);
		if (check == true) {
			checkbox.setChecked(true);
			getIdPasswordFromPhone();
			editText_id.setText(id);
			editText_pw.setText(pw);
			
			// With auto-login on but nothing stored, the form is only filled and no request is
			// sent.
			if(id.equals("") || pw.equals("")) 
				return;
			
			login("loginbuy", id, pw);
		} else
			checkbox.setChecked(false);
	}
	
	private void getIdPasswordFromPhone() {
		id = prefs.getString("id", "");
		pw = prefs.getString("pw", "");
	}
	
	private void login(String info, String id, String pw) {
		new LoginThread(handler, info, id, pw);
	}
	
	private void saveIdPw() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("id", id);
		editor.putString("pw", pw);
		editor.commit();
	}
	
	private void saveCheckBox() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("autoLogin", checkbox.isChecked());
		editor.commit();
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 1 means success; 2 shows the notmember message and 3 the loginfail message.
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("id", id);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Saving only here keeps the stored credentials the last ones that succeeded;
				// MainActivity reads the "id" key from these same preferences.
				saveIdPw();
				break;
			case 2:
				Toast.makeText(context, R.string.notmember, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(context, R.string.loginfail, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
