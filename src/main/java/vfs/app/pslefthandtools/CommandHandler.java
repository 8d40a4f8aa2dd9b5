/*
 * Turns numbered button presses into script text for the host application's action API
 * (charIDToTypeID, ActionDescriptor, executeAction) and hands each script to the shared
 * MessageProcessor. keyactions is the single entry point: codes below 73 select a tool by the
 * string id it is given, and codes 73 to 108 each map to one private builder with fixed
 * four-character ids. Every builder concatenates its script into a local string and ends with the
 * same null-guarded sendJavaScript call, so no state is kept between presses apart from the
 * processor reference. The script text itself is the only output; nothing is returned to the
 * caller.
 */
package vfs.app.pslefthandtools;

import android.util.Log;

public class CommandHandler {
	/**
	 * Constant false, so every Log.d in keyactions is skipped; switching it to true logs each
	 * dispatched code under the DEBUG tag.
	 */
	private final Boolean DEBUG_MESSAGE = false;
	/**
	 * Set once by the constructor; when it is null every builder still assembles its script but
	 * silently drops it instead of sending.
	 */
	MessageProcessor mMessageProcessor = null;

	/**
	 * Joined with colons into the value the fill query script yields, e.g.
	 * fillcommand:locked:FrgC, so whatever reads the reply can split it into three fields.
	 */
	private final String FILL_COMMAND = new String("fillcommand");
	private final String LOCKED = new String("locked");
	private final String UNLOCKED = new String("unlocked");

	CommandHandler(MessageProcessor msgproc) {
		mMessageProcessor = msgproc;
	}

	/**
	 * Dispatches on cmdno alone; inTool is only read on the tool branch. Any value under 73,
	 * negatives included, counts as a tool change, and values above 108 match no case and do
	 * nothing because the switch has no default.
	 */
	public void keyactions(String inTool, int cmdno) {

		if(cmdno < 73) { // toolボタン
			if (DEBUG_MESSAGE) Log.d("DEBUG", "[commandHandler] Tool has Changed!: " + cmdno);
			toolsChangeHandler(inTool);
		} else {
			if (DEBUG_MESSAGE) Log.d("DEBUG", "[commandHandler] Action!: " + cmdno);
			switch(cmdno) {
			// From here the ids passed along are four-character codes, which is why short ones
			// such as "Cls " and "cut " are padded with trailing spaces.
			case 73:
				newDocument();
				break;

			case 74:
				newLayer();
				break;

			case 75:
				openDocument();
				break;

			case 76:
				execAction("Cls ");
				break;

			case 77:
				launchBridge();
				break;

			case 78:
				execAction("copy");
				break;

			case 79:
				execAction("cut ");
				break;

			case 80:
				execAction("past");
				break;

			case 81:
				execAction("save");
				break;

			case 82:
				useHistory("Prvs");
				break;

			case 83:
				useHistory("Nxt ");
				break;

			case 84:
				freeTransform();
				break;

			case 85:
				launchLevels();
				break;

			case 86:
				launchColorBalance();
				break;

			case 87:
				lannchCurves();
				break;

			case 88:
				lannchHueSaturation();
				break;

			case 89:
				selectionChange("Al  ");
				break;

			// Cases 94 to 99 pair each selection change with a one-pixel amount, sent as
			// DialogModes.ALL or NO, so the even code opens the dialog seeded with 1 and the odd
			// code applies 1 pixel directly. For 94 the script ends with putUnitDouble( idBy,
			// idPxl, 1.000000 ) and executeAction( idCmd, desc94, DialogModes.ALL ).
			case 90:
				makeselection("Trsp");
				break;

			case 91:
				makeselection("Path");
				break;

			case 92:
				selectionChange("None");
				break;

			case 93:
				execAction("Invs");
				break;

			case 94:
				selectionModify("Expn", "1.000000", "ALL");
				break;

			case 95:
				selectionModify("Expn", "1.000000", "NO");
				break;

			case 96:
				selectionModify("Cntc", "1.000000", "ALL");
				break;

			case 97:
				selectionModify("Cntc", "1.000000", "NO");
				break;

			case 98:
				selectionModify("Fthr", "1.000000", "ALL");
				break;

			case 99:
				selectionModify("Fthr", "1.000000", "NO");
				break;

			case 100:
				colorselectFunction("Exch");
				break;

			case 101:
				colorselectFunction("Rset");
				break;

			case 102:
				fill_asklayerstate("FrgC");
				break;

			case 103:
				fill_asklayerstate("BckC");
				break;

			case 104:
				execAction("Dlt ");
				break;

			case 105:
				zoomAction("ZmIn");
				break;

			case 106:
				zoomAction("ZmOt");
				break;

			case 107:
				zoomAction("FtOn");
				break;

			case 108:
				zoomAction("ActP");
				break;
			}
		}
	}

