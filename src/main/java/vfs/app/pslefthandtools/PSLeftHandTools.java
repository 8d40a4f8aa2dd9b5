/*
 * Main activity of a handheld panel that drives a remote image editor over Wi-Fi: function-key
 * buttons send tool commands, and an optional thumbnail view shows the editor's active document.
 * Server settings, option flags and key mappings all live in one private SharedPreferences file,
 * which onCreate, layoutUpdate and the key-group listener read. A connection starts in onStart or
 * Connect_via_wifi and goes through tryToConnect to a MessageProcessor, after which every request
 * is a JavaScript string sent with sendJavaScript. Replies and pushed events come back through the
 * two runFromThread overloads. Text replies update the connection state or lead to getActiveDocID,
 * setDocID and getImage, and binary replies hand image bytes to ImageSurfaceView. The overlay
 * buttons and touch helpers keep the flip flags and rotation angle in fields and push them to that
 * view.
 */
package vfs.app.pslefthandtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Vector;

public class PSLeftHandTools extends Activity implements ServerSettingDiaglog.OnDoneListener, OptionDialog.OnDoneListener {
	/**
	 * Compared against the extra text of a reply, not its command, in the last branch of
	 * runFromThread(String, String, int) that can match.
	 */
	static final private String CONNECTION_CLOSED = "ConnectionClosed";
	static final private String DECRYPTING_ERROR = "Error decrypting network message, disconnecting";
	/**
	 * Values of the format byte that leads a binary image reply; runFromThread(byte[], int, int)
	 * picks the decoder by comparing against these.
	 */
	static final private int JPEG_TYPE = 1;
	static final private int PIXMAP_TYPE = 2;
	static final private String PREF_KEY = "PSlhtoolspref";
	static final private String PRESET_A = "A";
	static final private String PRESET_B = "B";
	static final private String PRESET_C = "C";
	static final private String PRESET_D = "D";
	/**
	 * Event names passed to subscribeToEvent and matched as command strings in runFromThread; the
	 * same text must appear on both sides.
	 */
	static final private String CLOSED_DOCUMENT_STR = new String("closedDocument");
	static final private String NEW_DOCUMENT_VIEW_CREATED_STR = new String("newDocumentViewCreated");
	static final private String CURRENT_DOCUMENT_CHANGED_STR = new String("currentDocumentChanged");
	static final private String ACTIVE_VIEW_CHANGED_STR = new String("activeViewChanged");
	static final private String DOCUMENT_CHANGED_STR = new String("documentChanged");
	static final private String SUBSCRIBE_SUCCESS_STR = new String("subscribeSuccess");
	static final private String DOCOMENT_NAMES_CHANGED_STR = new String("documentNamesChanged");
	static final private String ACTIVE_DOCUMENT_STR = new String("activeDocument");
	static final private String DOCUMENT_ID_STR = new String("documentID");
	/**
	 * Text forms of the image formats, spliced into the 'format' field of the thumbnail request
	 * script.
	 */
	static final private String JPEG_TYPE_STR = new String("1");
	static final private String PIXMAP_TYPE_STR = new String("2");
	/**
	 * Request code for the key configuration activity; onActivityResult only acts on results
	 * carrying this code.
	 */
	static final private int KEYCONF_REQCODE = 0;
	/**
	 * When false, every Log.d call and the metrics dump in onCreate are skipped.
	 */
	private final Boolean DEBUG_MESSAGE = false;

	/**
	 * Server address and password; onCreate replaces these initial values with the stored ones,
	 * and serverChanged replaces them again.
	 */
	private String stTargetServer = new String("192.168.1.1");
	private String stServerPassword = new String("Swordfish");
	
	// create a message processor for communication with Photoshop
	MessageProcessor mMessageProcessor = null;
	// Commands and weird constants.  These shouldn't change.
	private final String TOOL_CHANGED_STR = new String("toolChanged");
	/**
	 * Matched with contains() rather than equality, so a fill command can carry the lock and
	 * colour markers in the same string.
	 */
	private final String FILL_COMMAND = new String("fillcommand");
	/**
	 * Only UNLOCKED is tested in runFromThread, because "locked" is a substring of "unlocked" and
	 * would match both cases.
	 */
	private final String LOCKED = new String("locked");
	private final String UNLOCKED = new String("unlocked");
	private final String FGCOLOR = new String("FrgC");
	private final String BGCOLOR = new String("BckC");
	boolean mShowAllMessages = true;
	// preferences
	private SharedPreferences pref = null;
	// radio button work
	private TableRadioGroup FKeyRG = null;
	private RadioButton FKey_1 = null;
	private RadioButton FKey_2 = null;
	private RadioButton FKey_3 = null;
	private RadioButton FKey_4 = null;
	private RadioButton FKey_5 = null;
	private RadioButton FKey_6 = null;
	private RadioButton FKey_7 = null;
	private RadioButton FKey_8 = null;
	private RadioButton FKey_9 = null;
	private RadioButton FKey_10 = null;
	private RadioButton FKey_11 = null;
	private RadioButton FKey_12 = null;
	/**
	 * Id of the last key that stayed checked; the key-group listener checks this again when a
	 * mapping must not remain selected.
	 */
	private int previous_checked = 0;
	
	// active document ID
	private String mActiveDocumentID = new String("0");
	// are we getting an image from Photoshop?
	private int mOutStandingImageRequests = 0;
	/**
	 * Transaction ids of thumbnail requests that have not yet been discarded; filled and emptied
	 * only by getPhotoshopImage and dumpAllCurrentImageRequests.
	 */
	private Vector<Integer>mOutStandingTransactionIDs = null;
	// how long has it been since we requested an image?
	long mRequestTime = System.currentTimeMillis();
	/**
	 * Seconds between the latest image request and the arrival of an image, set in
	 * runFromThread(byte[], int, int); for example, 1500 ms gives 1.5.
	 */
	double mLastTime = 0;
	ProgressDialog dlg = null;
	//////////////////////////////////////////////////
	// Custom work
	private FrameLayout frm = null;
	private ImageSurfaceView  mMainView = null;

	private ToggleButton button_lr = null;
	private ToggleButton button_ud = null;
	private Button button_rotr = null;
	private Button button_rotl = null;
	private Button button_res = null;
	/**
	 * These mirror the checked state of button_lr and button_ud: each flag changes only in
	 * reverse_displayLR or reverse_displayUD, which run only from the toggle listeners, and all
	 * four start false.
	 */
	private boolean revlr = false;
	private boolean revud = false;
	/**
	 * Rotation angle in degrees passed to ImageSurfaceView; the rotate buttons keep it between 0
	 * and 345 in steps of 15.
	 */
	private int rotval = 0;
	/**
	 * Each en_ud_* flag decides whether one kind of event from the editor triggers a fresh
	 * thumbnail, and en_thumbnailview gates them all.
	 */
	private boolean en_thumbnailview = false;
	private boolean en_ud_closedoc = true;
	private boolean en_ud_createdoc = true;
	private boolean en_ud_changedoc = false;
    private boolean en_ud_changeview = false;
    private boolean en_ud_pressreset = false;
    
