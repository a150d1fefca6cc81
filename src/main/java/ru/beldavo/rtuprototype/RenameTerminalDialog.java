/*
 * Shows a dialog for editing a terminal description of at most 31 characters and reports the
 * result through RenameTerminalDialogListener. The constructor stores the trimmed text and the
 * cursor, and onCreate loads them into the edit field. The OK button leads to onOk; the Cancel
 * button, Back and touches outside the window lead to onCancel. Each callback carries the caller's
 * mode value back unchanged.
 */
package ru.beldavo.rtuprototype;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvovio.mayakmobile.demo.R;

public class RenameTerminalDialog extends Dialog implements View.OnClickListener {

    /**
     * Callbacks receive the dialog itself, so closing it is up to the listener.
     */
    public interface RenameTerminalDialogListener{
        void onOk(DialogInterface dialog, int mode, String newName);

        void onCancel(DialogInterface dialog, int mode);
    }

    private final RenameTerminalDialogListener mListener;
    private EditText mEdDescription;
    private int mMode = -1;
    private String mDesc;
    private int mCursor = 0;

    public RenameTerminalDialog(Context context, String desc, int mode, RenameTerminalDialogListener listener, int cursor){
        super(context);
        mListener = listener;
        // Text longer than 31 characters is cut to its first 31 and the cursor moves to the end.
        // For example, a 40-character name becomes 31 characters with the cursor at 31. Shorter
        // text keeps the caller's cursor.
        if (desc.length() > 31) {
            desc = desc.substring(0, 31);
            cursor = desc.length();
        }

        mDesc = desc;
        mMode = mode;
        mCursor = cursor;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOk){
            if (mListener != null){
                mListener.onOk(this, mMode, mEdDescription.getText().toString());
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed(){
        // With a listener set, the dialog does not dismiss itself here; only onCancel runs.
        if (mListener != null){
            mListener.onCancel(this, mMode);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        // A touch outside the decor view's hit rectangle is consumed and treated as a cancel
        // instead of being passed on.
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
            onBackPressed();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public String getDesc(){
        // The field is looked up on every call, so an empty string is returned when the view is
        // not found.
        mEdDescription = (EditText)findViewById(R.id.edDescription);
        return mEdDescription != null ? mEdDescription.getText().toString() : "";
    }

    public int getMode() {
        return mMode;
    }

    public int getCursor(){
        mEdDescription = (EditText)findViewById(R.id.edDescription);
        // Returns 0 when the field is not found.
        return mEdDescription != null ? mEdDescription.getSelectionStart() : 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rename_terminal);
        setTitle(ru.beldavo.rtuprototype.core.R.string.terminal_name_dialog);
        Button btOk = (Button) findViewById(R.id.btOk);
        Button btCancel = (Button) findViewById(R.id.btCancel);

        mEdDescription = (EditText)findViewById(R.id.edDescription);
        mEdDescription.setText(mDesc);
        // Puts the caret at the stored cursor position.
        mEdDescription.setSelection(mCursor);

        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }
}
