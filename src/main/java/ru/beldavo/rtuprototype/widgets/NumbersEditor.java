/*
 * A phone-number editor view that builds a fixed column of three phone-input fields inside an
 * inflated layout and exposes them as one main number plus additional numbers. Every constructor
 * runs initView, which fills mEdNumbers in on-screen order, so index 0 is always the main field
 * and the rest are additional. The getters and setters all rely on that order and skip the first
 * element when handling additional numbers.
 */
package ru.beldavo.rtuprototype.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obvovio.mayakmobile.demo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;

public class NumbersEditor extends FrameLayout {

    private final static int COUNT_OF_NUMBERS = 3;

    /**
     * Holds the fields in the same order they were added to llNumbers.
     */
    List<EditText> mEdNumbers = new ArrayList<EditText>();

    public NumbersEditor(Context context) {
        super(context);
        initView(context);
    }

    public NumbersEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NumbersEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.numbers_editor_widget, null);
        addView(view);

        LinearLayout llNumbers = (LinearLayout)view.findViewById(R.id.llNumbers);

        String hint;
        for (int i = 0; i < COUNT_OF_NUMBERS; ++i) {

            // Only the first field gets the main-number hint; the others share one hint.
            if (i == 0) {
                hint = getResources().getString(ru.beldavo.rtuprototype.core.R.string.phone_number);
            } else {
                hint = getResources().getString(ru.beldavo.rtuprototype.core.R.string.additional_number);
            }

            EditText edNumber = createNewEditText(context, i, hint);

            mEdNumbers.add(edNumber);
            llNumbers.addView(edNumber);
        }
    }

    private EditText createNewEditText(Context context, int id, String hint) {
        EditText edNumber = new EditText(context);
        edNumber.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        edNumber.setHint(hint);
        // getDimension already returns pixels, so the size is set in PX to avoid scaling it a
        // second time.
        edNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(ru.beldavo.rtuprototype.core.R.dimen.new_contact_text_size));
        edNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        edNumber.setMaxLines(1);
        edNumber.setSingleLine(true);
        // Ids are the loop indexes 0 to 2.
        edNumber.setId(id);

        return edNumber;
    }

    /**
     * Empty fields are dropped, so the list is not aligned to positions: fields "", "555", "" give
     * ["555"].
     */
    public List<String> getAdditionalNumbers() {

        List<String> result = new ArrayList<String>();
        Iterator<EditText> iterator = mEdNumbers.iterator();
        // skip the main number field
        iterator.next();

        while (iterator.hasNext()) {
            EditText edNumber = iterator.next();
            if (!edNumber.getText().toString().isEmpty()) {
                result.add(edNumber.getText().toString());
            }
        }

        return result;
    }

    public void setMainNumber(String phone) {
        RtuLog.d("setMainNumber: " + phone);
        mEdNumbers.get(0).setText(phone);
    }

    public String getMainNumber() {
        return mEdNumbers.get(0).getText().toString();
    }

    /**
     * Fills the additional fields in order and stops at whichever runs out first. Three numbers
     * fill only two fields, and fields left without a number keep their old text.
     */
    public void setAdditionalNumber(List<String> additionalNumbers) {
        Iterator<EditText> edIterator = mEdNumbers.iterator();
        Iterator<String> numIterator = additionalNumbers.iterator();

        // skip the main number field
        edIterator.next();

        while (edIterator.hasNext() && numIterator.hasNext()) {
            EditText edNumber = edIterator.next();
            edNumber.setText(numIterator.next());
        }
    }

    /**
     * Returns the internal list itself, so callers share it.
     */
    public List<EditText> getAllViews() {
        return mEdNumbers;
    }
}
