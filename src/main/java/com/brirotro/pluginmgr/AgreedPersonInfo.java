/*
 * Shows a one-time consent dialog and remembers acceptance only as the existence of a private file
 * named agreed_person.dat. openAgreedDialog first asks checkAgreed. If the file exists it reports
 * true at once; otherwise it builds the dialog. Confirming leads to setAgreed, while the back key
 * or a cancel leads to setNotAgreed. Both report through the AgreedCallback stored on the
 * instance, and when none is stored a refusal closes the activity and ends the process.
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

public class AgreedPersonInfo
{
    public interface AgreedCallback
    {
        public abstract void callbackAgreed(boolean bagreed);
    }

    private Activity    mAct           		= null;
    private AgreedCallback mAgreedCallback 	= null;
    private AlertDialog mDlgAgree           = null;

    private static final String AGREEDPERSON_FILE = "agreed_person.dat";

    public AgreedPersonInfo(Activity act){
        mAct = act;
    }

    /**
     * Returns false when no dialog was needed, in which case the callback has already been told
     * true. Returns true when the dialog is shown; the answer then arrives later through the
     * stored callback.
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
        builder.setTitle(R.string.agreeperon_title);

        LayoutInflater li = LayoutInflater.from(mAct);
        View v = li.inflate(R.layout.agreed_person, null);

        builder.setView(v);

        builder.setPositiveButton(R.string.agreeperon_confirm2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setAgreed();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setNotAgreed();
            }
        });

        // Menu and search are swallowed so they do nothing while the dialog is up. Back closes the
        // dialog and counts as a refusal, and returning true marks the key as handled by this
        // listener.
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

        // Kept in a field so the key listener above can dismiss this dialog.
        mDlgAgree = builder.create();
        mDlgAgree.show();

        return true;
    }

    /**
     * Builds a throwaway instance that holds the callback for as long as the dialog lives.
     */
    public static boolean openAgreedDialog(Activity act, AgreedCallback callback){
        AgreedPersonInfo agree = new AgreedPersonInfo(act);
        return agree.openAgreedDialog(callback);
    }

    /**
     * Replaces the callback that setAgreed and setNotAgreed report to; openAgreedDialog overwrites
     * it whenever it shows the dialog.
     */
    public void setAgreedCallback(AgreedCallback callback){
        mAgreedCallback = callback;
    }

    /**
     * If the marker file already exists, this returns before writing anything and without calling
     * the callback.
     */
    private void setAgreed(){
        File f = mAct.getFileStreamPath( AGREEDPERSON_FILE );
        if ( f!=null && f.isFile() ) {
            return;
        }

        FileOutputStream fos = null;

        try {

            // Mode 0 is Context.MODE_PRIVATE, which creates or truncates the file in app-internal
            // storage. The byte written is never read here, because checkAgreed tests only that
            // the file exists.
            fos = mAct.openFileOutput(AGREEDPERSON_FILE, 0);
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
        // Reached after a successful write and also after a caught write failure. In the failure
        // case the callback still gets true, but checkAgreed will find no file on the next run.
        if ( mAgreedCallback!=null ) {
            mAgreedCallback.callbackAgreed(true);
        }
    }

    /**
     * With no callback, a refusal ends the app: finish closes the activity, then System.exit(0)
     * stops the whole process.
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
     * True only when the path exists as a regular file; a missing file or a directory of that name
     * gives false.
     */
    public static boolean checkAgreed(Activity act){
        File f = act.getFileStreamPath( AGREEDPERSON_FILE );

        if ( f!=null && f.isFile() ) {
            return true;
        }
        else {
            return false;
        }
    }

}
