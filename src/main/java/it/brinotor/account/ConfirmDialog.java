/*
 * Shows a title-less dialog with one of a fixed set of account messages, chosen by an int code.
 * showDialog maps the code to an optional title resource and a body resource, fills the views, and
 * shows the dialog unless the owning Activity is finishing. The close button dismisses the dialog
 * and reports the same code to an optional DismissDialog listener. The context is cast to Activity
 * in showDialog, so it must be one.
 */
package it.brinotor.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import it.brinotor.resources.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    /**
     * Codes 6 and 11 are not defined. Any code without a case below leaves both title and body
     * unset.
     */
    final static public int MAIL = 1;
    final static public int PASSCORRECT = 2;
    final static public int PASSNOTCORR = 3;
    final static public int PASSERRORDATA = 4;
    final static public int UPDATEACCOUNT = 5;
    final static public int LOGINERRORD = 7;
    final static public int WRONGEMAIL = 8;
    final static public int WRONGEMAILANDPASS = 9;
    final static public int NONETWORK = 10;
    final static public int REPORTABUSE = 12;
    final static public int MAIL_EMPTY = 13;
    final static public int MAIL_PASS_EMPTY = 14;
    final static public int PASS_EMPTY = 15;
    final static public int NOT_EMPTY_NICK = 16;
    final static public int NOT_VALID_NICK = 17;

    /**
     * When null, the close button only dismisses.
     */
    DismissDialog callbackListener = null;
    /**
     * Stays -1 until showDialog runs; onClick reports whichever code was shown last.
     */
    private int dialogNum = -1;
    private Context mContext;

    public ConfirmDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialogs);
    }

    public ConfirmDialog(Context context, DismissDialog dismissDialog) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialogs);
        callbackListener = dismissDialog;
    }

    public ConfirmDialog(Context context, String message) {
        super(context);

    }

    /**
     * Needs a constructor that sets the confirm_dialogs layout, otherwise findViewById finds no
     * close button. The click listener is registered again on every call.
     */
    public void showDialog(int dialogNum) {
        
        // -1 means "no resource". For example, MAIL sets both values, so the title is shown, while
        // PASSCORRECT sets only the body, so the title is hidden.
        int dialogTitle=-1, dialogBody=-1;
        
        this.dialogNum = dialogNum;
        findViewById(R.id.ConfirmCloseButton).setOnClickListener(this);
        switch (dialogNum) {
        
        case REPORTABUSE:
            dialogBody = R.string.thanks_for_report;
            break;            
        case NONETWORK:
            dialogBody = R.string.no_wifi;
            break;
        case MAIL:
            dialogTitle = R.string.register_completed;
            dialogBody = R.string.complete_registration_reply_to_mail;
            break;
        case PASSCORRECT:
            dialogBody = R.string.forgot_password_positive_reply;
            break;
        case PASSNOTCORR:
            dialogBody = R.string.forgot_password_negative_reply;
            break;
        case PASSERRORDATA:
            dialogBody = R.string.forgot_password_error_reply;
            break;
        case UPDATEACCOUNT:
            dialogBody = R.string.validate_your_account;
            break;
        case LOGINERRORD:
            dialogTitle = R.string.error;
            dialogBody = R.string.error_data_alert;
            break;
        case WRONGEMAIL:
            dialogBody = R.string.insert_correct_mail;
            break;
        case WRONGEMAILANDPASS:
            dialogBody = R.string.insert_correct_mail_and_password;
            break;
        case MAIL_EMPTY:
            dialogBody = R.string.email_empty;
            break;
        case MAIL_PASS_EMPTY:
            dialogBody = R.string.insert_non_empty_mail_and_password;
            break;
        case PASS_EMPTY:
            dialogBody = R.string.password_empty;
            break;
        case NOT_EMPTY_NICK:
            dialogBody = R.string.nickname_empty;
            break;
        case NOT_VALID_NICK:
            dialogBody = R.string.nickname_not_valid;
            break;

        }
        
        TextView title = (TextView)findViewById(R.id.ConfirmTitleTextView);        
        // GONE rather than INVISIBLE, so a hidden title takes no space.
        if(dialogTitle != -1) {
            title.setVisibility(View.VISIBLE);
            title.setText(mContext.getResources().getString(dialogTitle));
        } else {
            title.setVisibility(View.GONE);
        }

        // Without a body code, the message view keeps its previous text, either from the layout or
        // from an earlier showDialog call on this instance.
        if(dialogBody != -1) {
            TextView message = (TextView)findViewById(R.id.ConfirmMessageTextView);        
            message.setText(mContext.getResources().getString(dialogBody));        
        }
        // Showing a dialog for a finishing Activity is skipped. The cast throws ClassCastException
        // if the context is not an Activity.
        if(mContext != null) {
            if(!((Activity)mContext).isFinishing())
                show();
        }
    }
    
    
    
    /**
     * Implementers receive the code the dialog was last shown with.
     */
    interface DismissDialog {
        
        public void dismissedWhat(int what);
        
    }

    /**
     * The close button is the only view wired to this listener. The dialog is dismissed before the
     * callback runs, so the callback can open another dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        if (callbackListener != null) {
            callbackListener.dismissedWhat(this.dialogNum);
        }
    }

}
