/*
 * Numeric entry for a power-save value limited to 0–255. The constructor inflates the layout,
 * attaches this object as a watcher on the inner EditText and applies the initial value, using 0
 * for a missing one. afterTextChanged clamps each edit to the bounds. getValue also maps empty
 * text to "0". The static toString appends the R.string.min resource text to the number.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prinotra.mtask.customview.CustomNumEditText;

public class SetPowerSaveCtrl extends LinearLayout implements TextWatcher
{
    private CustomNumEditText mCustomNumEditText;
    /**
     * These bounds are fixed for every instance and supply the empty-value fallback as well as the
     * clamp limits.
     */
    private int MINIMUM = 0;
    private int MAXIMUM = 255;

    public SetPowerSaveCtrl(Context context, String value)
    {
        super(context);
        initCtrl(context, value);
    }

    private void initCtrl(Context context, String value)
    {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ctrlView = inflater.inflate(R.layout.set_powersave_ctrl, null);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ctrlView.setLayoutParams(params);

        mCustomNumEditText = (CustomNumEditText) ctrlView.findViewById(R.id.customNumEditText1);
        ((EditText) mCustomNumEditText.findViewById(R.id.editText1)).addTextChangedListener(this);
        setValue(value);
        this.addView(ctrlView);
    }

    /**
     * A null or empty value shows "0"; any other string is passed through unchanged.
     */
    private void setValue(String value)
    {
        if (value == null || value.length() < 1)
            value = Integer.toString(MINIMUM);
        mCustomNumEditText.setValue(value);
    }

    /**
     * Empty or null text from the edit control is reported as "0", so callers always receive a
     * number string.
     */
    public String getValue()
    {
        String value = mCustomNumEditText.getValue();
        if (value == null || value.length() < 1)
            value = Integer.toString(MINIMUM);
        return value;
    }

    /**
     * For example, "30" yields "30" followed by the R.string.min text. Null or non-numeric input
     * makes parseInt throw NumberFormatException, and the method returns "".
     */
    public static String toString(String value, Context context)
    {
        String str = "";
        int iValue = 0;
        try { iValue = Integer.parseInt(value); } catch (NumberFormatException e) { return str; }

        str = str + Integer.toString(iValue) + (context.getResources().getString(R.string.min));
        return str;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {

    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // For example, 300 becomes 255 and -5 becomes 0. Text that is empty or not a number is
        // replaced with 0. The second comparison re-parses the same text, so it sees the same
        // number as the first.
        try {
            int iValue = Integer.parseInt(editable.toString());
            if (iValue < MINIMUM)
            {
                iValue = MINIMUM;
                mCustomNumEditText.setValue(iValue);
            }
            else if (Integer.parseInt(editable.toString()) > MAXIMUM)
            {
                iValue = MAXIMUM;
                mCustomNumEditText.setValue(iValue);
            }
        } catch (NumberFormatException e) {
            mCustomNumEditText.setValue(0);
        }
    }
}
