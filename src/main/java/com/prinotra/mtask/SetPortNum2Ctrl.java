/*
 * Edits a two-bit value as two High/Low radio pairs, where bit 1 (value 2) drives pair A and bit 0
 * (value 1) drives pair B. The constructor inflates the layout, binds the four buttons, applies
 * the initial value and then adds the inflated view. getValue rebuilds the number from whichever
 * High buttons are checked. The static toString renders a stored value as "[A,B]" without needing
 * a control instance.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class SetPortNum2Ctrl extends LinearLayout
{
    private RadioButton mRadioHighA; private RadioButton mRadioLowA;
    private RadioButton mRadioHighB; private RadioButton mRadioLowB;

    public SetPortNum2Ctrl(Context context, String value)
    {
        super(context);
        initCtrl(context, value);
    }

    private void initCtrl(Context context, String value)
    {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ctrlView = inflater.inflate(R.layout.set_portnum2_ctrl, null);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ctrlView.setLayoutParams(params);

        mRadioHighA = (RadioButton) ctrlView.findViewById(R.id.radioButton1);
        mRadioLowA  = (RadioButton) ctrlView.findViewById(R.id.radioButton2);
        mRadioHighB = (RadioButton) ctrlView.findViewById(R.id.radioButton3);
        mRadioLowB  = (RadioButton) ctrlView.findViewById(R.id.radioButton4);

        setValue(value);
        this.addView(ctrlView);
    }

    /**
     * A null, empty or non-numeric value leaves all four buttons as inflated. Only the two low
     * bits matter: "2" is binary 10, so it checks HighA and LowB, and "6" gives the same result.
     */
    private void setValue(String value)
    {
        if (value == null || value.length() < 1)
            return;
        int iValue = 0;
        try { iValue = Integer.parseInt(value); } catch (Exception ignore) { return; }
        if ((iValue & 1) == 1)
            mRadioHighB.setChecked(true);
        else mRadioLowB.setChecked(true);
        if ((iValue & 2) == 2)
            mRadioHighA.setChecked(true);
        else mRadioLowA.setChecked(true);
    }

    /**
     * Only the High buttons count, so a pair with no choice reads as Low. For example, HighA
     * checked alone yields "2", and nothing checked yields "0".
     */
    public String getValue()
    {
        int iValue = 0;
        if (mRadioHighB.isChecked()) iValue++;
        if (mRadioHighA.isChecked()) iValue = iValue + 2;
        return Integer.toString(iValue);
    }

    /**
     * Pair A is printed first even though it is the higher bit: "1" gives "[Low,High]" and "3"
     * gives "[High,High]". Null or non-numeric input makes parseInt throw, and the method then
     * returns "".
     */
    public static String toString(String value)
    {
        String str = "";
        int iValue = 0;
        try { iValue = Integer.parseInt(value); } catch (Exception ignore) { return str; }

        if ((iValue & 2) == 2)
            str = "[High,";
        else str = "[Low,";

        if ((iValue & 1) == 1)
            str = str + "High]";
        else str = str + "Low]";

        return str;
    }
}
