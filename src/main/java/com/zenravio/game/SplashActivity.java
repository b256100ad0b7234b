/*
 * Splash screen that moves on to the game activity and handles the permission prompt. When the
 * base splash reports it has stopped, skipToGame starts the engine's Application activity and
 * finishes the splash. When a request with PERMISSON_CODE returns, a grant of the first permission
 * starts the game. A denial shows a non-cancelable dialog that either asks again through
 * checkPersissions or closes the splash.
 */
package com.zenravio.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.zenravio.engine10.Application;
import com.quicksdk.QuickSdkSplashActivity;

import java.util.ArrayList;

public class SplashActivity extends QuickSdkSplashActivity
{    //权限请求码
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying other codes are ignored here.
     */
    private static final int PERMISSON_CODE = 220190430;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideNavigationBar();

    }

    @Override
    public void onSplashStop() {
        skipToGame();
    }

    /**
     * 刘海屏上允许内容延伸到短边区域
     */
    public void hideNavigationBar() {
        // The cutout mode field exists only from Android 9 (API 28) on, so older devices keep the
        // default layout. Only the display cutout mode is changed here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }




    public void skipToGame() {
        Intent intent = new Intent( this, com.zenravio.engine10.Application.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back in the game does not
        // return to it.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PERMISSON_CODE == requestCode) {
            // Only the first result is checked, which is the first permission still missing when
            // the request was sent. An empty array, as Android returns for an interrupted request,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("sdki", "onRequestPermissionsResult: suc");
                skipToGame();
            } else {
                Log.d("sdki", "onRequestPermissionsResult: err");
                new AlertDialog.Builder(this)
                        .setTitle("授权")
                        .setMessage("是否对应用进行授权?")
                        .setPositiveButton("授权", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                checkPersissions();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes the splash without starting the game.
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Asks for storage read/write and phone-state permissions from Android 6 (API 23) on. Below
     * that level permissions are granted at install, so true is returned.
     */
    private boolean checkPersissions() {
        boolean grantedAllPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            permissions.add("android.permission.READ_PHONE_STATE");
            grantedAllPermission = checkAndRequestPermissions(permissions);
        }
        return grantedAllPermission;
    }

    private boolean checkAndRequestPermissions(ArrayList<String> permissions) {
        // Only permissions not yet granted are requested; with storage granted but phone state
        // missing, only READ_PHONE_STATE is asked for. Returns true when nothing is missing, and
        // false once a request is sent, whose answer arrives in onRequestPermissionsResult.
        ArrayList<String> permissionsOrigin = new ArrayList<>(permissions);
        ArrayList<String> permissionsNow = new ArrayList<>();
        for (String permission : permissionsOrigin) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNow.add(permission);
            }
        }

        if (permissionsNow.size() == 0) {
            return true;
        }
        String[] permissionsNowArray = permissionsNow.toArray(new String[0]);
        // requestPermissions exists only from API 23 on, so the call is guarded by the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsNowArray, PERMISSON_CODE);
        }
        return false;
    }

    @Override
    public int getBackgroundColor() {
        return 0x00000000;
    }


}
