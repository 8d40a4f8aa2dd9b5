/*
 * Edits the server address, password and an auto-connect flag kept in the "PSlhtoolspref" shared
 * preferences, the same file OptionDialog uses. onCreate fills the fields from the saved values,
 * falling back to string resources for server and password and to false for auto-connect. Confirm
 * stores all three, passes the server and password text to the OnDoneListener and dismisses.
 * Cancel only dismisses.
 */
package vfs.app.pslefthandtools;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class ServerSettingDiaglog extends Dialog {

	//debug
	private final Boolean DEBUG_MESSAGE = false;
		

	/*  server address and password */
	private String string_defaultServer;
	private String string_defaultPassword;
	
	private EditText target_server = null;
	private EditText target_password = null;
	private CheckBox autoconnect = null;
	/**
	 * Cached at load time to seed the checkbox; the confirm handler reads the checkbox instead.
	 */
	private Boolean boolean_autoconnect = false;

	// layout
	private Button ServerconfirmButton = null;
	private Button ServercancelButton = null;

	// shared preference
	private static final String PREF_KEY = "PSlhtoolspref";
	SharedPreferences sp;
	private Context mcontext;

	private OnDoneListener menudiaglog_Listener;

	public interface OnDoneListener {
		public void serverChanged(String server, String password);
	};
	
	public ServerSettingDiaglog(Context context, OnDoneListener listener) {
		super(context);
		mcontext = context;	
		menudiaglog_Listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serversetting_dialog);

		setTitle(R.string.title_serverdialog);

		target_server = (EditText)findViewById(R.id.target_server);
		target_password = (EditText)findViewById(R.id.target_password);
		autoconnect = (CheckBox)findViewById(R.id.automatic_connect);
		ServerconfirmButton = (Button)findViewById(R.id.ServerconfirmButton);
		ServercancelButton = (Button)findViewById(R.id.ServercancelButton);


		sp = mcontext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		// The resource defaults apply only while the key is absent. Once confirm has stored a
		// value, even an empty field's text, that stored value is shown instead.
		string_defaultServer = sp.getString("targetserver", mcontext.getString(R.string.target_server_default));
		string_defaultPassword = sp.getString("targetpassword", mcontext.getString(R.string.target_password_default));
		boolean_autoconnect = sp.getBoolean("en_autoconnect", false);
		
		target_server.setText(string_defaultServer);
		target_password.setText(string_defaultPassword);
		
		autoconnect.setChecked(boolean_autoconnect);


		ServerconfirmButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				
				SharedPreferences.Editor e = sp.edit();
				// These keys must match the ones read in onCreate, or saved values would not come
				// back on the next open.
				e.putString("targetserver", target_server.getText().toString());
				e.putString("targetpassword", target_password.getText().toString());
				e.putBoolean("en_autoconnect", autoconnect.isChecked());
				// commit finishes the write before serverChanged runs, so the listener can read
				// the new values from preferences.
				e.commit();

				// The auto-connect flag is saved but not passed on; the listener gets only the two
				// text values, read again from the fields.
				menudiaglog_Listener.serverChanged(target_server.getText().toString(), target_password.getText().toString());
				
				dismiss();


			}});

		ServercancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Leaves preferences untouched and reports nothing to the listener.
				dismiss();
			}

		});





	}
}
