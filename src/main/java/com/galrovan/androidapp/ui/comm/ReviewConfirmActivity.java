/*
 * Shows a dialog telling the user to rate the teacher from the left-side menu. Its only button
 * dismisses the dialog and finishes the activity, so the activity exists only to host it.
 */
package com.galrovan.androidapp.ui.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 评价老师
 */

public class ReviewConfirmActivity extends Activity {
    private AlertDialog.Builder comfirmDialog=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        comfirmDialog=new AlertDialog.Builder(this);
        comfirmDialog.setMessage("你还没有对老师进行评价，\n请打开左侧的评价老师菜单进行操作。");
        comfirmDialog.setPositiveButton("确定", listenerOk);
        // Made non-cancelable so the back key cannot close the dialog and leave an empty activity
        // open.
        comfirmDialog.setCancelable(false);
        comfirmDialog.show();
    }

    private DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ReviewConfirmActivity.this.finish();
        }
    };
}