	/**
	 * inTool is used as a string id, not a four-character code, and goes into a class reference
	 * for the select event. The try/catch makes the script's final expression either SelectTool, a
	 * carriage return and OK, or the same with FAIL, so a failed selection yields a value instead
	 * of an uncaught error.
	 */
	private void toolsChangeHandler(String inTool) {
		String s = "";
		s += "try {";
		s += " var id93 = charIDToTypeID( 'slct' );";
		s += " var desc32 = new ActionDescriptor();";
		s += " var id94 = charIDToTypeID( 'null' );";
		s += " var ref30 = new ActionReference();";
		s += " ref30.putClass( stringIDToTypeID( '" + inTool + "' ) );";
		s += " desc32.putReference( id94, ref30 );";
		s += " executeAction( id93, desc32, DialogModes.NO );";
		s += " 'SelectTool' + String.fromCharCode(13) + 'OK'; ";
		s += "}";
		s += "catch(e) {";
		s += " 'SelectTool' + String.fromCharCode(13) + 'FAIL';";
		s += "}";

		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);
	}

	/*
	 * 新規ドキュメント
	 * 
	 */
	private void newDocument() {

		// Builds a new-document descriptor with fixed width 640, height 480, resolution 72, depth
		// 8 and pixel scale factor 1. Because it runs with DialogModes.ALL, these values are what
		// the dialog is filled with rather than a silent creation.
		String s = "";
		s += "var idMk = charIDToTypeID( 'Mk  ' );";
		s += "var desc3 = new ActionDescriptor();";
		s += "var idNw = charIDToTypeID( 'Nw  ' );";
		s += "var desc4 = new ActionDescriptor();";
		s += "var idMd = charIDToTypeID( 'Md  ' );";
		s += "var idGrys = charIDToTypeID( 'Grys' );";
		s += "desc4.putClass( idMd, idGrys );";
		s += "var idWdth = charIDToTypeID( 'Wdth' );";
		s += "var idRlt = charIDToTypeID( '#Rlt' );";
		s += "desc4.putUnitDouble( idWdth, idRlt, 640.000000 );";
		s += "var idHght = charIDToTypeID( 'Hght' );";
		s += "var idRlt = charIDToTypeID( '#Rlt' );";
		s += "desc4.putUnitDouble( idHght, idRlt, 480.000000 );";
		s += "var idRslt = charIDToTypeID( 'Rslt' );";
		s += "var idRsl = charIDToTypeID( '#Rsl' );";
		s += "desc4.putUnitDouble( idRslt, idRsl, 72.000000 );";
		s += "var idpixelScaleFactor = stringIDToTypeID( 'pixelScaleFactor' );";
		s += "desc4.putDouble( idpixelScaleFactor, 1.000000 );";
		s += "var idFl = charIDToTypeID( 'Fl  ' );";
		s += "var idFl = charIDToTypeID( 'Fl  ' );";
		s += "var idWht = charIDToTypeID( 'Wht ' );";
		s += "desc4.putEnumerated( idFl, idFl, idWht );";
		s += "var idDpth = charIDToTypeID( 'Dpth' );";
		s += "desc4.putInteger( idDpth, 8 );";
		s += "var idprofile = stringIDToTypeID( 'profile' );";
		s += "desc4.putString( idprofile, 'Dot Gain 15%' );";
		s += "var idDcmn = charIDToTypeID( 'Dcmn' );";
		s += "desc3.putObject( idNw, idDcmn, desc4 );";
		s += "executeAction( idMk, desc3, DialogModes.ALL );";

		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);
	}

	/*
	 * 新規レイヤー
	 * 
	 */
	private void newLayer() {
		// Puts a class reference to the layer type under the null key, so the make event creates a
		// new layer; DialogModes.NO keeps it from prompting.
		String s="";
		s += "var idMk = charIDToTypeID( 'Mk  ' );";
		s += "var desc5 = new ActionDescriptor();";
		s += "var idnull = charIDToTypeID( 'null' );";
		s += "var ref1 = new ActionReference();";
		s += "var idLyr = charIDToTypeID( 'Lyr ' );";
		s += "ref1.putClass( idLyr );";
		s += "desc5.putReference( idnull, ref1 );";
		s += "executeAction( idMk, desc5, DialogModes.NO );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);
	}

	/*
	 * ファイル開く
	 * 
	 */
	private void openDocument() {
		// Sends an empty descriptor with DialogModes.ALL, which leaves the choice of file to the
		// dialog the host shows.
		String s="";
		s += "var idOpn = charIDToTypeID( 'Opn ' );";
		s += "var desc6 = new ActionDescriptor();";
		s += "var idnull = charIDToTypeID( 'null' );";
		s += "executeAction( idOpn, desc6, DialogModes.ALL );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);
	}

	/*
	 * Bridgeを起動
	 * 
	 */
	private void launchBridge() {
		// Both flags are set to false before the palette event runs, with no dialog.
		String s="";
		s += "var idshowFileBrowserPalette = stringIDToTypeID( 'showFileBrowserPalette' );";
		s += "var desc7 = new ActionDescriptor();";
		s += "var idMxm = charIDToTypeID( 'Mxm ' );";
		s += "desc7.putBoolean( idMxm, false );";
		s += "var idNwVw = charIDToTypeID( 'NwVw' );";
		s += "desc7.putBoolean( idNwVw, false );";
		s += "executeAction( idshowFileBrowserPalette, desc7, DialogModes.NO );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);		
	}

	/*
	 * executeAction
	 * 
	 */
	private void execAction(String cmd) {
		// Only "past" and "save" get a descriptor; every other code, such as "copy" or "Dlt ",
		// runs with undefined as its descriptor and no dialog.
		String s="";
		s +="var idcmd = charIDToTypeID( '" + cmd + "' );";
		if (cmd.equals("past")) {
			s += "var desc26 = new ActionDescriptor();";
			s += "var idAntA = charIDToTypeID( 'AntA' );";
			s += "var idAnnt = charIDToTypeID( 'Annt' );";
			s += "var idAnno = charIDToTypeID( 'Anno' );";
			s += "desc26.putEnumerated( idAntA, idAnnt, idAnno );";
			s += "executeAction( idcmd, desc26, DialogModes.NO );";			
		}
		else if (cmd.equals("save"))
		{
			s += "var desc26 = new ActionDescriptor();";
			s += "var idAntA = charIDToTypeID( 'AntA' );";
			s += "var idAnnt = charIDToTypeID( 'Annt' );";
			s += "var idAnno = charIDToTypeID( 'Anno' );";
			s += "desc26.putEnumerated( idAntA, idAnnt, idAnno );";
			// Same descriptor as paste, but DialogModes.ALL lets the save dialog appear.
			s += "executeAction( idcmd, desc26, DialogModes.ALL );";						
		}
		else
			s += "executeAction( idcmd, undefined, DialogModes.NO );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);
	}

	/*
	 * ヒストリーを1ステップ移動（前・次）
	 * 
	 */
	private void useHistory(String cmd) {
		// cmd becomes the ordinal in an enumerated reference on the history state, so "Prvs" and
		// "Nxt " move one step in opposite directions through the same select event.
		String s="";
		s += "var idslct = charIDToTypeID( 'slct' );";
		s += "var desc60 = new ActionDescriptor();";
		s += "var idnull = charIDToTypeID( 'null' );";
		s += "var ref37 = new ActionReference();";
		s += "var idHstS = charIDToTypeID( 'HstS' );";
		s += "var idOrdn = charIDToTypeID( 'Ordn' );";
		s += "var idCmd = charIDToTypeID( '" + cmd + "' );";
		s += "ref37.putEnumerated( idHstS, idOrdn, idCmd );";
		s += "desc60.putReference( idnull, ref37 );";
		s += "executeAction( idslct, desc60, DialogModes.NO );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);
	}

	/*
	 * F変形
	 * 
	 */
	private void freeTransform() {
		// Targets the current layer through the Ordn/Trgt enumerated reference and runs with
		// DialogModes.ALL, so the transform stays interactive instead of being applied at once.
		String s="";
		s += "var idTrnf = charIDToTypeID( 'Trnf' );";
		s += "var desc72 = new ActionDescriptor();";
		s += "var idnull = charIDToTypeID( 'null' );";
		s += "var ref49 = new ActionReference();";
		s += "var idLyr = charIDToTypeID( 'Lyr ' );";
		s += "var idOrdn = charIDToTypeID( 'Ordn' );";
		s += "var idTrgt = charIDToTypeID( 'Trgt' );";
		s += "ref49.putEnumerated( idLyr, idOrdn, idTrgt );";
		s += "desc72.putReference( idnull, ref49 );";
		s += "var idFTcs = charIDToTypeID( 'FTcs' );";
		s += "var idQCSt = charIDToTypeID( 'QCSt' );";
		s += "var idQcsa = charIDToTypeID( 'Qcsa' );";
		s += "desc72.putEnumerated( idFTcs, idQCSt, idQcsa );";
		s += "executeAction( idTrnf, desc72, DialogModes.ALL );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);
	}

	/*
	 * レベル補整
	 * 
	 */
	private void launchLevels() {
		// Uses the default preset kind and DialogModes.ALL, so the adjustment dialog opens on
		// defaults.
		String s="";
		s += "var idLvls = charIDToTypeID( 'Lvls' );";
		s += "var desc81 = new ActionDescriptor();";
		s += "var idpresetKind = stringIDToTypeID( 'presetKind' );";
		s += "var idpresetKindType = stringIDToTypeID( 'presetKindType' );";
		s += "var idpresetKindDefault = stringIDToTypeID( 'presetKindDefault' );";
		s += "desc81.putEnumerated( idpresetKind, idpresetKindType, idpresetKindDefault );";
		s += "executeAction( idLvls, desc81, DialogModes.ALL );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);		
	}

	/*
	 * カラーバランス
	 * 
	 */
	private void launchColorBalance() {
		// The three lists are added empty and the boolean is set true, so the adjustment carries
		// no preset values and the dialog under DialogModes.ALL supplies them.
		String s="";
		s += "var idClrB = charIDToTypeID( 'ClrB' );";
		s += "var desc82 = new ActionDescriptor();";
		s += "var idShdL = charIDToTypeID( 'ShdL' );";
		s += "var list1 = new ActionList();";
		s += "desc82.putList( idShdL, list1 );";
		s += "var idMdtL = charIDToTypeID( 'MdtL' );";
		s += "var list2 = new ActionList();";
		s += "desc82.putList( idMdtL, list2 );";
		s += "var idHghL = charIDToTypeID( 'HghL' );";
		s += "var list3 = new ActionList();";
		s += "desc82.putList( idHghL, list3 );";
		s += "var idPrsL = charIDToTypeID( 'PrsL' );";
		s += "desc82.putBoolean( idPrsL, true );";
		s += "executeAction( idClrB, desc82, DialogModes.ALL );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);		
	}

	/*
	 * トーンカーブ
	 * 
	 */
	private void lannchCurves() {
		// Built the same way as launchLevels, differing only in the event id and descriptor
		// variable name.
		String s="";
		s += "var idCrvs = charIDToTypeID( 'Crvs' );";
		s += "var desc83 = new ActionDescriptor();";
		s += "var idpresetKind = stringIDToTypeID( 'presetKind' );";
		s += "var idpresetKindType = stringIDToTypeID( 'presetKindType' );";
		s += "var idpresetKindDefault = stringIDToTypeID( 'presetKindDefault' );";
		s += "desc83.putEnumerated( idpresetKind, idpresetKindType, idpresetKindDefault );";
		s += "executeAction( idCrvs, desc83, DialogModes.ALL );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);		
	}

	/*
	 * 色相彩度補正
	 * 
	 */
	private void lannchHueSaturation() {
		// Same default-preset pattern as launchLevels, plus a Clrz flag set to false before the
		// dialog opens.
		String s="";
		s += "var idHStr = charIDToTypeID( 'HStr' );";
		s += "var desc84 = new ActionDescriptor();";
		s += "var idpresetKind = stringIDToTypeID( 'presetKind' );";
		s += "var idpresetKindType = stringIDToTypeID( 'presetKindType' );";
		s += "var idpresetKindDefault = stringIDToTypeID( 'presetKindDefault' );";
		s += "desc84.putEnumerated( idpresetKind, idpresetKindType, idpresetKindDefault );";
		s += "var idClrz = charIDToTypeID( 'Clrz' );";
		s += "desc84.putBoolean( idClrz, false );";
		s += "executeAction( idHStr, desc84, DialogModes.ALL );";		
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);				
	}

	/**
	 * Sets the selection property of the channel reference to the ordinal cmd; keyactions passes
	 * "Al  " and "None".
	 */
	private void selectionChange(String cmd) {
		String s="";
		s += "var idsetd = charIDToTypeID( 'setd' );";
		s += "var desc85 = new ActionDescriptor();";
		s += "var idnull = charIDToTypeID( 'null' );";
		s += "var ref57 = new ActionReference();";
		s += "var idChnl = charIDToTypeID( 'Chnl' );";
		s += "var idfsel = charIDToTypeID( 'fsel' );";
		s += "ref57.putProperty( idChnl, idfsel );";
		s += "desc85.putReference( idnull, ref57 );";
		s += "var idT = charIDToTypeID( 'T   ' );";
		s += "var idOrdn = charIDToTypeID( 'Ordn' );";
		s += "var idCmd = charIDToTypeID( '" + cmd + "' );";		
		s += "desc85.putEnumerated( idT, idOrdn, idCmd );";
		s += "executeAction( idsetd, desc85, DialogModes.NO );";				
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);				
	}

	/**
	 * size is spliced verbatim as a numeric literal and dialogMode as a DialogModes member name,
	 * so they must read as valid script such as 1.000000 and ALL or NO. Only "Fthr" switches the
	 * amount key from 'By  ' to 'Rds '.
	 */
	private void selectionModify(String cmd, String size, String dialogMode) {
		String s="";
		s += "var idCmd = charIDToTypeID( '" + cmd + "' );";		
		s += "var desc94 = new ActionDescriptor();";
		if (cmd.equals("Fthr"))
			s += "var idBy = charIDToTypeID( 'Rds ' );";
		else
			s += "var idBy = charIDToTypeID( 'By  ' );";
		s += "var idPxl = charIDToTypeID( '#Pxl' );";
		s += "desc94.putUnitDouble( idBy, idPxl, " + size + " );";
		s += "executeAction( idCmd, desc94, DialogModes." + dialogMode + " );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);				
	}

	/**
	 * cmd is the event itself, applied to the Clr/Clrs property reference; keyactions sends "Exch"
	 * and "Rset".
	 */
	private void colorselectFunction(String cmd) {
		String s="";
		s += "var idExch = charIDToTypeID( '" + cmd + "' );";
		s += "var desc662 = new ActionDescriptor();";
		s += "var idnull = charIDToTypeID( 'null' );";
		s += "var ref325 = new ActionReference();";
		s += "var idClr = charIDToTypeID( 'Clr ' );";
		s += "var idClrs = charIDToTypeID( 'Clrs' );";
		s += "ref325.putProperty( idClr, idClrs );";
		s += "desc662.putReference( idnull, ref325 );";
		s += "executeAction( idExch, desc662, DialogModes.NO );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);				
	}

	/**
	 * 塗りつぶし(レイヤーがロックされていれば通知)
	 * 
	 */
	private void fill_asklayerstate(String color) {
		// Fills nothing itself: it checks transparentPixelsLocked on the active layer and leaves a
		// tagged string as the script's last value. For color FrgC on a locked layer that value is
		// fillcommand:locked:FrgC, otherwise fillcommand:unlocked:FrgC.
		String s = "";
		s += "var docObj = activeDocument;";
		s += "var layer = docObj.activeLayer;";
		s += "if(layer.transparentPixelsLocked == true){";
		s += "'" +FILL_COMMAND + ":" + LOCKED + ":" + color + "';";
		s += "}else{";
		s += "'" +FILL_COMMAND + ":" + UNLOCKED + ":" + color + "';";
		s += "}";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);
	}

	/*
	 * セレクションの作成（透明部分・パス）
	 * 
	 */
	private void makeselection(String cmd) {
		// Both variants set the selection to the reference ref80 built below; with any cmd other
		// than "Path" or "Trsp", ref80 stays empty when it is passed.
		String s="";
		s += "var idsetd = charIDToTypeID( 'setd' );";
		s += "var desc118 = new ActionDescriptor();";
		s += "var idnull = charIDToTypeID( 'null' );";
		s += "var ref79 = new ActionReference();";
		s += "var idChnl = charIDToTypeID( 'Chnl' );";
		s += "var idfsel = charIDToTypeID( 'fsel' );";
		s += "ref79.putProperty( idChnl, idfsel );";
		s += "desc118.putReference( idnull, ref79 );";
		s += "var idT = charIDToTypeID( 'T   ' );";
		s += "var ref80 = new ActionReference();";
		if (cmd.equals("Path")) {
			s += "var idPath = charIDToTypeID( 'Path' );";
			s += "var idWrPt = charIDToTypeID( 'WrPt' );";
			s += "ref80.putProperty( idPath, idWrPt );";			
		}
		else if (cmd.equals("Trsp")) {
			s += "var idChnl = charIDToTypeID( 'Chnl' );";
			s += "var idChnl = charIDToTypeID( 'Chnl' );";
			s += "var idTrsp = charIDToTypeID( 'Trsp' );";
			s += "ref80.putEnumerated( idChnl, idChnl, idTrsp );";
		}
		s += "desc118.putReference( idT, ref80 );";
		s += "executeAction( idsetd, desc118, DialogModes.NO );";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);		
	}

	private void zoomAction(String cmd) {
		String s="";
		s += "var ref = new ActionReference();";
		// cmd is the menu item id inside an enumerated reference, and the select string event
		// picks that item with no dialog; keyactions passes "ZmIn", "ZmOt", "FtOn" and "ActP".
		s += "ref.putEnumerated(charIDToTypeID('Mn  '), charIDToTypeID('MnIt'), charIDToTypeID('" + cmd + "'));";
		s += "var desc = new ActionDescriptor();";
		s += "desc.putReference(charIDToTypeID('null'), ref);";
		s += "executeAction(stringIDToTypeID('select'), desc, DialogModes.NO);";
		if (mMessageProcessor != null) mMessageProcessor.sendJavaScript(s);		
	}
}
