/*
 * Asks once for agreement to terms of use and records a yes as the existence of the private file
 * agreed_use.dat. openAgreedDialog skips the dialog when checkAgreed already finds that file and
 * reports true straight away. Otherwise the confirm button runs setAgreed, which writes the file,
 * while the back key or a cancel runs setNotAgreed. Results go to the AgreedCallback held by the
 * instance. Without one, a refusal finishes the activity and exits the process.
 */
package com.brirotro.pluginmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.evrilio.eulertrail.R;

import java.io.File;
import java.io.FileOutputStream;

public class AgreedUseInfo
{
    public interface AgreedCallback
    {
        public abstract void callbackAgreed(boolean bagreed);
    }

    private Activity    mAct           = null;
    private AgreedCallback mAgreedCallback = null;
    private AlertDialog mDlgAgree           = null;

    private static final String AGREED_FILE = "agreed_use.dat";

    public AgreedUseInfo(Activity act){
        mAct = act;
    }

    /**
     * False means agreement was already on record and the callback was called with true
     * synchronously. True means the dialog is now visible and the result will come later.
     */
    public boolean openAgreedDialog(AgreedCallback callback){
        if ( checkAgreed(mAct) ) {
            if ( callback!=null ) {
                callback.callbackAgreed(true);
            }
            return false;
        }

        mAgreedCallback = callback;

        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.agree_title);

        LayoutInflater li = LayoutInflater.from(mAct);
        View v = li.inflate(R.layout.agreed_use, null);

        builder.setView(v);

        builder.setPositiveButton(R.string.agree_confirm2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setAgreed();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setNotAgreed();
            }
        });

        // Menu and search keys are consumed and ignored. Back dismisses the dialog and is reported
        // as a refusal; returning true tells the dialog this listener handled the key.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret    = false;

                switch ( keyCode ) {
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_SEARCH:
                        ret = true;
                        break;

                    case KeyEvent.KEYCODE_BACK: {
                        if ( mDlgAgree!=null ) {
                           mDlgAgree.dismiss();
                        }
                        setNotAgreed();
                        ret = true;
                        break;
                    }

                    default:
                        break;
                }

                return ret;
            }
        });

        // Stored so the back-key branch of the listener can dismiss this dialog.
        mDlgAgree = builder.create();
        mDlgAgree.show();

        return true;
    }

    /**
     * The new instance is not returned; it stays reachable only through the dialog's listeners.
     */
    public static boolean openAgreedDialog(Activity act, AgreedCallback callback){
        AgreedUseInfo agree = new AgreedUseInfo(act);
        return agree.openAgreedDialog(callback);
    }

    /**
     * Changes the callback that later results go to; showing the dialog again replaces it.
     */
    public void setAgreedCallback(AgreedCallback callback){
        mAgreedCallback = callback;
    }

    /**
     * An existing marker file makes this return early, with no write and no callback.
     */
    private void setAgreed(){
        File f = mAct.getFileStreamPath( AGREED_FILE );
        if ( f!=null && f.isFile() ) {
            return;
        }

        FileOutputStream fos = null;

        try {

            // Mode 0 equals Context.MODE_PRIVATE. Only the file's presence matters to checkAgreed;
            // its one-byte content is not read back here.
            fos = mAct.openFileOutput(AGREED_FILE, 0);
            fos.write( 1 );
        }
        catch ( Exception e ) {
            e.printStackTrace();

        }
        finally {
            if ( fos!=null ) {
                try {
                    fos.close();
                }
                catch ( Exception e ) {
                }
            }
        }
        // Also runs after a caught write error. The caller then hears true for this session, but
        // checkAgreed will still return false later.
        if ( mAgreedCallback!=null ) {
            mAgreedCallback.callbackAgreed(true);
        }
    }

    /**
     * When no callback is set, refusing closes this activity and then exits the process with
     * status 0.
     */
    private void setNotAgreed(){
        if ( mAgreedCallback!=null ) {
            mAgreedCallback.callbackAgreed(false);
        }
        else {
            mAct.finish();
            System.exit(0);
        }
    }

    /**
     * Returns true only for an existing regular file at the marker path, so a directory with that
     * name counts as not agreed.
     */
    public static boolean checkAgreed(Activity act){
        File f = act.getFileStreamPath( AGREED_FILE );

        if ( f!=null && f.isFile() ) {
            return true;
        }
        else {
            return false;
        }
    }

}
