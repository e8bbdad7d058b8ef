/*
 * Error-level logging: one argument logs under tag "ron", two as tag and message.
 */
package com.renledex.socket;

import android.util.Log;

public class SocketLog {
	private final static boolean LogOnOff = true;
	public static void e(String ...msg){
		if(msg.length == 1){
			if(LogOnOff) Log.e("ron", msg[0]);
		}else if(msg.length>1){
			if(LogOnOff) Log.e(msg[0],msg[1]);  
		}
		
	}
	
}
