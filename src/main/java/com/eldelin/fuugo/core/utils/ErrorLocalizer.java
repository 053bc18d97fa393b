/*
 * Turns an Error whose problem and reason are key strings into a new Error with user-facing text,
 * taking that text from the app resources for known keys. A problem or reason that matches no key
 * keeps its original text, and details and source are carried over unchanged.
 */
package com.eldelin.fuugo.core.utils;

import android.content.Context;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.utils.Error;

public final class ErrorLocalizer
{
	//- Public Methods -----------------------------------------------
	public static Error localize( Context context, final Error error )
	{
		String subject = error.problem;
		String reason = error.reason;
		String suffix = error.details;
		
		// problem is dereferenced here and reason further down, so both must be non-null.
		if (0 == error.problem.compareTo("com.eldelin.fuugo.homescreenloader.error.problem.update.failed"))
		{
			// The resource format gets an empty argument, and any parentheses left in the result
			// are removed.
			subject = String.format(context.getResources().getString(R.string.homescreen_update_failed), "");
			subject = subject.replace( "(", "");
			subject = subject.replace( ")", "");
			
			if (error.reason.length() > 0)
			{
				if (0 == error.reason.compareTo("com.eldelin.fuugo.homescreenloader.error.reason.no.network"))
				{
					reason = context.getResources().getString(R.string.no_internet_connection);
				}
				else if (0 == error.reason.compareTo("com.eldelin.fuugo.homescreenloader.error.reason.network.problem"))
				{
					reason = context.getResources().getString(R.string.network_error);
				}
				else if (0 == error.reason.compareTo("com.eldelin.fuugo.homescreenloader.error.reason.malformed.xml"))
				{
					reason = context.getResources().getString(R.string.malformed_xml);
				}
			}
		}
		else if (0 == error.problem.compareTo("com.eldelin.fuugo.contentsource.error.problem.inactive"))
		{
			subject = String.format(context.getResources().getString(R.string.homescreen_update_failed), "");
			subject = subject.replace( "(", "");
			subject = subject.replace( ")", "");
		}
		else if (0 == error.problem.compareTo("com.eldelin.fuugo.homescreenbuilder.error.problem.page.discarded"))
		{
			// This branch uses fixed English text instead of resources, and it compares reason
			// without first checking its length.
			subject = "Unable to parse data";
			
			if (0 == error.reason.compareTo("com.eldelin.fuugo.homescreenloader.error.reason.invalid.page.type"))
			{
				reason 	= "Invalid Page type!";
			}
		}

		if (error.hasDetails())
		{
			suffix = error.details;
		}
		
		// A new Error is built, and no field of the passed error is written.
		return new Error(subject, reason, suffix, error.source);
    }
}