    /**
     * Set true only when the first document-id reply arrives, not when the MessageProcessor is
     * created; the disconnect paths set it false.
     */
    private boolean connection = false;
    private MenuItem connstatus = null;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (DEBUG_MESSAGE) Log.d("LifeCycle", "PSLeftHandTools-onCreate");
		if(DEBUG_MESSAGE){
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	Log.d("test", "density=" + metrics.density);
        	Log.d("test", "densityDpi=" + metrics.densityDpi);
        	Log.d("test", "scaledDensity=" + metrics.scaledDensity);
        	Log.d("test", "widthPixels=" + metrics.widthPixels);
        	Log.d("test", "heightPixels=" + metrics.heightPixels);
        	Log.d("test", "xDpi=" + metrics.xdpi);
        	Log.d("test", "yDpi=" + metrics.ydpi);
        }
	    requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_psleft_hand_tools);
        
		// Must exist before any image request, because getPhotoshopImage and
		// dumpAllCurrentImageRequests use it without a null check.
		mOutStandingTransactionIDs = new Vector<Integer>();
		///////////////////////////////////////////////////////////////////////////////
		//preference
		pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        // On the first launch, the defaults are written before the reads below, so those reads get
        // the initial key map and flags rather than the fallbacks given to getBoolean and getInt.
        boolean initial_boot = pref.getBoolean("InitialBoot", true);
        if(initial_boot){
			if (DEBUG_MESSAGE) Log.d("DEBUG","Initial Boot");
			initial_setup();
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("InitialBoot", false);
			e.commit();
		}
       	// These reads overwrite the field initializers, so the stored preferences decide the
       	// starting state.
       	stTargetServer = pref.getString("targetserver", "192.168.1.1");
    	stServerPassword = pref.getString("targetpassword", "Swordfish");
    	en_thumbnailview = pref.getBoolean("en_thumbnailview", true);
    	en_ud_closedoc = pref.getBoolean("en_ud_closedoc", true);
    	en_ud_createdoc = pref.getBoolean("en_ud_createdoc", true);
    	en_ud_changedoc = pref.getBoolean("en_ud_changedoc", true);
    	en_ud_changeview = pref.getBoolean("en_ud_changeview", true);
    	en_ud_pressreset = pref.getBoolean("en_ud_pressreset", true);
    	//////////////////////////////////////////////////////////////////////////////////
		layoutUpdate();
		////////////////////////////////////////////////////////////////////////////////
		FKeyRG = (TableRadioGroup)findViewById(R.id.FKeyGroup);
		// Runs when the checked key changes: it builds the preference key for that button and the
		// current preset, then sends the mapped command through a new CommandHandler.
		FKeyRG.setOnCheckedChangeListener(new TableRadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(TableRadioGroup group, int id) {
		    	// The buttons are looked up again here so the listener does not depend on the
		    	// assignments made after it is registered.
		    	FKey_1 = (RadioButton)findViewById(R.id.FKey_1);
		    	FKey_2 = (RadioButton)findViewById(R.id.FKey_2);
		    	FKey_3 = (RadioButton)findViewById(R.id.FKey_3);
				FKey_4 = (RadioButton)findViewById(R.id.FKey_4);
				FKey_5 = (RadioButton)findViewById(R.id.FKey_5);
				FKey_6 = (RadioButton)findViewById(R.id.FKey_6);
				FKey_7 = (RadioButton)findViewById(R.id.FKey_7);
				FKey_8 = (RadioButton)findViewById(R.id.FKey_8);
				FKey_9 = (RadioButton)findViewById(R.id.FKey_9);
				FKey_10 = (RadioButton)findViewById(R.id.FKey_10);
				FKey_11 = (RadioButton)findViewById(R.id.FKey_11);
				FKey_12 = (RadioButton)findViewById(R.id.FKey_12);
				final String toolid[] =getResources().getStringArray(R.array.ToolCmdArray);
				String tmp = "";
				if(FKey_1.isChecked()){
					// The key is the button number followed by the preset letter; for example, key
					// 3 under preset A reads "Fkeymap_3A".
					tmp = "Fkeymap_1" + pref.getString("Preset", PRESET_A);
				}else if(FKey_2.isChecked()){
					tmp = "Fkeymap_2" + pref.getString("Preset", PRESET_A);
				}else if(FKey_3.isChecked()){
					tmp = "Fkeymap_3" + pref.getString("Preset", PRESET_A);
				}else if(FKey_4.isChecked()){
					tmp = "Fkeymap_4" + pref.getString("Preset", PRESET_A);
				}else if(FKey_5.isChecked()){
					tmp = "Fkeymap_5" + pref.getString("Preset", PRESET_A);
				}else if(FKey_6.isChecked()){
					tmp = "Fkeymap_6" + pref.getString("Preset", PRESET_A);
				}else if(FKey_7.isChecked()){
					tmp = "Fkeymap_7" + pref.getString("Preset", PRESET_A);
				}else if(FKey_8.isChecked()){
					tmp = "Fkeymap_8" + pref.getString("Preset", PRESET_A);
				}else if(FKey_9.isChecked()){
					tmp = "Fkeymap_9" + pref.getString("Preset", PRESET_A);
				}else if(FKey_10.isChecked()){
					tmp = "Fkeymap_10" + pref.getString("Preset", PRESET_A);
				}else if(FKey_11.isChecked()){
					tmp = "Fkeymap_11" + pref.getString("Preset", PRESET_A);
				}else if(FKey_12.isChecked()){
					tmp = "Fkeymap_12" + pref.getString("Preset", PRESET_A);
				}
				
				if (DEBUG_MESSAGE) Log.d("DEBUG","do action");
	    
				CommandHandler cmdhdler = new CommandHandler(mMessageProcessor);
				// The stored value is both the index into ToolCmdArray and the number passed to
				// keyactions. With no key checked (a cleared group) there is nothing to send.
				if (!tmp.equals("")) cmdhdler.keyactions( toolid[pref.getInt(tmp, 0)], pref.getInt(tmp, 0));
				
				//down icons if menu was selected
				if(pref.getInt(tmp, 0) < 73){
					// Mappings below 73 leave their key checked, and that key is remembered as the
					// one to return to.
					previous_checked = FKeyRG.getCheckedRadioButtonId();
				}else{
					// Other mappings do not stay selected: the group goes back to the last
					// remembered key.
					FKeyRG.check(previous_checked);
				}
				
				if (DEBUG_MESSAGE) Log.d("DEBUG","check is=" + previous_checked);					    
			}
		});
		
		FKey_1 = (RadioButton)findViewById(R.id.FKey_1);
		FKey_2 = (RadioButton)findViewById(R.id.FKey_2);
		FKey_3 = (RadioButton)findViewById(R.id.FKey_3);
		FKey_4 = (RadioButton)findViewById(R.id.FKey_4);
		FKey_5 = (RadioButton)findViewById(R.id.FKey_5);
		FKey_6 = (RadioButton)findViewById(R.id.FKey_6);
		FKey_7 = (RadioButton)findViewById(R.id.FKey_7);
		FKey_8 = (RadioButton)findViewById(R.id.FKey_8);
		FKey_9 = (RadioButton)findViewById(R.id.FKey_9);
		FKey_10 = (RadioButton)findViewById(R.id.FKey_10);
		FKey_11 = (RadioButton)findViewById(R.id.FKey_11);
		FKey_12 = (RadioButton)findViewById(R.id.FKey_12);
		FKey_1.setOnClickListener(rbClickListener);
		FKey_2.setOnClickListener(rbClickListener);
		FKey_3.setOnClickListener(rbClickListener);
		FKey_4.setOnClickListener(rbClickListener);
		FKey_5.setOnClickListener(rbClickListener);
		FKey_6.setOnClickListener(rbClickListener);
		FKey_7.setOnClickListener(rbClickListener);
		FKey_8.setOnClickListener(rbClickListener);
		FKey_9.setOnClickListener(rbClickListener);
		FKey_10.setOnClickListener(rbClickListener);
		FKey_11.setOnClickListener(rbClickListener);
		FKey_12.setOnClickListener(rbClickListener);
		////////////////////////////////////////////////////////////////////////////////
		frm = (FrameLayout)findViewById(R.id.frameLayout);
		mMainView = new ImageSurfaceView(this);
		frm.addView(mMainView);
		
		RelativeLayout relativeLayout = new RelativeLayout(this); 

		button_lr = new ToggleButton(this);
		button_lr.setTextOff("");
		button_lr.setTextOn("");
		// Ids are given so the BELOW rules further down can anchor each button under the one
		// before it.
		button_lr.setId(1);
		button_lr.setChecked(false);
		button_ud = new ToggleButton(this);
		button_ud.setTextOff("");
		button_ud.setTextOn("");
		button_ud.setId(2);
		button_ud.setChecked(false);
		button_rotr = new Button(this);
		button_rotr.setText("");
		button_rotr.setId(3);
        button_rotl = new Button(this);
        button_rotl.setText(""); 
        button_rotl.setId(4);
		button_res = new Button(this);
		// No id is set because no other view is placed relative to this last button.
		button_res.setText("");		
        
        RelativeLayout.LayoutParams lp1 =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The five overlay buttons form one column on the right edge of the thumbnail frame,
        // stacked top to bottom through the BELOW rules.
        lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, relativeLayout.getId());
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, relativeLayout.getId());
        relativeLayout.addView(button_lr,lp1);
        
		RelativeLayout.LayoutParams lp2 =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, relativeLayout.getId());
        lp2.addRule(RelativeLayout.BELOW, button_lr.getId());
        
        relativeLayout.addView(button_ud,lp2);

        RelativeLayout.LayoutParams lp3 =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, relativeLayout.getId());
        lp3.addRule(RelativeLayout.BELOW, button_ud.getId());
        
        relativeLayout.addView(button_rotr,lp3);
        RelativeLayout.LayoutParams lp4 =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, relativeLayout.getId());
        lp4.addRule(RelativeLayout.BELOW, button_rotr.getId());
        
        relativeLayout.addView(button_rotl,lp4);

        RelativeLayout.LayoutParams lp5 =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, relativeLayout.getId());
        lp5.addRule(RelativeLayout.BELOW, button_rotl.getId());
        
        relativeLayout.addView(button_res,lp5);
        
		// Added after mMainView, so the button column is drawn above the image in the FrameLayout.
		frm.addView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    	
		// Drawables are found by resource name at run time with getIdentifier.
		button_lr.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier("reverselr" , "drawable", getPackageName())));
		button_ud.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier("reverseud", "drawable", getPackageName())));
		button_rotr.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier("rotater", "drawable", getPackageName())));
		button_rotl.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier("rotatel", "drawable", getPackageName())));
		button_res.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier("reset", "drawable", getPackageName())));
    	
		// Both the button and reverse_displayLR_wTouch flip the image through this listener, which
		// keeps revlr equal to the toggle state.
		button_lr.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				reverse_displayLR();					    
			}
		});
		button_ud.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				reverse_displayUD();						    
			}
		});
    	button_rotr.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	// Wraps to 0 on reaching 360; for example, 345 + 15 = 360 becomes 0.
		    	rotval = rotval + 15;
		    	if(rotval >= 360){
		    		rotval = 0;
		    	}
		    	mMainView.updaterotate(rotval);
			}  
    	});
    	button_rotl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	// Negative angles wrap upward; for example, 0 - 15 = -15 becomes 345.
		    	rotval = rotval -15;
		    	if(rotval < 0) rotval = rotval +360;
		    	mMainView.updaterotate(rotval);
			}  
    	});
    	button_res.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	reset_display();
			}  
    	});
    	// With thumbnails disabled, the whole frame, including the overlay buttons, is hidden.
    	if(en_thumbnailview == false) frm.setVisibility(View.GONE);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_psleft_hand_tools, menu);
        if (DEBUG_MESSAGE) Log.d("LifeCycle","onCreateOptionsMenu");
        // The status item is added in code, so other methods must check connstatus for null; the
        // connection state can change before the menu exists.
        connstatus = menu.add("Connection Status");
		connstatus.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if(connection == true)  connstatus.setIcon(R.drawable.connection_on);
        else  connstatus.setIcon(R.drawable.connection_off);

        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item){
    	// Each handled item opens its dialog or activity and returns true; any other id goes to
    	// the superclass.
    	switch(item.getItemId()){
    	case R.id.server_config:
    		if (DEBUG_MESSAGE) Log.d("MenuSelect","Sever Config.");
    		new ServerSettingDiaglog(this, this).show();
    		break;
    		
    	case R.id.key_config:
    		if (DEBUG_MESSAGE) Log.d("MenuSelect","Key Config.");
    		openKeyConfigMenu();
    		break;
    		
    	case R.id.option_messages:
    		if (DEBUG_MESSAGE) Log.d("MenuSelect","Options.");
    		new OptionDialog(this, this).show();
    		break;
    		
    	case R.id.help_messages:
    		if (DEBUG_MESSAGE) Log.d("MenuSelect","Help.");
    		new HelpDialog(this).show();
    		break;
    		
    	case R.id.info_messages:
    		if (DEBUG_MESSAGE) Log.d("MenuSelect","Infos.");
    		new InfoDialog(this).show();
    		break;
    		
		default:
			return super.onOptionsItemSelected(item);
    	}
    	
       	return true;
    }
    
    @Override
    public void updateThumbnailViewsetting(Boolean thumbnailview, Boolean ud_closedoc, Boolean ud_createdoc, Boolean ud_changedoc, Boolean ud_changeview, Boolean ud_pressreset){
    	// Applies the option dialog's choices at once; the thumbnail flag also controls the
    	// frame's visibility and the view's drawing loop.
    	en_thumbnailview = thumbnailview;
    	en_ud_closedoc = ud_closedoc;
    	en_ud_createdoc = ud_createdoc;
    	en_ud_changedoc = ud_changedoc;
    	en_ud_changeview = ud_changeview;
    	en_ud_pressreset = ud_pressreset;
    	if (DEBUG_MESSAGE) Log.d("DEBUG", "en_thumbnailview : " + en_thumbnailview + ", " +en_ud_closedoc + ", " +en_ud_createdoc + ", " +en_ud_changedoc + ", " +en_ud_changeview + ", " +en_ud_pressreset);
    	// When thumbnails are turned off, endLoop is called so the view does not keep running
    	// while hidden.
    	if(en_thumbnailview) frm.setVisibility(View.VISIBLE);
    	else{
    		frm.setVisibility(View.GONE);
    		mMainView.endLoop();
    	}
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	if (DEBUG_MESSAGE) Log.d("LifeCycle", "PSLeftHandTools-onStart");
		// Auto-connect runs only with the preference set and no live processor; onStop clears the
		// processor, so coming back to the activity connects again.
		if ((pref.getBoolean("en_autoconnect", false) == true)&&(mMessageProcessor == null) && (connection == false)){
    		Connect_via_wifi();
    	}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	if (DEBUG_MESSAGE) Log.d("LifeCycle", "PSLeftHandTools-onResume");
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	if (DEBUG_MESSAGE) Log.d("LifeCycle", "PSLeftHandTools-onPause");
    	// The view's loop is ended only when thumbnails are on, matching
    	// updateThumbnailViewsetting, which already ended it when they were turned off.
    	if(en_thumbnailview){
    		mMainView.endLoop();
    	}
    }
    
    @Override
    public void onRestart(){
    	super.onRestart();
    	if (DEBUG_MESSAGE) Log.d("LifeCycle", "PSLeftHandTools-onRestart");
    }

    @Override
    public void onStop(){
    	super.onStop();
    	if (DEBUG_MESSAGE) Log.d("LifeCycle", "PSLeftHandTools-onStop");
    	// Leaving the foreground always drops the connection, and the status icon is reset to
    	// match.
    	if (mMessageProcessor != null){
    		mMessageProcessor.stopProcessing();
    		mMessageProcessor = null;
    		connection = false;
    		if(connstatus != null) connstatus.setIcon(R.drawable.connection_off);
    	}
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	if (DEBUG_MESSAGE) Log.d("LifeCycle", "PSLeftHandTools-onStop");
    }
  
    /**
     * Sends the twelve preset A mappings to KeyConfigMenu under extras without the preset suffix;
     * onActivityResult reads the result back under the same extra names.
     */
    public void openKeyConfigMenu(){
		Intent intent = new Intent(this, KeyConfigMenu.class);
    	pref = super.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
    	String current_preset = pref.getString("Preset", PRESET_A);
    	if (DEBUG_MESSAGE) Log.d("DEBUG","current preset is " + current_preset);
    	intent.putExtra("Fkeymap_1", pref.getInt("Fkeymap_1" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_2", pref.getInt("Fkeymap_2" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_3", pref.getInt("Fkeymap_3" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_4", pref.getInt("Fkeymap_4" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_5", pref.getInt("Fkeymap_5" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_6", pref.getInt("Fkeymap_6" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_7", pref.getInt("Fkeymap_7" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_8", pref.getInt("Fkeymap_8" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_9", pref.getInt("Fkeymap_9" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_10", pref.getInt("Fkeymap_10" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_11", pref.getInt("Fkeymap_11" + PRESET_A, 0));
    	intent.putExtra("Fkeymap_12", pref.getInt("Fkeymap_12" + PRESET_A, 0));
    	// The result comes back in onActivityResult with KEYCONF_REQCODE.
    	startActivityForResult(intent, KEYCONF_REQCODE);	
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The returned Intent is read only on RESULT_OK; a cancelled editor leaves the stored
		// mapping untouched.
		if(requestCode == KEYCONF_REQCODE){
			if(resultCode == Activity.RESULT_OK){
				if(DEBUG_MESSAGE) Log.d("DEBUG","KEYConfig has changed.");
		    	pref = super.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
				SharedPreferences.Editor e = pref.edit();
				// Each returned value is stored under its preset A key, which layoutUpdate reads
				// for the icons.
				e.putInt("Fkeymap_1" + PRESET_A, data.getIntExtra("Fkeymap_1",0));
				e.putInt("Fkeymap_2" + PRESET_A, data.getIntExtra("Fkeymap_2",0));
				e.putInt("Fkeymap_3" + PRESET_A, data.getIntExtra("Fkeymap_3",0));
				e.putInt("Fkeymap_4" + PRESET_A, data.getIntExtra("Fkeymap_4",0));
				e.putInt("Fkeymap_5" + PRESET_A, data.getIntExtra("Fkeymap_5",0));
				e.putInt("Fkeymap_6" + PRESET_A, data.getIntExtra("Fkeymap_6",0));
				e.putInt("Fkeymap_7" + PRESET_A, data.getIntExtra("Fkeymap_7",0));
				e.putInt("Fkeymap_8" + PRESET_A, data.getIntExtra("Fkeymap_8",0));
				e.putInt("Fkeymap_9" + PRESET_A, data.getIntExtra("Fkeymap_9",0));
				e.putInt("Fkeymap_10" + PRESET_A,data.getIntExtra("Fkeymap_10",0)); 
				e.putInt("Fkeymap_11" + PRESET_A, data.getIntExtra("Fkeymap_11",0));
				e.putInt("Fkeymap_12" + PRESET_A, data.getIntExtra("Fkeymap_12",0));
				e.commit();
				// Redraws the key icons from the new mapping and clears the current selection.
				layoutUpdate();
			}else if(resultCode == Activity.RESULT_CANCELED){
				if(DEBUG_MESSAGE) Log.d("DEBUG","KEYConfig menu was canceled.");
			}
		}
    }
    
    public void initial_setup(){
		// The server dialog is not modal to this method; its result arrives later through
		// serverChanged, while the defaults below are saved at once.
		new ServerSettingDiaglog(this, this).show();
		
		pref = super.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		// All option flags start enabled on first launch.
		e.putBoolean("en_thumbnailview", true);
		e.putBoolean("en_ud_closedoc", true);
		e.putBoolean("en_ud_createdoc", true);
		e.putBoolean("en_ud_changedoc", true);
		e.putBoolean("en_ud_changeview", true);
		e.putBoolean("en_ud_pressreset", true);
		// Default mapping: each value is an index into both ToolCmdArray and IconNameArray, so it
		// must be valid for both arrays.
		e.putInt("Fkeymap_1A", 106);
		e.putInt("Fkeymap_2A", 17);
		e.putInt("Fkeymap_3A", 105);
		e.putInt("Fkeymap_4A", 82);
		e.putInt("Fkeymap_5A", 25);
		e.putInt("Fkeymap_6A", 83);
		e.putInt("Fkeymap_7A", 90);
		e.putInt("Fkeymap_8A", 89);
		e.putInt("Fkeymap_9A", 92);
		e.putInt("Fkeymap_10A", 72); 
		e.putInt("Fkeymap_11A", 93);
		e.putInt("Fkeymap_12A", 81);
		// Selects preset A, whose keys the listener in onCreate then builds.
		e.putString("Preset", PRESET_A);
		e.commit();
    }
    
    private void layoutUpdate(){
    	// Each key's icon name is looked up in IconNameArray by its stored preset A value, with 0
    	// as the fallback index, and the label text is cleared so only the drawable shows.
    	pref = super.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
    	RadioButton FKeyMap_1 = (RadioButton)findViewById(R.id.FKey_1);
    	RadioButton FKeyMap_2 = (RadioButton)findViewById(R.id.FKey_2);
    	RadioButton FKeyMap_3 = (RadioButton)findViewById(R.id.FKey_3);
    	RadioButton FKeyMap_4 = (RadioButton)findViewById(R.id.FKey_4);
    	RadioButton FKeyMap_5 = (RadioButton)findViewById(R.id.FKey_5);
    	RadioButton FKeyMap_6 = (RadioButton)findViewById(R.id.FKey_6);
    	RadioButton FKeyMap_7 = (RadioButton)findViewById(R.id.FKey_7);
    	RadioButton FKeyMap_8 = (RadioButton)findViewById(R.id.FKey_8);
    	RadioButton FKeyMap_9 = (RadioButton)findViewById(R.id.FKey_9);
    	RadioButton FKeyMap_10 = (RadioButton)findViewById(R.id.FKey_10);
    	RadioButton FKeyMap_11 = (RadioButton)findViewById(R.id.FKey_11);
    	RadioButton FKeyMap_12 = (RadioButton)findViewById(R.id.FKey_12);
    	FKeyMap_1.setText("");
    	FKeyMap_2.setText("");
    	FKeyMap_3.setText("");
    	FKeyMap_4.setText("");
    	FKeyMap_5.setText("");
    	FKeyMap_6.setText("");
    	FKeyMap_7.setText("");
    	FKeyMap_8.setText("");
    	FKeyMap_9.setText("");
    	FKeyMap_10.setText("");
    	FKeyMap_11.setText("");
    	FKeyMap_12.setText("");
    	final String iconname[] =getResources().getStringArray(R.array.IconNameArray);
    	FKeyMap_1.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_1A", 0)] , "drawable", getPackageName())));
    	FKeyMap_2.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_2A", 0)] , "drawable", getPackageName())));
    	FKeyMap_3.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_3A", 0)] , "drawable", getPackageName())));
    	FKeyMap_4.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_4A", 0)] , "drawable", getPackageName())));
    	FKeyMap_5.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_5A", 0)] , "drawable", getPackageName())));
    	FKeyMap_6.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_6A", 0)] , "drawable", getPackageName())));
    	FKeyMap_7.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_7A", 0)] , "drawable", getPackageName())));
    	FKeyMap_8.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_8A", 0)] , "drawable", getPackageName())));
    	FKeyMap_9.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_9A", 0)] , "drawable", getPackageName())));
    	FKeyMap_10.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_10A", 0)] , "drawable", getPackageName())));
    	FKeyMap_11.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_11A", 0)] , "drawable", getPackageName())));
    	FKeyMap_12.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(
    			iconname[pref.getInt("Fkeymap_12A", 0)] , "drawable", getPackageName())));
    	
    	// Clearing the check means no key looks selected after the icons change.
    	TableRadioGroup RGset = (TableRadioGroup)findViewById(R.id.FKeyGroup);
    	RGset.clearCheck();
    }
    
    public void onSizeChanged(){
  		if (DEBUG_MESSAGE) Log.d("DEBUG_onSizeChanged","called!");
		// The grid is reset before requesting a new image so that getImage reads the bitmap size
		// from the resized view.
		mMainView.setGrid();
		// "0" is the id the editor script reports when no document is open, so no image is
		// requested then.
		if (mActiveDocumentID.length() > 0){
	  		if((mActiveDocumentID.compareTo("0") != 0) && (en_thumbnailview == true)){
				getImage();
			}
		}
	}
    
    private void tryToConnect(){
		if(DEBUG_MESSAGE) Log.d("DEBUG_tryToConnect","Server : " + stTargetServer);
		// A failure while building or starting the processor leaves it null, which the branch
		// below treats as a failed connection.
		try {
			mMessageProcessor = new MessageProcessor(this, stTargetServer, stServerPassword);
			mMessageProcessor.start();
		} catch (Exception e) {
			if(DEBUG_MESSAGE) Log.d("ERROR_tryToConnect", e.toString());
			mMessageProcessor = null;
		}
		
		// The first requests go out in this order: document id, event subscriptions, current tool.
		// The document-id reply is what later marks the connection as live.
		if(mMessageProcessor != null){
			getActiveDocID();
			setupEvents();
			getActiveTool();
		}else{
			// Marks the connection down and tells the user that it failed.
			connection = false;
			if(connstatus != null) connstatus.setIcon(R.drawable.connection_off);
			if(DEBUG_MESSAGE) Log.d("DEBUG_tryToConnect", "conenction closed");
			showToast(getResources().getString(R.string.info_connection_failed), Toast.LENGTH_SHORT);
		}
    }
    
	@Override
	public void serverChanged(String TargetServer, String TargetPassword) {
		// Any existing connection is stopped before the address and password change, so only one
		// processor is ever active.
		if (mMessageProcessor != null){
			mMessageProcessor.stopProcessing();
			mMessageProcessor = null;
		}
		connection = false;
		if(connstatus != null) connstatus.setIcon(R.drawable.connection_off);
		stTargetServer = TargetServer;
		stServerPassword = TargetPassword;
		// Reconnects at once with the new settings.
		Connect_via_wifi();
	}
	
	private void Connect_via_wifi(){
        WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
        // The dialog is built on every call but is shown only when Wi-Fi must be switched on
        // first.
        dlg = new ProgressDialog(this);
        dlg.setTitle(R.string.title_wifiprogress);
        dlg.setMessage(getResources().getString(R.string.progress_wifimsg));
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setIndeterminate(false);
        dlg.setCancelable(false);
        // With Wi-Fi already on, the connection is tried immediately; otherwise the user is asked
        // before anything changes.
        if (wifi.isWifiEnabled()){
        	if(DEBUG_MESSAGE) Log.d("DEBUG_Connect_via_wifi","wifi is enabled");
    		tryToConnect();
        }else{
        	if(DEBUG_MESSAGE) Log.d("DEBUG_Connect_via_wifi","wifi is disabled");
        	new AlertDialog.Builder(this)
        	.setTitle(R.string.warn_WiFi_disabled)
        	.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        	        WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
        			// Turning Wi-Fi on does not wait for the link, so a background thread polls
        			// for it while the spinner is shown.
        			wifi.setWifiEnabled(true);
        			dlg.show();

        		    Thread dialogthread = new Thread(){
        		        // Field initializers run in the Thread constructor, which executes on the
        		        // UI thread here, so this Handler is bound to the main looper. That is why
        		        // dismiss and tryToConnect are safe to call from handleMessage.
        		        private Handler handler = new Handler() {
                			public void handleMessage(Message msg) {
                				dlg.dismiss();  
                				tryToConnect();
                			}
                		};
                		
                		@Override
						public void run(){
                        	// wait up to 30 seconds for a Wi-Fi connection
                        	int i =0;
                        	// Checks about once a second for up to 30 tries, about 30 seconds in
                        	// all.
                        	while(i<30){
                        		try{ 				
                            		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        	        NetworkInfo nInfo = cm.getActiveNetworkInfo();
                            		// Only an active, connected network of the Wi-Fi type ends the
                            		// wait; it then pauses one more second before continuing.
                            		if(cm != null && nInfo != null && nInfo.isConnected() == true){
                        	        	if(nInfo.getType() == ConnectivityManager.TYPE_WIFI){
                        	        		if(DEBUG_MESSAGE) Log.d("DEBUG_Connect_via_wifi", "Wifi Enabling has finished"); 
                        	        		Thread.sleep(1000);
                        	        		break;
                        	        	}
                        	        }
                            		Thread.sleep(1000);
    			        			i++;
                            	}catch( InterruptedException e){  
                            		break;
    			        		}
                        	}
                        	// Sent on success, on timeout and on interrupt alike, so tryToConnect
                        	// always runs and reports its own failure if there is still no link.
                        	handler.sendEmptyMessage(0); 
                		}  
        		    }; 
        		    dialogthread.start();
        		    if(DEBUG_MESSAGE) Log.d("DEBUG_Connect_via_wifi", "Progress Dialog Thread has finished");
        		}
        	})
        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			showToast(getResources().getString(R.string.info_connection_retry), Toast.LENGTH_SHORT);
        		}
        	})
        	.show();
        }
	}
    
	private void setupEvents(){
		// Subscribes to six events; their notifications come back as commands handled in
		// runFromThread.
		subscribeToEvent(TOOL_CHANGED_STR);
		subscribeToEvent(CLOSED_DOCUMENT_STR);
		subscribeToEvent(NEW_DOCUMENT_VIEW_CREATED_STR);
		subscribeToEvent(CURRENT_DOCUMENT_CHANGED_STR);
		subscribeToEvent(ACTIVE_VIEW_CHANGED_STR);
		subscribeToEvent(DOCUMENT_CHANGED_STR);
	}
	
	private void subscribeToEvent(String inEvent){
		// The script asks the editor to push the named event to this client and then evaluates to
		// SUBSCRIBE_SUCCESS_STR, a reply runFromThread ignores.
		String s = "var idNS = stringIDToTypeID( 'networkEventSubscribe' );";
		s = s + "var desc1 = new ActionDescriptor();";
		s = s + "desc1.putClass( stringIDToTypeID( 'eventIDAttr' ), stringIDToTypeID( '" + inEvent + "' ) );";
		s = s + "executeAction( idNS, desc1, DialogModes.NO );";
		// The script's last expression is its result, and that value is what comes back as the
		// reply.
		s = s + "'" +  SUBSCRIBE_SUCCESS_STR + "'";
		if(mMessageProcessor != null){
			mMessageProcessor.sendJavaScript(s);
		}
	}
	
	public void setDocChanged()
	{
		// A document event only asks for the current id; the image itself is fetched in setDocID
		// once the reply arrives.
		getActiveDocID();
	}

	private int getActiveDocID(){
		int res = 0;
		// Returns "0" when no document is open; otherwise the active document's id.
		String s = "var docID = '0';";
		s = s + "if (app.documents.length)";
		s = s + "{";
		s = s + "  docID = activeDocument.id;";
		s = s + "}";
		// The result is the DOCUMENT_ID_STR tag, a carriage return and the id, which runFromThread
		// handles in its document-id branch, passing the id on in inExtra.
		s = s + "'" + DOCUMENT_ID_STR + "' + String.fromCharCode(13) + docID;";
		if(DEBUG_MESSAGE) Log.d("DEBUG-getActiveDocID", s);
		
		if(mMessageProcessor != null){
			res = mMessageProcessor.sendJavaScript(s);
		}
		return(res);
	}

	private void setDocID(String inID){
		// A new image is fetched when the id reply differs from the stored id and names an open
		// document (not "0").
		boolean getNewImage = false;
		if (inID != mActiveDocumentID )
		{
			getNewImage = true;
		}
		mActiveDocumentID = inID;
		// An id of "0" is still stored, so onSizeChanged also skips image requests while no
		// document is open.
		if (getNewImage && (mActiveDocumentID.compareTo("0") != 0))
		{
			getImage();
		}
	}

	private int getActiveTool(){
		int res = 0;
		String s = "";
		s = s + "var ref = new ActionReference();";
		s = s + "ref.putProperty( charIDToTypeID( 'Prpr' ), charIDToTypeID( 'Tool' ) );";
		s = s + "ref.putEnumerated( charIDToTypeID( 'capp' ),  charIDToTypeID( 'Ordn' ), charIDToTypeID( 'Trgt' ) );";
		s = s + "var desc = executeActionGet( ref );";
		s = s + "var theTool = desc.getEnumerationType( charIDToTypeID( 'Tool' ) );";
		s = s + "'" + TOOL_CHANGED_STR + "' + String.fromCharCode(13) + typeIDToStringID( theTool );";
		if(mMessageProcessor != null){
			res = mMessageProcessor.sendJavaScript(s);
		}
		return(res);
	}

	public void getImage()
	{
		boolean getformat = false;
		// Requests the image at the view's bitmap size, with each side capped at 1280 pixels; for
		// example, 1920 by 1080 becomes 1280 by 1080.
		int getwidth  = mMainView.getBitmapWidth();
		int getheight = mMainView.getBitmapHeight();
		int maxsize = 1280;
		if (getwidth > maxsize) getwidth = maxsize;
		if (getheight > maxsize) getheight = maxsize;
		// false selects JPEG, so the reply's format byte is JPEG_TYPE.
		getPhotoshopImage(mActiveDocumentID, getformat, getwidth, getheight);
		// Counted up here and back down when image bytes arrive in runFromThread(byte[], int,
		// int).
		mOutStandingImageRequests++;
		mRequestTime = System.currentTimeMillis();
		if(DEBUG_MESSAGE) Log.d("DEBUG_getImage","called! width = " + getwidth+" height = " +  getheight);
	}

	private void getPhotoshopImage(String inImageID, 
			boolean wantPixmap, 
			int w, 
			int h){
		boolean withIDs = true;
		if (DEBUG_MESSAGE) Log.d("DEBUG_getPhotoshopImage","w = " + w + ", h = " + h);
		// Nothing is sent when either side is 1 pixel or less, or when the id is empty.
		if ((w > 1) && (h > 1) && (inImageID.length() != 0))
		{
			String s = "if (documents.length) {";
			s = s + "var idNS = stringIDToTypeID( 'sendDocumentThumbnailToNetworkClient' );";
			s = s + "var desc1 = new ActionDescriptor();";
			if(withIDs){
				s = s + "desc1.putInteger( stringIDToTypeID( 'documentID' )," + inImageID + ");";
			}
			s = s + "desc1.putInteger( stringIDToTypeID( 'width' )," +  w + ");";
			s = s + "desc1.putInteger( stringIDToTypeID( 'height' )," +  h + ");";
			// For example, with a JPEG request of 1280 by 1080 the descriptor gets width 1280,
			// height 1080 and format 1.
			s = s + "desc1.putInteger( stringIDToTypeID( 'format' )," +  ((wantPixmap == true) ? PIXMAP_TYPE_STR : JPEG_TYPE_STR) + ");";
			s = s + "executeAction( idNS, desc1, DialogModes.NO );";
			s = s + "'Image Request Sent';";
			s = s + "}";
			if(DEBUG_MESSAGE) Log.d("DEBUG_getPhotoshopImage",s);
			if(mMessageProcessor != null){
				// Earlier image requests are discarded before the new id is recorded, so at most
				// one thumbnail request is tracked at a time.
				int id = mMessageProcessor.sendJavaScript(s);
				dumpAllCurrentImageRequests();
				mOutStandingTransactionIDs.add(id);
			}else{
				if(DEBUG_MESSAGE) Log.d("DEBUG-getPhotoshopImage", "mMessageProcessor is null!");
			}
		}
	}
	
	private void dumpAllCurrentImageRequests()
	{
		// Because the only caller discards before each add, the vector holds at most one id when
		// this runs; that id is dropped from the processor and removed.
		if (mOutStandingTransactionIDs.size() > 0)
		{
			int i = mOutStandingTransactionIDs.size() - 1;
			while (mOutStandingTransactionIDs.size() > 0)
			{
				Integer id = mOutStandingTransactionIDs.elementAt(i);
				mMessageProcessor.dumpTransaction(id);
				mOutStandingTransactionIDs.removeElementAt(i);
				i++;
			}
		}
	}
	
	/**
	 * Entry point for text replies and pushed events. Tool and subscription acknowledgements are
	 * dropped first; the remaining commands are matched in order, and the connection-closed test
	 * on inExtra only runs when no command matched.
	 */
	public void runFromThread(String inCommand, String inExtra, int inID){
		if ((mShowAllMessages) && (DEBUG_MESSAGE)) Log.d("DEBUG_runFromThread", inCommand + ":" + inExtra);
		if ((inCommand.compareTo(TOOL_CHANGED_STR) == 0) ||
				(inCommand.compareTo(SUBSCRIBE_SUCCESS_STR) == 0))
			return;
		// A fill command carries its options as substrings: "unlocked" clears the lock, and "FrgC"
		// selects the foreground colour instead of the background.
		if (inCommand.contains(FILL_COMMAND)){
			boolean unlocked = false;
			if (inCommand.contains(UNLOCKED)) unlocked = true;
			boolean fgcolor = false;
			if (inCommand.contains(FGCOLOR)) fgcolor = true;
			fillwithColor(unlocked, fgcolor);
		}else  if (inCommand.compareTo(CLOSED_DOCUMENT_STR) == 0) {
			// Each document event refreshes the thumbnail only when its own flag and the thumbnail
			// flag are both on.
			if((en_ud_closedoc == true)&&(en_thumbnailview == true)){
				setDocChanged();
			}
		}else if (inCommand.compareTo(NEW_DOCUMENT_VIEW_CREATED_STR) == 0) {
			if((en_ud_createdoc == true)&&(en_thumbnailview == true)){
				setDocChanged();
			}
		}else if (inCommand.compareTo(CURRENT_DOCUMENT_CHANGED_STR) == 0) {
			if((en_ud_changeview == true)&&(en_thumbnailview == true)){
				setDocChanged();
			}
		}else if (inCommand.compareTo(ACTIVE_VIEW_CHANGED_STR) == 0) {
			if((en_ud_changeview == true)&&(en_thumbnailview == true)){
				setDocChanged();
			}
		}else if (inCommand.compareTo(DOCOMENT_NAMES_CHANGED_STR) == 0) {
			if((en_ud_changedoc == true)&&(en_thumbnailview == true)){
				setDocChanged();
			}
		}else if (inCommand.compareTo(DOCUMENT_ID_STR) == 0) {
			// The first document-id reply after connecting is what shows the success toast and
			// turns the status icon on.
			if(connection == false){
					showToast(getResources().getString(R.string.info_connection_succeeded), Toast.LENGTH_SHORT);
					connection = true;
					if(connstatus != null) connstatus.setIcon(R.drawable.connection_on);
			}
			// The id is applied whether or not thumbnails are enabled; setDocID then decides if an
			// image is needed.
			setDocID(inExtra);
		}else if (inCommand.compareTo(DOCUMENT_CHANGED_STR) == 0) {
			if((en_ud_changedoc == true)&&(en_thumbnailview == true)){
				setDocChanged();
			}
		}else if (inCommand.compareTo(ACTIVE_DOCUMENT_STR) == 0) {
			if((en_ud_changeview == true)&&(en_thumbnailview == true)){
				setDocChanged();
			}
		}else if (inCommand.compareTo(DECRYPTING_ERROR) == 0) {
			// A decrypting error ends the connection the same way onStop does, and it also shows
			// the failure toast.
			if(DEBUG_MESSAGE) Log.d("DEBUG_runFromThread","decrypting error");
			showToast(getResources().getString(R.string.info_connection_failed), Toast.LENGTH_SHORT);
			if (mMessageProcessor != null){
				mMessageProcessor.stopProcessing();
				mMessageProcessor = null;
				connection = false;
				if(connstatus != null) connstatus.setIcon(R.drawable.connection_off);
			}
		}else if (inExtra.compareTo(CONNECTION_CLOSED) == 0) {
			// A closed connection is handled like a decrypting error: a toast, then the processor
			// is stopped and the state reset.
			showToast(getResources().getString(R.string.info_connection_failed), Toast.LENGTH_SHORT);
			if (mMessageProcessor != null){
				mMessageProcessor.stopProcessing();
				mMessageProcessor = null;
				connection = false;
				if(connstatus != null) connstatus.setIcon(R.drawable.connection_off);
			}
		}else {
			if(DEBUG_MESSAGE) Log.d("DEBUG_runFromThread", inCommand + ":" + inExtra);
		}
	}
	
	/**
	 * Handles binary image replies: the byte at inIndexer gives the format, and the image data
	 * starts at the next byte.
	 */
	public void runFromThread(byte[] inBytes, int inIndexer, int inID)
	{
		String result;
		int inIndexer1 = inIndexer + 1;
		// Any other format value skips decoding, but the request count and timing below are still
		// updated.
		byte format = inBytes[inIndexer];
		if (JPEG_TYPE == format)
		{
			if (DEBUG_MESSAGE) Log.d("DEBUG_runFromThread","return JPEG_TYPE");
			result = mMainView.createBitmapFromJPEG(inBytes, inIndexer1);
			if (result != null)  {if (DEBUG_MESSAGE) Log.d("ERROR_runFromThread",result);}
		}
		else if (PIXMAP_TYPE == format)
		{
			if (DEBUG_MESSAGE)Log.d("DEBUG_runFromThread","return PIXMAP_TYPE");
			result = mMainView.createBitmap(inBytes, inIndexer1);
			if (result != null) {if (DEBUG_MESSAGE) Log.d("ERROR_runFromThread",result);}
		}
		// Closes the request counted in getImage and measures how long it took in seconds.
		mOutStandingImageRequests--;
		mLastTime = (System.currentTimeMillis() - mRequestTime) / 1000.0;
	}
	
	
	/**
	 * Builds a fill action for the active document at 100 percent opacity in normal blend mode,
	 * using the foreground or background colour code.
	 */
	private void fillwithColor(boolean unlocked, boolean fgcolor){
		String s = "";
		s = s + "var idFl = charIDToTypeID( 'Fl  ' );";
		s = s + "var desc104 = new ActionDescriptor();";
		s = s + "var idUsng = charIDToTypeID( 'Usng' );";
		s = s + "var idFlCn = charIDToTypeID( 'FlCn' );";
		// The variable keeps the same name for both colours; only the code passed to
		// charIDToTypeID changes.
		if (fgcolor)
			s = s + "var idBckC = charIDToTypeID( '" + FGCOLOR + "' );";
		else
			s = s + "var idBckC = charIDToTypeID( '" + BGCOLOR + "' );";
		s = s + "desc104.putEnumerated( idUsng, idFlCn, idBckC );";
		s = s + "var idOpct = charIDToTypeID( 'Opct' );";
		s = s + "var idPrc = charIDToTypeID( '#Prc' );";
		s = s + "desc104.putUnitDouble( idOpct, idPrc, 100.000000 );";
		s = s + "var idMd = charIDToTypeID( 'Md  ' );";
		s = s + "var idBlnM = charIDToTypeID( 'BlnM' );";
		s = s + "var idNrml = charIDToTypeID( 'Nrml' );";
		s = s + "desc104.putEnumerated( idMd, idBlnM, idNrml );";
		// The extra boolean is added to the descriptor only when the command did not contain
		// "unlocked".
		if (!unlocked) 
		{
			s = s + "var idPrsT = charIDToTypeID( 'PrsT' );";
			s = s + "desc104.putBoolean( idPrsT, true );";
		}
		if (DEBUG_MESSAGE) Log.d("DEBUG",s);
		// The action runs with DialogModes.NO, so the editor executes it without showing a dialog.
		s = s + "executeAction( idFl, desc104, DialogModes.NO );";
		if(mMessageProcessor != null){
			mMessageProcessor.sendJavaScript(s);
		}
	}
	
    /**
     * Flips one axis and sends both flags to the view, so the other axis keeps its current state.
     */
    public void reverse_displayLR(){
    	revlr = !revlr;
    	mMainView.updatereverse(revlr, revud);
    	if (DEBUG_MESSAGE) Log.d("ToggleButton","L/R reverse : " + revlr);
    }
    
    public void reverse_displayUD(){
    	revud = !revud;
    	mMainView.updatereverse(revlr, revud);
    	if (DEBUG_MESSAGE) Log.d("ToggleButton","U/D reverse : " + revud);
    }
    
    /**
     * Unchecking the toggles fires their listeners only for those that were checked, which returns
     * revlr and revud to false; the rotation and scale are then reset as well.
     */
    public void reset_display(){
    	// Relies on each toggle's checked state matching its flag, so this unchecks exactly the
    	// flipped axes.
    	button_lr.setChecked(false);
    	button_ud.setChecked(false);
    	rotval = 0;
    	mMainView.updaterotate(rotval);
    	mMainView.updatescale();
    	if((en_ud_pressreset == true)&&(en_thumbnailview == true)){
    		setDocChanged();
    	}
    }

	/**
	 * Touch gestures flip through the toggle rather than the flag, so the button and revlr stay in
	 * step.
	 */
	public void reverse_displayLR_wTouch(){
    	button_lr.setChecked(!revlr);
    }
    
    public void reverse_displayUD_wTouch(){
		button_ud.setChecked(!revud);
	}
    
   	//////////////////////////////////////////////////////////////////
    //// Radio Button work
	View.OnClickListener rbClickListener
	= new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// key actions are handled by the radio group's check listener
		}
	};

	/**
	 * Shows a short message with the activity as its context.
	 */
	private void showToast(String inMessage, int duration){
		Toast.makeText(this, inMessage, duration).show();
	}
}
