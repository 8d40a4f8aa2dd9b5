/*
 * Lets the user pick one entry from a fixed list for each of twelve spinners and hands the choices
 * back to the launching activity. onCreate reads the starting positions from the integer extras
 * Fkeymap_1 to Fkeymap_12 of the incoming intent and gives each spinner an adapter, a selection
 * and a background image through spinnerSetup. Whenever a selection changes,
 * SpinnerSelectedListener swaps that spinner's background to match. The save menu item writes
 * every spinner's position back into the same intent under the same keys and finishes with
 * RESULT_OK. The cancel item returns that intent untouched with RESULT_CANCELED.
 */
package vfs.app.pslefthandtools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class KeyConfigMenu extends Activity {
	//デバッグ用メッセージ出力に関する変数
	private boolean DEBUG_MESSAGE = false;
	String hogehoge;

	//Preferenceオブジェクト
	SharedPreferences sp_keyconf;
	
	//メニューのID
	private final int MENU_SAVE = Menu.FIRST;
	/**
	 * onOptionsItemSelected switches on these two IDs, so they must stay distinct from each other.
	 */
	private final int MENU_CANCEL = Menu.FIRST + 1;
	
	//詰め替え用のIntent
	private Intent intent = null;

	/**ボタン設定画面生成時の処理
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		if(DEBUG_MESSAGE)Log.d("LifeCycle","KeyConfigMenu-onCreate");
		
		setContentView(R.layout.activity_keyconfig);
		
		//呼び出し元からIntentを取得
		intent = getIntent();
		
		//それぞれのボタンに対応した項目を設定
		//現在はスピナーの初期位置の設定
		
		Spinner keyconfigspinner_T0 = (Spinner) findViewById(R.id.spn_FKey_1);
		// A missing extra defaults to 0, so the spinner starts on the first entry. For example, if
		// Fkeymap_3 is absent, spinner 3 shows item 0 and takes its background from iconname[0].
		spinnerSetup(keyconfigspinner_T0, intent.getIntExtra("Fkeymap_1", 0));
		Spinner keyconfigspinner_T1 = (Spinner) findViewById(R.id.spn_FKey_2);
		spinnerSetup(keyconfigspinner_T1, intent.getIntExtra("Fkeymap_2", 0));
		Spinner keyconfigspinner_T2 = (Spinner) findViewById(R.id.spn_FKey_3);
		spinnerSetup(keyconfigspinner_T2, intent.getIntExtra("Fkeymap_3", 0));
		Spinner keyconfigspinner_T3 = (Spinner) findViewById(R.id.spn_FKey_4);
		spinnerSetup(keyconfigspinner_T3, intent.getIntExtra("Fkeymap_4", 0));
		Spinner keyconfigspinner_M0 = (Spinner) findViewById(R.id.spn_FKey_5);
		spinnerSetup(keyconfigspinner_M0, intent.getIntExtra("Fkeymap_5", 0));
		Spinner keyconfigspinner_M1 = (Spinner) findViewById(R.id.spn_FKey_6);
		spinnerSetup(keyconfigspinner_M1, intent.getIntExtra("Fkeymap_6", 0));
		Spinner keyconfigspinner_M2 = (Spinner) findViewById(R.id.spn_FKey_7);
		spinnerSetup(keyconfigspinner_M2, intent.getIntExtra("Fkeymap_7", 0));
		Spinner keyconfigspinner_M3 = (Spinner) findViewById(R.id.spn_FKey_8);
		spinnerSetup(keyconfigspinner_M3, intent.getIntExtra("Fkeymap_8", 0));
		Spinner keyconfigspinner_B0 = (Spinner) findViewById(R.id.spn_FKey_9);
		spinnerSetup(keyconfigspinner_B0, intent.getIntExtra("Fkeymap_9", 0));
		Spinner keyconfigspinner_B1 = (Spinner) findViewById(R.id.spn_FKey_10);
		spinnerSetup(keyconfigspinner_B1, intent.getIntExtra("Fkeymap_10", 0));
		Spinner keyconfigspinner_B2 = (Spinner) findViewById(R.id.spn_FKey_11);
		spinnerSetup(keyconfigspinner_B2, intent.getIntExtra("Fkeymap_11", 0));
		Spinner keyconfigspinner_B3 = (Spinner) findViewById(R.id.spn_FKey_12);
		spinnerSetup(keyconfigspinner_B3, intent.getIntExtra("Fkeymap_12", 0));
		
		// Each spinner gets its own listener instance, but the listener keeps no state and reads
		// the position from the spinner it is given, so one shared instance would act the same.
		keyconfigspinner_T0.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_T1.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_T2.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_T3.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_M0.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_M1.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_M2.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_M3.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_B0.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_B1.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_B2.setOnItemSelectedListener(new SpinnerSelectedListener());
		keyconfigspinner_B3.setOnItemSelectedListener(new SpinnerSelectedListener());
		
		
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
		//アイテムを追加
		MenuItem save = menu.add(Menu.NONE,MENU_SAVE,Menu.NONE,getString(R.string.save));
		save.setIcon(android.R.drawable.ic_menu_save);
		
		MenuItem cancel = menu.add(Menu.NONE,MENU_CANCEL,Menu.NONE,getString(R.string.cancel));
		cancel.setIcon(android.R.drawable.ic_menu_revert);
			
		// Returning true lets the two added items be shown.
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		
		boolean result = true;
		
		switch(item.getItemId()){
			
			// Positions are read straight from the views rather than from any stored state, and
			// they are written under the same keys onCreate reads, so the caller gets a round
			// trip. For example, choosing the third entry on spinner 5 stores Fkeymap_5 = 2.
			case MENU_SAVE:{
				
				Spinner keyconfigspinner = (Spinner) findViewById(R.id.spn_FKey_1);
				intent.putExtra("Fkeymap_1", keyconfigspinner.getSelectedItemPosition());
				Spinner keyconfigspinner1 = (Spinner) findViewById(R.id.spn_FKey_2);
				intent.putExtra("Fkeymap_2", keyconfigspinner1.getSelectedItemPosition());
				Spinner keyconfigspinner2 = (Spinner) findViewById(R.id.spn_FKey_3);
				intent.putExtra("Fkeymap_3", keyconfigspinner2.getSelectedItemPosition());
				Spinner keyconfigspinner3 = (Spinner) findViewById(R.id.spn_FKey_4);
				intent.putExtra("Fkeymap_4", keyconfigspinner3.getSelectedItemPosition());
				Spinner keyconfigspinner4 = (Spinner) findViewById(R.id.spn_FKey_5);
				intent.putExtra("Fkeymap_5", keyconfigspinner4.getSelectedItemPosition());
				Spinner keyconfigspinner5 = (Spinner) findViewById(R.id.spn_FKey_6);
				intent.putExtra("Fkeymap_6", keyconfigspinner5.getSelectedItemPosition());
				Spinner keyconfigspinner6 = (Spinner) findViewById(R.id.spn_FKey_7);
				intent.putExtra("Fkeymap_7", keyconfigspinner6.getSelectedItemPosition());
				Spinner keyconfigspinner7 = (Spinner) findViewById(R.id.spn_FKey_8);
				intent.putExtra("Fkeymap_8", keyconfigspinner7.getSelectedItemPosition());
				Spinner keyconfigspinner8 = (Spinner) findViewById(R.id.spn_FKey_9);
				intent.putExtra("Fkeymap_9", keyconfigspinner8.getSelectedItemPosition());
				Spinner keyconfigspinner9 = (Spinner) findViewById(R.id.spn_FKey_10);
				intent.putExtra("Fkeymap_10", keyconfigspinner9.getSelectedItemPosition());
				Spinner keyconfigspinner10 = (Spinner) findViewById(R.id.spn_FKey_11);
				intent.putExtra("Fkeymap_11", keyconfigspinner10.getSelectedItemPosition());
				Spinner keyconfigspinner11 = (Spinner) findViewById(R.id.spn_FKey_12);
				intent.putExtra("Fkeymap_12", keyconfigspinner11.getSelectedItemPosition());
								
				// The result has to be set before finish() so that it is delivered to the caller.
				setResult(RESULT_OK,intent);
				finish();
				
				break;
			}
			
			case MENU_CANCEL:{
				// The extras are not touched here, so on cancel the caller gets back exactly the
				// values it sent.
				setResult(RESULT_CANCELED,intent);
				finish();
				break;
			}
			
			default:{
				// Any other item falls through to the base class, and its return value becomes the
				// result.
				result = super.onOptionsItemSelected(item);
			}

		}
		return result;
	}
	
	/**
	 * Builds a fresh adapter over ToolSpinArray for the given spinner, selects the index passed in
	 * and sets the matching background. selecteditem must be a valid index into both ToolSpinArray
	 * and IconNameArray.
	 */
	public void spinnerSetup(Spinner targetspn, int selecteditem){
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.ToolSpinArray,
				R.layout.spinner);

		adapter.setDropDownViewResource(R.layout.spinner_dropdown);

		targetspn.setAdapter(adapter);
		
		// The selection is applied before the background so that the spinner and its image agree
		// from the start.
		targetspn.setSelection(selecteditem);
		
		String[] iconname = getResources().getStringArray(R.array.IconNameArray);
		// Finds the drawable at runtime by the name stored at the same index in IconNameArray. If
		// no drawable has that name, getIdentifier returns 0 and getDrawable throws
		// Resources.NotFoundException.
		targetspn.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(iconname[selecteditem], "drawable", getPackageName())));
				
	}

	//アクティビティのライフサイクル
	
	public void onStart(){
		// The lifecycle overrides only call super and optionally log, and add no behaviour of
		// their own.
		super.onStart();
		if(DEBUG_MESSAGE)Log.d("LifeCycle","KeyConfigMenu-onStart");
	}
	public void onResume(){
		super.onResume();
		if(DEBUG_MESSAGE)Log.d("LifeCycle","KeyConfigMenu-onResume");
	}
    public void onPause()
    {
        super.onPause();
        if(DEBUG_MESSAGE)Log.d("LifeCycle","KeyConfigMenu-onPause");
    }
    public void onStop() {
        super.onStop();
        if(DEBUG_MESSAGE)Log.d("LifeCycle","KeyConfigMenu-onStop");
    }
   public void onDestroy()
   {
       super.onDestroy();
       if(DEBUG_MESSAGE)Log.d("LifeCycle","KeyConfigMenu-onDestroy");
   }
   
   public void onRestart()
   {
       super.onRestart();
       if(DEBUG_MESSAGE)Log.d("LifeCycle","KeyConfigMenu-onRestart");
   }
	
	//スピナー用リスナークラス
	
	public class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{

		// スピナーを選択した時
		public void onItemSelected(AdapterView parent, View view,
				int position, long id) {
			
			//セレクトされたビューをスピナーにキャスト
			Spinner spinner = (Spinner)parent;
			
			//キャストしたスピナーからポジションを割り出し、ポジションから特定の文字列を呼び出す
			int currentitemposition = spinner.getSelectedItemPosition();
			// Uses the same name lookup as spinnerSetup, so the background keeps following the
			// current selection after the user changes it.
			String[] iconname = getResources().getStringArray(R.array.IconNameArray);
			// The index comes from the spinner's own selected position rather than the callback's
			// position argument, and the two refer to the same selection.
			spinner.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier(iconname[currentitemposition], "drawable", getPackageName())));

			spinner.setSelected(false);
			
			
		}

		// 何も選択されなかった時
		public void onNothingSelected(AdapterView parent) {
			//処理なし。デフォルトの設定を何かに設定してもいい。可読性のために一応記述しておく。
			
			
		}

	}
	
}
