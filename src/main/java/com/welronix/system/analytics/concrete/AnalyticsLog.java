/*
 * Routes warnings, errors and send failures into the analytics queue's summary log and, while
 * echoMessagesToConsole is set, to the tagged console log; debug messages go only to the console.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class AnalyticsLog {
    private static final String TAG =  "ConcreteAnalytics";
	/**
	 * Clearing this silences console output only; summary entries are still recorded.
	 */
	public static boolean echoMessagesToConsole=true;
	
	public static void w(String message, Object... args){
		ConcreteAnalytics.getQueue().logToSummary("Warning:"+String.format(message, args));
		if(echoMessagesToConsole){
			Log.tagW(TAG,message, args);
		}
	}
	
	
    public static void e(String message,Throwable t,Object... args) {
        // The message is formatted with args, and the stack trace is appended only when t is
        // non-null.
        ConcreteAnalytics.getQueue().logToSummary("Error:"+String.format(message, args)+(t!=null?": "+getStackTraceString(t):""));
        if(echoMessagesToConsole){
            Log.tagE( TAG,message, t, args);
        }
    }

    private static String getStackTraceString(Throwable t){
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void d(String message,Object... args) {
        if(echoMessagesToConsole){
            Log.tagD(TAG, message, args);
        }
    }
    
	/**
	 * The queue gets a full text with arg and throwable plus a short one with only the message;
	 * arg is appended as given, such as a batch list or response code.
	 */
	public static void errorWhileSending(List<BatchSummary> batches, String message, Throwable t, Object arg) {
		ConcreteAnalytics.getQueue().errorWhileSending(batches, "Error:"+message+ arg + ": " +t, "Error:"+message);
		if(echoMessagesToConsole){
			Log.tagE(TAG,message + arg, t);
		}
	}
}
