/*
 * Shows and tracks a single exit-game confirmation dialog. A repeat request reuses the existing
 * dialog, OK ends the process, and Cancel drops the dialog so the next request builds a new one.
 */
package com.mg.usercentersdk.h5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.mg.usercentersdk.MGSdkPlatform;
import com.mg.usercentersdk.util.android.AndroidUtil;

public class H5UIManager {
    AlertDialog gameExitdialog = null;
    public boolean showExitGameDialog(Context activityContext) {
        // An existing dialog is reshown only if hidden, and the request still counts as shown.
        if(gameExitdialog!=null){
            if(!gameExitdialog.isShowing())gameExitdialog.show();
            return true;
        }

        if(MGSdkPlatform.getInstance()!=null) {
            gameExitdialog = AndroidUtil.showDialog(activityContext,
                    "Exit Game",
                    "Do you want to exit the game？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which/*选择的哪个按钮*/) {
                            Log.d("H5UIManager", "Button ok pressed");
                            gameExitdialog = null;
                            // Finishes the manager's current activity, then System.exit(0) ends
                            // the whole process.
                            H5AppManager.getInstance().mActivity.finish();
                            System.exit(0);
                        }
                    },

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which/*选择的哪个按钮*/) {
                            Log.d("H5UIManager", "Button cancel pressed");
                            // Cleared so the next back action builds a fresh dialog.
                            gameExitdialog = null;
                            dialog.cancel();
                        }
                    }
            );
            return true;
        }
        else{
            // The only case that returns false, which tells the back handler that nothing was
            // shown.
            Log.i("H5UIManager","MGSdkPlatform.getInstance()==null");
            return false;
        }
    }

    public void dispose(){
        if(gameExitdialog!=null){
            gameExitdialog.dismiss();
            gameExitdialog=null;
        }
    }
}
