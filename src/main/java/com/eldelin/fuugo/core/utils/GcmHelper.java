/*
 * Checks for Google Play services, reads the app version code and registers the device for Google
 * Cloud Messaging. RegisterTask is an inner class that reads the outer gcm, senderId, loginKey and
 * context, so these must be set before it runs. In the background it gets a registration id and
 * sends it, with the device and app ids, to the push update URL. It then stores the id with the
 * app version code in the gcm_prefs preferences, and on completion the result lands in
 * registrationId.
 */
package com.eldelin.fuugo.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.provider.Settings;

import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.RegistrationCallback;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GcmHelper
{
	//- Public Attributes --------------------------------------------
	public String registrationId;
	public GoogleCloudMessaging gcm;
	public Context context;
	public String senderId;
	public com.eldelin.fuugo.core.account.LoginKey loginKey;

	//- Static Functions ---------------------------------------------
	public static boolean checkPlayServices(Activity activity)
	{
		boolean status = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

		// Returns false for any result other than SUCCESS, and for a user-recoverable result it
		// also shows the Play services error dialog with request code 9000.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			status = false;

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
			}
		}

		return status;
	}

	public static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (Exception e)
		{
			// Any failure, including an unknown package name, becomes an unchecked
			// RuntimeException.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	//- Inner Classes ------------------------------------------------
	public final class RegisterTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected final String doInBackground(Void... params)
		{
			return this.registerInBackground();
		}

		@Override
		protected final void onPostExecute(String result)
		{
			// Runs on the UI thread after doInBackground, so a failed registration sets
			// registrationId to null.
			registrationId = result;
		}

		// @formatter:off
		private String registerInBackground()
		{
			String regId = null;

			try
			{
				regId = gcm.register(senderId);

				// send registrationId to the CSM
				CsmRequest req = new CsmRequest();
				String url = new StringBuffer().append(loginKey.pushNotificationUpdateUrl).append("?registration_id=").append(regId)
						.append("&device_id=").append(Settings.Secure.getString(context.getContentResolver(), "android_id"))
						.append("&app_id=").append(context.getPackageName())
						.append("&v=").append(CsmRequest.VERSION)
						.append("&json=").append(true).toString();
				new HttpRequest(url).execute(new RegistrationCallback(req));

				// persist the registration id
				SharedPreferences prefs = context.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);
				// Only IOException is caught below, so a RuntimeException from getAppVersion
				// propagates out of doInBackground.
				int appVersion = getAppVersion(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("registration_id", regId);
				editor.putInt("appVersion", appVersion);
				editor.commit();
			}
			catch (IOException e)
			{
				new StringBuilder("doInBackground() - ERROR -").append(e.getMessage());
				regId = null;
			}

			return regId;
		}
		// @formatter:on
	}
}
