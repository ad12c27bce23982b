/*
 * An EditText that detects Delete pressed while the field is already empty, a key press that
 * causes no text change. It does this by wrapping the input connection. Each batch edit records
 * the text length at its start. If the field is empty at the end and its length is unchanged, the
 * delete listener fires.
 */
package ua.renlalix.nkkwidgets.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class PinEditText extends EditText {

    public interface OnDeletePressed {

        public void onDeletePressed();

    }


    public PinEditText(Context context) {
        super(context);
    }

    public PinEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        return new DeleteDetectingConnection(ic, true);
    }

    private class DeleteDetectingConnection extends InputConnectionWrapper {
        private int lengthBeforeBatch;

        public DeleteDetectingConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
            // -1 means no batch has begun, so the empty-and-unchanged check cannot match before
            // the first beginBatchEdit.
            lengthBeforeBatch = -1;
        }

        @Override
        public boolean beginBatchEdit() {
            lengthBeforeBatch = PinEditText.this.length();
            return super.beginBatchEdit();
        }

        @Override
        public boolean endBatchEdit() {
            // Example: the field is empty at begin (0) and still 0 at end, so the listener fires;
            // going from "1" to "" gives 1 versus 0, so nothing fires. Any batch that leaves an
            // empty field empty also fires.
            if (deletePressListener!= null && PinEditText.this.length() == 0 && PinEditText.this.length() == lengthBeforeBatch) {
                deletePressListener.onDeletePressed();
            }
            return super.endBatchEdit();
        }
    }

    private OnDeletePressed deletePressListener;

    public void setOnDeletePressListener(OnDeletePressed deletePressListener) {
        this.deletePressListener = deletePressListener;
    }

}
