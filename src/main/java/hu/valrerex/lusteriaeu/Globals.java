/*
 * Application-wide object shared by every screen in the process. It holds the selected advertiser
 * and the country list in memory, and helpers build the common dialogs: a message box, and a call
 * confirmation that dials a number. isTablet classifies the device by its screen-size bucket. The
 * stored values last only as long as the process, so a getter can return null if nothing has been
 * set.
 */
package hu.valrerex.lusteriaeu;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import hu.valrerex.lusteriaeu2.R;

import java.util.ArrayList;

/**
 * Activities reach this through getApplication(); set and get simply swap references without
 * copying.
 */
public class Globals extends Application {
	DataStructures.advertiserData advdata;
	ArrayList<DataStructures.AddrCountry> countrys;
	
	public void setCountrys(ArrayList<DataStructures.AddrCountry> data) {
		countrys = data;
	}
	
	public ArrayList<DataStructures.AddrCountry> getCountrys() {
		return countrys;
	}
	
	public void setAdvData(DataStructures.advertiserData data) {
		advdata = data;
	}
	
	public DataStructures.advertiserData getAdvData() {
		return advdata;
	}
	
	/**
	 * The message is rendered as HTML. When closeApp is true, back and outside taps cannot dismiss
	 * the dialog, and OK also finishes the calling activity.
	 */
	public void ShowMessage(final Activity act, String message, String title, final boolean closeApp, String okText) {
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog);
		Button btn = (Button)dialog.findViewById(R.id.dialogOk);
		btn.setText(okText);
		dialog.setCancelable(!closeApp);
		TextView titlev = (TextView)dialog.findViewById(R.id.titleText);
		titlev.setText(title);
		TextView infov = (TextView)dialog.findViewById(R.id.infoText);
		infov.setText(Html.fromHtml(message));
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (closeApp) {
					act.finish();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * The localized texts come from numbered Localizer entries for the OK label, the Cancel label
	 * and the title. The body shows the raw phone number.
	 */
	public void createCallDialog(Context context, final String phone, String lang) {
		Localizer loc = new Localizer(context, lang);
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.call_confirm_dialog);
		Button btn = (Button)dialog.findViewById(R.id.dialogOk);
		btn.setText(loc.getLocString(39));
		btn = (Button)dialog.findViewById(R.id.dialogCancel);
		btn.setText(loc.getLocString(37));

		TextView titlev = (TextView)dialog.findViewById(R.id.titleText);
		titlev.setText(loc.getLocString(69));
		TextView infov = (TextView)dialog.findViewById(R.id.infoText);
		infov.setText(phone);

		// The button variable is reused, so each listener must be attached after its own
		// findViewById.
		btn = (Button)dialog.findViewById(R.id.dialogCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn = (Button)dialog.findViewById(R.id.dialogOk);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
		        // The call starts from the Application context rather than an Activity, and that
		        // requires FLAG_ACTIVITY_NEW_TASK.
		        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        callIntent.setData(Uri.parse("tel:"+phone));
		        startActivity(callIntent);
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	public boolean isTablet(Context context) {
	    // Masks screenLayout down to its size bits. Large (3) and xlarge (4) return true, while
	    // normal (2) returns false.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
