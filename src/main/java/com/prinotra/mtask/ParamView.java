/*
 * Renders one colon-separated parameter token as a horizontal row of colored text and icons. The
 * constructors store the context, index and token and then call addItems, and setString clears the
 * row and rebuilds it from a new token. addItems tests the first field (a prefix) or the second
 * field (a type) in a fixed order, and the first match decides which text, colors, icons and
 * background are added. An index of -1 gives a compact form with less padding. Any exception while
 * building shows a short error toast, and whatever views were already added stay in place.
 */
package com.prinotra.mtask;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.mtask.sourcecontrol.HWProperty;
import com.prinotra.mtask.sourcecontrol.TSKCommon;

import org.w3c.dom.Node;

public class ParamView extends LinearLayout{
	Context context;
	String paramString;
	/**
	 * -1 marks the compact view, which uses narrower padding, smaller undefined icons and hides
	 * "then" operators; any other value gives the full view.
	 */
	int paramIndex = -1;
	/**
	 * The field initializer runs before the constructor body, so the four-argument constructor's
	 * textSize replaces this default.
	 */
	float textSize = TSKCommon.textSize;
	
	public ParamView(Context context, int pParamIdx, String string) {
		super(context);
		this.context = context;
		paramIndex = pParamIdx;
		paramString = string;
		this.setGravity(Gravity.CENTER_VERTICAL);
		// This must come after the assignments above, because addItems reads paramString,
		// paramIndex and textSize.
		addItems();
	}
	public ParamView(Context context, int pParamIdx, String string, float textSize) {
		super(context);
		this.context = context;
		paramIndex = pParamIdx;
		paramString = string;
		this.textSize = textSize;
		this.setGravity(Gravity.CENTER_VERTICAL);
		addItems();
	}
    public String getString(){
    	return paramString;
    }
    public int getParamIdx(){
    	return paramIndex;
    }
    public void setString(String pString){
    	// addItems only appends children, and several branches set a background color, so both are
    	// reset first; otherwise the old row would stay in front of the new one.
    	this.removeAllViews();
    	this.setBackground(null);
    	paramString = pString;
    	addItems();
    }
    
