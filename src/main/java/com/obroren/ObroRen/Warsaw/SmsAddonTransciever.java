/*
 * Exchanges location-sharing data with a separate add-on app through broadcasts instead of sending
 * SMS directly. Incoming broadcasts tagged "smsLocation" become a Location passed to the static
 * listener. Those tagged "smsNumber" pass a picked contact to it. sendSMS broadcasts a send
 * request carrying the message text and number. init launches the add-on's contact pickup once,
 * one second after the check, if the add-on is installed.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/*
 * SMS location sharing through the TPG location sharing add-on app,
 * messages are sent and received via broadcasts to and from the add-on.
 */
public class SmsAddonTransciever extends BroadcastReceiver {
	
	public static final int LOCATION_MODE = 0;
	public static final int SESSION_MODE = 1;
	public static final String LOCATION_MARKER = "Received Location: ";
	public static final String DATA_MARKER = "Data: ";
	private static final String messageStr = "This is a ObroRen (http://goo.gl/OgnHo) locator SMS, start TPG to display the location. ";
	/**
	 * Static, so one listener is shared by all receiver instances; while it is null, incoming
	 * broadcasts are ignored.
	 */
	private static LocationSharingSMSListener listener = null;
	private static final String RECEIVER_SEND_ACTION = "com.obroren.ObroRen.TPGLocationSharingAddon.SendSMS";
	private static boolean inited = false; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if ( listener != null ) {
			Bundle bundle = intent.getExtras();
			// The message type is matched without regard to case, and a bundle without one matches
			// neither branch.
			if ( bundle != null && "smsLocation".equalsIgnoreCase( bundle.getString( "msgType" ) ) ) {
				if (listener != null) {
					String locationStr = bundle.getString("location");
					long time = bundle.getLong("time");
					String address = bundle.getString("address");
					String name = bundle.getString("name");
					Location loc = Point.newLocation(locationStr);
					// The time extra replaces the parsed location's time; if it is missing,
					// Bundle.getLong returns 0.
					loc.setTime(time);
					// The sender's name is preferred, and the raw address is used only when no
					// name was supplied.
					listener.OnLocationSMSReceived(name == null ? address : name, false, loc);
				}
			} else if ( bundle != null && "smsNumber".equalsIgnoreCase( bundle.getString( "msgType" ) ) ) {
				if ( listener != null ) {
					String number = bundle.getString( "number" );
					String contact = bundle.getString( "contact" );
					listener.OnContactSelected( number, contact );
				}					
			}
		}        
	}
	
	/**
	 * Only LOCATION_MODE builds and sends a message; any other mode value sends nothing.
	 */
	public static void sendSMS( Context context, String cNumber, Location loc, int mode ) {
		if ( mode == LOCATION_MODE ) {
			String message = messageStr + LOCATION_MARKER + Helpers.formatLocation( loc );
			sendSMSBroadcast( context, cNumber, message );
		}
	}

	private static void sendSMSBroadcast(Context context, String cNumber, String message) {
		// The intent carries only an action, so it reaches whichever receivers are registered for
		// that action string.
		Intent sendIntent = new Intent( RECEIVER_SEND_ACTION );
		sendIntent.putExtra( "msgType", "smsLocationSend" );
		sendIntent.putExtra( "TPGSMSMessage", message );
		sendIntent.putExtra( "TPGSMSNumber", cNumber );
		context.sendBroadcast( sendIntent );
	}

	public static LocationSharingSMSListener getListener() {
		return listener;
	}

	public static void setListener(LocationSharingSMSListener listener) {
		SmsAddonTransciever.listener = listener;
	}
	
	public static void init( final Context context ) {
		// The static flag limits the launch attempt to once per process, even when the add-on is
		// missing.
		if ( inited == false ) {
			inited = true;
			int installed = Helpers.isAppInstalled( context, "com.obroren.ObroRen.TPGLocationSharingAddon" );   
			// The helper returns -1 when the package is not installed.
			if ( installed != -1 ) {   // the TPG appAddon is available
				// Starts the activity from the Timer's background thread after a 1000 ms delay,
				// using the context captured at init.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						Intent launchIntent = new Intent();
						launchIntent.setAction( "com.obroren.ObroRen.TPGLocationSharingAddon.ContactPickup" );
						launchIntent.putExtra( "init", true );
						context.startActivity( launchIntent );						
					}
				}, 1000 );
			} 					
		}
	}
}
