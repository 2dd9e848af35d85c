/*
 * Receives incoming text messages from the system SMS broadcast and sends location messages
 * through SmsManager. Each received PDU is decoded and its body is passed to processSMSMessage
 * with the sender address and SMS time. That method routes the body to the static listener either
 * as a session ID, found after "Data: ", or as a location, found after "Received Location: ".
 * sendSMS builds the text that processSMSMessage on the receiving phone expects.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class SmsTransciever extends BroadcastReceiver {
	
	public static final int LOCATION_MODE = 0;
	public static final int SESSION_MODE = 1;

	public static final String LOCATION_MARKER = "Received Location: ";
	public static final String DATA_MARKER = "Data: ";
	
	private static final String messageStr = "This is a ObroRen (http://goo.gl/OgnHo) locator SMS, start TPG to display the location. ";
	
	private static LocationSharingSMSListener listener = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if ( listener != null ) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (listener != null) {
					// The "pdus" extra holds one byte array per message part, and each part is
					// decoded and processed separately.
					Object[] pdus = (Object[]) bundle.get( "pdus" );            
					final SmsMessage[] msgs = new SmsMessage[pdus.length];
					for ( int i = 0; i < msgs.length; i++ ) {
						msgs[i]= SmsMessage.createFromPdu( (byte[])pdus[i] );
						processSMSMessage( msgs[i].getMessageBody(), msgs[i].getOriginatingAddress(), msgs[i].getTimestampMillis(), listener );
					}
				}
			}
		}        
	}
	
	public static void processSMSMessage( String body, String address, long timestampMillis, LocationSharingSMSListener listener ) {
		// The data marker is checked first, so a body containing both markers is handled as a
		// session message; for example "…Data: abc" yields the session ID "abc".
		int position = body.indexOf( DATA_MARKER );
		int locationPosition = body.indexOf( LOCATION_MARKER );
		if ( position != -1 ) {
			position += DATA_MARKER.length();
			String sessionID = body.substring( position );
			listener.OnLocationSharingSMSReceived( sessionID, address, false );
		} else if ( locationPosition != -1 ) {
			locationPosition += LOCATION_MARKER.length();
			// Everything after the marker up to the end of the body is treated as location text,
			// and the SMS timestamp becomes the location's time.
			String locationStr = body.substring( locationPosition );
			Location loc = Point.newLocation( locationStr );
			loc.setTime( timestampMillis );
			listener.OnLocationSMSReceived( address, false, loc );
		}
	}
	
	public static void sendSMS( Context context, String cNumber, Location loc, int mode ) {
		// Passed as the sent-status intent; it points to an activity of the caller's own class.
		PendingIntent pi = PendingIntent.getActivity( context, 0, new Intent( context, context.getClass() ), 0 );
		SmsManager sms = SmsManager.getDefault();
		if ( mode == LOCATION_MODE ) {
			// A fixed introduction, the location marker and the formatted location, so the
			// receiver can cut the location out after the marker.
			String message = messageStr + LOCATION_MARKER + Helpers.formatLocation( loc );
			sms.sendTextMessage( cNumber, null, message, pi, null );    
		}
	}

	public static LocationSharingSMSListener getListener() {
		return listener;
	}

	public static void setListener(LocationSharingSMSListener listener) {
		SmsTransciever.listener = listener;
	} 
}
