/*
 * Presents four on/off options for thumbnail display and its update triggers, stored in the
 * "PSlhtoolspref" shared preferences with true as the default for each. onCreate restores the
 * saved values into checkboxes, then wires the thumbnail checkbox to drive the three update
 * checkboxes together. Confirm writes all four states back, reports them to the OnDoneListener
 * given to the constructor and dismisses. Cancel dismisses without saving, so the stored values
 * stay as they were.
 */
package vfs.app.pslefthandtools;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class OptionDialog extends Dialog {
	//debug
	private final Boolean DEBUG_MESSAGE = false;

	// shared preference
	private static final String PREF_KEY = "PSlhtoolspref";
	/**
	 * Opened in onCreate, and the confirm handler uses it, so it is only usable after the dialog
	 * has been created.
	 */
	SharedPreferences sp;
	Context m_context = null;

	// option value
	private boolean en_thumbnailview = false;
	/**
	 * Cached copies of the saved options that seed the checkboxes; after that, the checkboxes, not
	 * these fields, hold the current state.
	 */
	private boolean en_ud_changedoc = false;
	private boolean en_ud_changeview = false;
	private boolean en_ud_pressreset = false;
	
	private CheckBox checkBox_thumbnailview = null;
	private CheckBox checkBox_ud_changedoc = null;
	private CheckBox checkBox_ud_changeview = null;
	private CheckBox checkBox_ud_pressreset = null;
	
	private OnDoneListener OnOptionDoneListener;
	
	// layout
	private Button OptionconfirmButton = null;
	private Button OptioncancelButton = null;

	public interface OnDoneListener {
		/**
		 * thumbnailview receives the thumbnail switch state. This dialog always passes true for
		 * ud_closedoc and ud_createdoc.
		 */
		public void updateThumbnailViewsetting(Boolean thumbnailview,Boolean ud_closedoc, Boolean ud_createdoc, Boolean changedoc, Boolean changeview,  Boolean pressreset);
	}

	public OptionDialog(Context context, OnDoneListener listener) {
		super(context);

		m_context = context;
		OnOptionDoneListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optionsetting_dialog);

		setTitle(R.string.title_optiondialog);


		// The server settings dialog uses the same preference file and stores its own keys in it.
		sp = m_context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		
		en_thumbnailview = sp.getBoolean("en_thumbnailview", true);
		en_ud_changedoc = sp.getBoolean("en_ud_changedoc", true);
		en_ud_changeview = sp.getBoolean("en_ud_changeview", true);
		en_ud_pressreset = sp.getBoolean("en_ud_pressreset", true);
		
		checkBox_thumbnailview = (CheckBox) findViewById(R.id.checkBox_enable_thumbnail);
		checkBox_ud_changedoc = (CheckBox) findViewById(R.id.checkBox_change_document_update);
		checkBox_ud_changeview = (CheckBox) findViewById(R.id.checkBox_active_document_update);
		checkBox_ud_pressreset = (CheckBox) findViewById(R.id.checkBox_press_reset_button);

		// These run before the change listener below is attached, so a saved false thumbnail
		// setting does not reset the saved update options; for example, thumbnail false with
		// change-document true is shown exactly that way.
		checkBox_thumbnailview.setChecked(en_thumbnailview);
		checkBox_ud_changedoc.setChecked(en_ud_changedoc);
		checkBox_ud_changeview.setChecked(en_ud_changeview);
		checkBox_ud_pressreset.setChecked(en_ud_pressreset);

		OptionconfirmButton = (Button)findViewById(R.id.OptionconfirmButton);
		OptioncancelButton = (Button)findViewById(R.id.OptioncancelButton);

		// the thumbnail switch turns all update options on or off together
		checkBox_thumbnailview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Reads the box itself rather than the isChecked argument, which carries the same
				// value. Any change overwrites all three update boxes, though each can still be
				// toggled separately afterwards.
				if(checkBox_thumbnailview.isChecked()){
					checkBox_ud_changedoc.setChecked(true);
					checkBox_ud_changeview.setChecked(true);				
					checkBox_ud_pressreset.setChecked(true);	
				}else{
					checkBox_ud_changedoc.setChecked(false);
					checkBox_ud_changeview.setChecked(false);				
					checkBox_ud_pressreset.setChecked(false);	
				}
			}});
		
		OptionconfirmButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor e = sp.edit();

				e.putBoolean("en_thumbnailview", checkBox_thumbnailview.isChecked());
				e.putBoolean("en_ud_changedoc", checkBox_ud_changedoc.isChecked());
				e.putBoolean("en_ud_changeview", checkBox_ud_changeview.isChecked());
				e.putBoolean("en_ud_pressreset", checkBox_ud_pressreset.isChecked());
				
				// commit writes synchronously, so the new values are stored before the listener is
				// notified and can be read back from preferences inside it.
				e.commit();

				// Values are read again from the checkboxes rather than from the cached fields, so
				// they match what was just committed.
				OnOptionDoneListener.updateThumbnailViewsetting(checkBox_thumbnailview.isChecked(), true, true,checkBox_ud_changedoc.isChecked(),
						checkBox_ud_changeview.isChecked(), checkBox_ud_pressreset.isChecked());
				dismiss();
			}});

		OptioncancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Discards any checkbox changes, so preferences keep their previous values and the
				// listener is not called.
				dismiss();
			}

		});

	}
}
