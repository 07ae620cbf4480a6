/*
 * Numeric entry for a position whose range depends on bMotorEx: 0–4095 with default 2048 when
 * true, otherwise 0–1023 with default 512. The constructor inflates the layout, registers this
 * object as a watcher on the inner EditText, fixes the range and then applies the initial value.
 * After each edit, afterTextChanged pushes any out-of-range number back to the nearest bound.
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

public class SetPositionCtrl extends LinearLayout implements TextWatcher
{
    private CustomNumEditText mCustomNumEditText;
    /**
     * These bounds are set per instance in initCtrl and are then read by both setValue and
     * afterTextChanged.
     */
    private int MINIMUM = 0;
    private int MAXIMUM = 0;
    private int DEFAULT_VALUE = 0;

    public SetPositionCtrl(Context context, boolean bMotorEx)
    {
        super(context);
        initCtrl(context, bMotorEx, null);
    }

    public SetPositionCtrl(Context context, boolean bMotorEx, String value)
    {
        super(context);
        initCtrl(context, bMotorEx, value);
    }

    private void initCtrl(Context context, boolean bMotorEx, String value)
    {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ctrlView = inflater.inflate(R.layout.set_decnum_ctrl, null);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ctrlView.setLayoutParams(params);

        mCustomNumEditText = (CustomNumEditText) ctrlView.findViewById(R.id.customNumEditText1);
        ((EditText) mCustomNumEditText.findViewById(R.id.editText1)).addTextChangedListener(this);
        // The bounds must be assigned before setValue, because setValue falls back to
        // DEFAULT_VALUE, which would otherwise still be 0.
        if (bMotorEx)
        {
            MINIMUM = 0;
            MAXIMUM = 4095;
            DEFAULT_VALUE = 2048;
        }
        else {
            MINIMUM = 0;
            MAXIMUM = 1023;
            DEFAULT_VALUE = 512;
        }
        setValue(value);
        this.addView(ctrlView);
    }

    /**
     * Null or empty input becomes the mode's default, for example "2048" when bMotorEx is true.
     * Any other string goes to the edit control without a range check here.
     */
    private void setValue(String value)
    {
        if (value == null || value.length() < 1)
            value = Integer.toString(DEFAULT_VALUE);
        mCustomNumEditText.setValue(value);
    }

    public String getValue()
    {
        return mCustomNumEditText.getValue();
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
        // Clamps by writing the bound back. For example, 5000 becomes 4095 when bMotorEx is true,
        // and 1100 becomes 1023 otherwise. Text that fails to parse, including an empty field, is
        // replaced with 0.
        try {
            int iValue = Integer.parseInt(editable.toString());
            if (iValue < MINIMUM)
            {
                iValue = MINIMUM;
                mCustomNumEditText.setValue(iValue);
            }
            else if (iValue > MAXIMUM)
            {
                iValue = MAXIMUM;
                mCustomNumEditText.setValue(iValue);
            }
        } catch (NumberFormatException e) {
            mCustomNumEditText.setValue(0);
        }
    }

}