    private void addItems(){
    	try{
    		TextView textView = new TextView(context);
    		textView.setTextSize(textSize);
    		
    		// setTextSize takes scaled units, while the paint reports pixels, so icons follow the
    		// real rendered text height: a paint size of 40 px gives 45 px square icons.
    		int tempIconSize = (int)(textView.getPaint().getTextSize() + 5) ; 
    		// Later branches read fields 1 to 4 directly, so a token with too few fields throws
    		// ArrayIndexOutOfBoundsException, which the catch below turns into the toast;
    		// "lop:and" splits into ["lop", "and"]. Trailing empty fields are dropped by split.
    		String splitedString [] = paramString.split(":");
    		// Operator prefixes are tested before the "?" check, so an operator token is always
    		// shown as text and never as the undefined icon.
    		if(splitedString[0].equals("aop") || splitedString[0].equals("lop") || splitedString[0].equals("rop")){
    			 textView.setTextColor(Color.BLACK);
    			 // a "then" operator is hidden only in the compact view
    			 if(paramIndex != -1 || !splitedString[1].equals("then")){
    				 if(paramIndex==-1){
    					 textView.setText(" " + splitedString[1] + " ");
    				 }
    				 else{
    					 // The full view pads with two spaces on each side, and the compact view
    					 // with one.
    					 textView.setText("  " +  splitedString[1]+ "  ");
    				 }
    				 this.addView(textView);
    			 }
    		}
			 else if(splitedString[1].equals("?")){
					ImageView icon = new ImageView(context);
					icon.setImageResource(R.drawable.undefine);
					if(paramIndex == -1){
						this.addView(icon,tempIconSize,tempIconSize);
					}
					else{
						// The full view widens the icon by 20 px but keeps its height.
						this.addView(icon,tempIconSize + 20 ,tempIconSize);
					}
			 }
    		 else if(splitedString[0].equals("laddr_src") || splitedString[0].equals("laddr_dest")){
				
				textView.setTextColor(TSKCommon.labelColor);
				textView.setText(splitedString[1]);
				this.addView(textView);
			}
    		 else if(splitedString[0].equals("faddr_src") || splitedString[0].equals("faddr_dest")){
 				textView.setTextColor(TSKCommon.functionColor);
 				textView.setText(splitedString[1]);
 				this.addView(textView);
 			}
			else if(splitedString[0].equals("param_text")){
				textView.setTextColor(TSKCommon.commentColor);
				// "param_text:" is 11 characters long, so this keeps everything after the first
				// colon, including further colons that split would have cut off.
				textView.setText(paramString.substring(11));
				this.addView(textView);
			}
			else if(splitedString[0].equals("param_var")){
				textView.setTextColor(TSKCommon.variableColor);
				if(paramIndex == -1){
					textView.setText(splitedString[1]);
				}
				else{
					textView.setText("  " + splitedString[1] + "  ");
				}
				this.addView(textView);
			}
    		else if(splitedString[1].equals("var")){
				textView.setTextColor(TSKCommon.variableColor);
				
				if(paramIndex == -1){
					textView.setText(splitedString[2]);
				}
				else{
					textView.setText("  " + splitedString[2] + "  ");
				}
				this.addView(textView);
			}
    		else if(splitedString[1].equals("dec_num") || splitedString[1].equals("position_num")){
				textView.setTextColor(TSKCommon.constColor);
				if(paramIndex == -1){
					textView.setText(splitedString[2]);
				}
				else{
					textView.setText("  " + splitedString[2] + "  ");
				}
				this.addView(textView);
			}			
			else if(splitedString[1].equals("bool_num") || splitedString[1].equals("bin_num") || 
					splitedString[1].equals("timer_num") || splitedString[1].equals("hrtimer_num") || 
					splitedString[1].equals("buzzertime_num") ||
					splitedString[1].equals("port_num") || splitedString[1].equals("port_num2") ||
					splitedString[1].equals("dir_num") || splitedString[1].equals("melody_num") ||
					splitedString[1].equals("playinst_num") || splitedString[1].equals("scale_num") ||
					splitedString[1].equals("color_num") || splitedString[1].equals("powersave_num") ||
					splitedString[1].equals("channel_num") || 
					splitedString[1].equals("scrpos1_num") || splitedString[1].equals("scrpos2_num") ||
					splitedString[1].equals("scrpos3_num") || splitedString[1].equals("scrpos4_num")){
				textView.setTextColor(TSKCommon.constColor);
				// Each type hands the raw third field to the static formatter of its matching
				// Set*Ctrl class; some of these need the context, presumably for resources.
				if(splitedString[1].equals("bool_num")){
					textView.setText(SetBoolNumCtrl.toString(splitedString[2]));
				}else if(splitedString[1].equals("bin_num")){
					textView.setText(SetBinNumCtrl.toString(splitedString[2]));
				}else if(splitedString[1].equals("channel_num")){
					textView.setText(SetChannelNumCtrl.toString(splitedString[2]));
				}else if(splitedString[1].equals("timer_num")){
					textView.setText(SetTimerNumCtrl.toString(splitedString[2], context));
				}else if(splitedString[1].equals("hrtimer_num")){
					textView.setText(SetHRTimerNumCtrl.toString(splitedString[2],context));
				}else if(splitedString[1].equals("buzzertime_num")){
					textView.setText(SetBuzzerTimeCtrl.toString(splitedString[2], context));
				}else if(splitedString[1].equals("port_num")){
					textView.setText(SetPortNumCtrl.toString(splitedString[2]));
				}else if(splitedString[1].equals("port_num2")){
					textView.setText(SetPortNum2Ctrl.toString(splitedString[2]));
				}else if(splitedString[1].equals("dir_num")){
					textView.setText(SetDirNumCtrl.toString(splitedString[2]));
				}else if(splitedString[1].equals("melody_num")){
					textView.setText(SetMelodyCtrl.toString(splitedString[2], context));
				}else if(splitedString[1].equals("playinst_num")){
					textView.setText(SetMusicInstruCtrl.toString(splitedString[2], context));
				}else if(splitedString[1].equals("scale_num")){
					textView.setText(SetMusicScaleCtrl.toString(splitedString[2], context));
				}else if(splitedString[1].equals("color_num")){
					textView.setText(SetColorNumCtrl.toString(splitedString[2], context));
				}else if(splitedString[1].equals("powersave_num")){
					textView.setText(SetPowerSaveCtrl.toString(splitedString[2],context));
				}else if(splitedString[1].equals("scrpos1_num") || splitedString[1].equals("scrpos2_num") ||
						splitedString[1].equals("scrpos3_num") || splitedString[1].equals("scrpos4_num")){
					// The screen-position formatter also gets the type name, because four type
					// names share it.
					textView.setText(SetScreenPosCtrl.toString(splitedString[1], splitedString[2], context));
				}
				// Padding is wrapped around text that is already formatted, and only in the full
				// view.
				if(paramIndex == -1){
					
				}
				else{
					textView.setText("  " + textView.getText() + "  ");
				}
				this.addView(textView);
			}
    		else if(splitedString[1].equals("led_num")){
				// LED values get the item background but no padding in either view.
				this.setBackgroundColor(TSKCommon.itemBackColor);
			
				textView.setTextColor(TSKCommon.constColor);
				textView.setText(SetLEDNumCtrl.toString(splitedString[2]));
				this.addView(textView);				
			}
			else if(splitedString[1].equals("cm") || splitedString[1].equals("motion")){
				this.setBackgroundColor(TSKCommon.itemBackColor);			
				if(splitedString[1].equals("cm")){
					ImageView iconView = new ImageView(context);
					iconView.setImageResource(SetCMCtrl.getImage(splitedString[2]));
					this.addView(iconView, tempIconSize, tempIconSize );
					textView.setText(" "+SetCMCtrl.toString(splitedString[2],context) + " ");
					textView.setTextColor(TSKCommon.itemColor);
					this.addView(textView);
				}
				else{
					ImageView iconView = new ImageView(context);
					// For motion, the icon comes from the fourth field, while the text combines
					// the third and fourth fields.
					iconView.setImageResource(SetMotionCtrl.getImage(splitedString[3]));
					this.addView(iconView, tempIconSize, tempIconSize);
					textView.setText(" "+SetMotionCtrl.toString(splitedString[2],splitedString[3]) + " ");
					textView.setTextColor(TSKCommon.itemColor);
					this.addView(textView);
				}
			}
			else if(splitedString[1].equals("motor") || splitedString[1].equals("motor2")
						|| splitedString[1].equals("motor3") || splitedString[1].equals("motor4")
						|| splitedString[1].equals("ir_array") || splitedString[1].equals("s1")){
					this.setBackgroundColor(TSKCommon.itemBackColor);
					
					ImageView iconView = new ImageView(context);
					// The icon key comes from the hardware node whose "key" matches the type; when
					// no such node exists, the type name itself is used as the image key.
					Node n = HWProperty.getCMSingleNode("key", splitedString[1]);
					String imageName = null;
					if(n == null)
						imageName =  splitedString[1];
					else
						imageName = n.getAttributes().getNamedItem("icon").getTextContent();
					iconView.setImageResource(HWProperty.imageFileMap.get(imageName));
					this.addView(iconView, tempIconSize, tempIconSize);
					// This TextView and textView2 are new, so each needs its own setTextSize; the
					// shared textView goes unused in this branch.
					TextView idTextView = new TextView(context);
					idTextView.setText(" " + SetDXLCtrl.toIDString(context, splitedString[2]));
					idTextView.setTextColor(TSKCommon.itemColor);	
					idTextView.setTextSize(textSize);
					this.addView(idTextView);
					ImageView iconView2 = new ImageView(context);
					iconView2.setImageResource(SetDXLCtrl.getImage(splitedString[3]));
					// Layout order is device icon, ID text, item icon, item text.
					this.addView(iconView2, tempIconSize, tempIconSize);
					TextView textView2 = new TextView(context);
					textView2.setText(" "+SetDXLCtrl.toItemString(splitedString[3]) + " ");
					textView2.setTextColor(TSKCommon.itemColor);
					textView2.setTextSize(textSize);
					this.addView(textView2);

				}
			else if(splitedString[1].equals("smart")){
					this.setBackgroundColor(TSKCommon.itemBackColor);
					
					ImageView iconView = new ImageView(context);
					// Same icon lookup as the motor branch, but the ID string is formatted without
					// the context.
					Node n = HWProperty.getCMSingleNode("key", splitedString[1]);
					String imageName = null;
					if(n == null)
						imageName =  splitedString[1];
					else
						imageName = n.getAttributes().getNamedItem("icon").getTextContent();
					iconView.setImageResource(HWProperty.imageFileMap.get(imageName));
					this.addView(iconView, tempIconSize, tempIconSize);
					TextView idTextView = new TextView(context);
					idTextView.setText(" " + SetSmartCtrl.toIDString(splitedString[2]));
					idTextView.setTextColor(TSKCommon.itemColor);	
					idTextView.setTextSize(textSize);
					this.addView(idTextView);
					ImageView iconView2 = new ImageView(context);
					iconView2.setImageResource(SetSmartCtrl.getImage(splitedString[3]));
					this.addView(iconView2, tempIconSize, tempIconSize);
					TextView textView2 = new TextView(context);
					textView2.setText(" "+SetSmartCtrl.toItemString(splitedString[3]) + " ");
					textView2.setTextColor(TSKCommon.itemColor);
					textView2.setTextSize(textSize);
					this.addView(textView2);
				}
			else if(splitedString[1].equals("custom") || splitedString[1].equals("rcustom")){
				this.setBackgroundColor(TSKCommon.itemBackColor);
				Node n = HWProperty.getCMSingleNode("key", splitedString[1]);
				String imageName = null;
				if(n == null)
					imageName =  splitedString[1];
				else
					imageName = n.getAttributes().getNamedItem("icon").getTextContent();
				ImageView iconView = new ImageView(context);
				iconView.setImageResource(HWProperty.imageFileMap.get(imageName));			
				this.addView(iconView, tempIconSize, tempIconSize);
				// Custom tokens show the ID from field 4 and the address from field 5, with field
				// 3 in parentheses.
				textView.setText(" ID["+ splitedString[3] +"]: ADDR[" + splitedString[4] + "("+ splitedString[2] +")] ");
				textView.setTextColor(TSKCommon.itemColor);
				this.addView(textView);
			}
			else if(splitedString[1].equals("cm_custom")){
				this.setBackgroundColor(TSKCommon.itemBackColor);
				ImageView iconView = new ImageView(context);
				iconView.setImageResource(R.drawable.cm);
				this.addView(iconView, tempIconSize, tempIconSize);
				// cm_custom tokens carry no ID: the address is in field 4, with field 3 in
				// parentheses, and the icon is fixed.
				textView.setText(" ADDR[" + splitedString[3] + "("+ splitedString[2] +")] ");
				textView.setTextColor(TSKCommon.itemColor);	
				this.addView(textView);
			}
			else if(splitedString[1].equals("aux")){
				this.setBackgroundColor(TSKCommon.itemBackColor);
				ImageView iconView = new ImageView(context);				
				iconView.setImageResource(SetAuxCtrl.getImage(splitedString[3]));
				this.addView(iconView, tempIconSize, tempIconSize);
				textView.setText(" "+SetAuxCtrl.toString(splitedString[2], splitedString[3]) + " ");
				textView.setTextColor(TSKCommon.itemColor);	
				this.addView(textView);
			}
			else if(splitedString[1].equals("button_num") || splitedString[1].equals("rc100_num")
					|| splitedString[1].equals("rc100z_num")  || splitedString[1].equals("irarray_num")){
				this.setBackgroundColor(TSKCommon.itemBackColor);
				// If none of the inner cases matched, this would stay empty, but the outer
				// condition guarantees that one of them does.
				String textString = "";
				ImageView iconView = new ImageView(context);
				if(splitedString[1].equals("button_num")){
					textString = SetButtonCtrl.toString(splitedString[2]);
					iconView.setImageResource(R.drawable.cm_button);
				}
				else if(splitedString[1].equals("rc100_num") || splitedString[1].equals("rc100z_num")){
					textString = SetRC100Ctrl.toString(splitedString[2]);
					iconView.setImageResource(R.drawable.rc100);
				}else if(splitedString[1].equals("irarray_num")){
					textString = SetIRArrayNumCtrl.toString(splitedString[2]);
					iconView.setImageResource(R.drawable.ir_array);
				}							
				this.addView(iconView, tempIconSize, tempIconSize);
				
				textView.setText(" "+ textString + " ");
				textView.setTextColor(TSKCommon.itemColor);	
				this.addView(textView);
			}
			else{
				// Unrecognized tokens are shown raw, with no color or padding.
				textView.setText(paramString);
				this.addView(textView);
			}
    	}catch(Exception e){
    		// Errors here appear only as a toast and a stack trace, and the partly built row stays
    		// as it is.
    		Toast.makeText(context, context.getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
    	}
	}
}
