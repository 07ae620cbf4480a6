/*
 * Edits a 10-bit key mask through check boxes U, D, L, R and 1–6, where the box at index i in
 * mCheckBoxes owns bit i. Every check change rebuilds the whole mask and writes its decimal form
 * to mKeyValue and its readable form to mKeyLabel. getValue reads mKeyValue back, so that text
 * view holds the value the control reports. When bRC100Z is false, boxes 5 and 6 (bits 8 and 9)
 * are disabled for the user.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SetRC100Ctrl extends LinearLayout implements CompoundButton.OnCheckedChangeListener
{
    private CheckBox mCheckBoxU; private CheckBox mCheckBoxD;
    private CheckBox mCheckBoxL; private CheckBox mCheckBoxR;
    private CheckBox mCheckBox1; private CheckBox mCheckBox2;
    private CheckBox mCheckBox3; private CheckBox mCheckBox4;
    private CheckBox mCheckBox5; private CheckBox mCheckBox6;
    /**
     * The array order sets each box's bit position and must match the weights used in
     * onCheckedChanged and toString: U=1, D=2, L=4, R=8, then 1 through 6 = 16 through 512.
     */
    private CheckBox mCheckBoxes[];
    private TextView mKeyValue; private TextView mKeyLabel;

    public SetRC100Ctrl(Context context, String value, boolean bRC100Z)
    {
        super(context);
        initCtrl(context, value, bRC100Z);
    }

    private void initCtrl(Context context, String value, boolean bRC100Z)
    {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ctrlView = inflater.inflate(R.layout.set_rc100_ctrl, null);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ctrlView.setLayoutParams(params);

        mCheckBoxU = (CheckBox) ctrlView.findViewById(R.id.checkBoxU);   mCheckBoxD = (CheckBox) ctrlView.findViewById(R.id.checkBoxD);
        mCheckBoxL = (CheckBox) ctrlView.findViewById(R.id.checkBoxL);   mCheckBoxR = (CheckBox) ctrlView.findViewById(R.id.checkBoxR);
        mCheckBox1 = (CheckBox) ctrlView.findViewById(R.id.checkBox1);   mCheckBox2 = (CheckBox) ctrlView.findViewById(R.id.checkBox2);
        mCheckBox3 = (CheckBox) ctrlView.findViewById(R.id.checkBox3);   mCheckBox4 = (CheckBox) ctrlView.findViewById(R.id.checkBox4);
        mCheckBox5 = (CheckBox) ctrlView.findViewById(R.id.checkBox5);   mCheckBox6 = (CheckBox) ctrlView.findViewById(R.id.checkBox6);
        mCheckBoxes = new CheckBox[] { mCheckBoxU, mCheckBoxD, mCheckBoxL, mCheckBoxR,
                                        mCheckBox1, mCheckBox2, mCheckBox3, mCheckBox4,
                                        mCheckBox5, mCheckBox6 };
        mKeyValue = (TextView) ctrlView.findViewById(R.id.textView1);
        mKeyLabel = (TextView) ctrlView.findViewById(R.id.textView2);

        // Listeners are attached before setValue runs. Each setChecked call in setValue that
        // changes a box therefore also fires onCheckedChanged, and setValue then writes the final
        // texts itself afterwards.
        for (CheckBox ch : mCheckBoxes)
            ch.setOnCheckedChangeListener(this);

        // Disabling only blocks user clicks. setValue can still check boxes 5 and 6 if the stored
        // value has bit 8 or 9 set.
        if (bRC100Z == false)
        {
            mCheckBox5.setEnabled(false);
            mCheckBox6.setEnabled(false);
        }

        setValue(value);
        this.addView(ctrlView);
    }

    /**
     * A null or empty value leaves the boxes and texts as inflated. Unparsable text falls through
     * as 0, which clears every box and shows "0" and "--". The 0x3FF mask keeps only the ten low
     * bits: "1041" is 1024+17, which becomes 17, checking U and 1 and labelling them "U+1".
     */
    private void setValue(String value)
    {
        if (value == null || value.length() < 1)
            return;
        int iValue = 0;
        try { iValue = Integer.parseInt(value); } catch (Exception ignore) { }
        iValue = iValue & (0x3FF);

        for (int i = 0; i < mCheckBoxes.length; i++)
        {
            if ((iValue & (1<<i)) != 0)
                mCheckBoxes[i].setChecked(true);
            else mCheckBoxes[i].setChecked(false);
        }
        mKeyValue.setText(Integer.toString(iValue));
        // toString also yields "--" for 0, so both branches give the same label for an empty mask.
        if (iValue == 0)
            mKeyLabel.setText("--");
        else mKeyLabel.setText(toString(Integer.toString(iValue)));
    }

    /**
     * Returns whatever text setValue or onCheckedChanged last wrote. If neither has written
     * anything yet, it returns the text the layout was inflated with.
     */
    public String getValue()
    {
        return (String) mKeyValue.getText();
    }

    /**
     * The box that changed is ignored and the mask is rebuilt from all ten boxes. For example, U,
     * R and 3 checked gives 1+8+64 = 73.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        int iValue = 0;
        if (mCheckBoxU.isChecked())     iValue = iValue + 1;
        if (mCheckBoxD.isChecked())     iValue = iValue + 2;
        if (mCheckBoxL.isChecked())     iValue = iValue + 4;
        if (mCheckBoxR.isChecked())     iValue = iValue + 8;
        if (mCheckBox1.isChecked())     iValue = iValue + 16;
        if (mCheckBox2.isChecked())     iValue = iValue + 32;
        if (mCheckBox3.isChecked())     iValue = iValue + 64;
        if (mCheckBox4.isChecked())     iValue = iValue + 128;
        if (mCheckBox5.isChecked())     iValue = iValue + 256;
        if (mCheckBox6.isChecked())     iValue = iValue + 512;
        mKeyValue.setText(Integer.toString(iValue));
        mKeyLabel.setText(toString(Integer.toString(iValue)));
    }

    /**
     * Names the set bits in bit order joined with "+", so 73 gives "U+R+3" and 0 gives "--". Bits
     * above 9 are ignored. parseInt is not guarded here, so null or non-numeric input throws
     * NumberFormatException to the caller.
     */
    public static String toString(String value)
    {
        int iValue = Integer.parseInt(value);
        ArrayList<String> list = new ArrayList<String>();
        if ((iValue & 1) == 1)      list.add("U");
        if ((iValue & 2) == 2)      list.add("D");
        if ((iValue & 4) == 4)      list.add("L");
        if ((iValue & 8) == 8)      list.add("R");
        if ((iValue & 16) == 16)    list.add("1");
        if ((iValue & 32) == 32)    list.add("2");
        if ((iValue & 64) == 64)    list.add("3");
        if ((iValue & 128) == 128)  list.add("4");
        if ((iValue & 256) == 256)  list.add("5");
        if ((iValue & 512) == 512)  list.add("6");
        String str = "";
        if (list.size() == 0) {
            str = str + "--";
        }
        else
        {
            for (int i=0; i < list.size(); i++)
            {
                if (i > 0)
                    str = str + "+";
                str = str + list.get(i);
            }
        }
        return str;
    }
}
