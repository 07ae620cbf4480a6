/*
 * Edits a one-bit value as a single High/Low radio pair. The constructor inflates the layout,
 * binds both buttons, applies the initial value and adds the view. getValue reports "1" for High
 * and "0" otherwise, and the static toString turns a stored value into "HIGH" or "LOW".
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class SetPortNumCtrl extends LinearLayout
{
    private RadioButton mRadioHigh;
    private RadioButton mRadioLow;

    public SetPortNumCtrl(Context context, String value)
    {
        super(context);
        initCtrl(context, value);
    }

    private void initCtrl(Context context, String value)
    {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ctrlView = inflater.inflate(R.layout.set_portnum_ctrl, null);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ctrlView.setLayoutParams(params);

        mRadioHigh = (RadioButton) ctrlView.findViewById(R.id.radioButton1);
        mRadioLow = (RadioButton) ctrlView.findViewById(R.id.radioButton2);

        setValue(value);
        this.addView(ctrlView);
    }

    /**
     * Only the lowest bit is read: "3" checks High and "2" checks Low. A null, empty or unparsable
     * value leaves both buttons unchecked.
     */
    private void setValue(String value)
    {
        if (value == null || value.length() < 1)
            return;
        int iValue = 0;
        try { iValue = Integer.parseInt(value); } catch (Exception ignore) { return; }
        if ((iValue & 1) == 1)
            mRadioHigh.setChecked(true);
        else mRadioLow.setChecked(true);
    }

    /**
     * Returns "0" whenever High is unchecked, which includes the state where neither button was
     * ever chosen.
     */
    public String getValue()
    {
        int iValue = 0;
        if (mRadioHigh.isChecked())
            iValue = 1;
        return Integer.toString(iValue);
    }

    /**
     * A null or non-numeric value returns an empty string instead of a label.
     */
    public static String toString(String value)
    {
        String str = "";
        int iValue = 0;
        try { iValue = Integer.parseInt(value); } catch (Exception ignore) { return str; }

        if ((iValue & 1) == 1)
            str = str + "HIGH";
        else str = str + "LOW";

        return str;
    }
}
