/*
 * Holds the set of server endpoint URLs that the account code uses, each built by appending a
 * string-resource path to one base URL, and carries them between Android components as a
 * Parcelable. createDefault builds the base from the protocol and host resources, and create then
 * fills in all twenty-one fields. The Parcel constructor and writeToParcel move the same
 * twenty-one strings in one fixed order, so both lists must stay in step.
 */
package com.eldelin.fuugo.core.account;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.eldelin.fuugo.core.R;

public class LoginKey implements Parcelable {
    /**
     * Every field starts as null, and the no-argument constructor leaves them that way; only
     * create fills them in. Visibility is mixed: some URLs are public, some package-private and
     * some private.
     */
    public String baseUrl = null;

    String sessionUrl = null;
    String loginFormUrl  = null;
    String userInfoUrl  = null;
    public String subscriptionRenewalUrl = null;
    public String loginSuccessUrl  = null;
    public String registrationSuccessUrl = null;
    public String subscriptionRenewalSuccessUrl = null;
    public String trackerInputUrl = null;
    public String pushNotificationUpdateUrl = null;
    String updateDeviceInfoUrl = null;
    public String updateUserInfoUrl = null;
    public String deviceValidatorUrl = null;
    public String loginUrl = null;
    private String loginIndexUrl = null;
    String signupUrl = null;
    String facebookLoginUrl = null;
    String verifyClientUrl = null;
    String ipToCountryLookupUrl = null;
    public String searchUrl = null;
    private String contentQueryUrl = null;

    public LoginKey() {
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them. If a field is added or
     * moved in only one of the two lists, every later field is read into the wrong slot.
     */
    public LoginKey(Parcel in) {
        baseUrl = in.readString();
        sessionUrl = in.readString();
        loginFormUrl = in.readString();
        userInfoUrl = in.readString();
        subscriptionRenewalUrl = in.readString();
        loginSuccessUrl = in.readString();
        registrationSuccessUrl = in.readString();
        subscriptionRenewalSuccessUrl = in.readString();
        trackerInputUrl = in.readString();
        pushNotificationUpdateUrl = in.readString();
        updateDeviceInfoUrl = in.readString();
        updateUserInfoUrl = in.readString();
        deviceValidatorUrl = in.readString();
        loginUrl = in.readString();
        loginIndexUrl = in.readString();
        signupUrl = in.readString();
        facebookLoginUrl = in.readString();
        verifyClientUrl = in.readString();
        ipToCountryLookupUrl = in.readString();
        searchUrl = in.readString();
        contentQueryUrl = in.readString();
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild a LoginKey from a Parcel.
     * newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LoginKey createFromParcel(Parcel in) {
            return new LoginKey(in);
        }

        @Override
        public LoginKey[] newArray(int size) {
            return new LoginKey[size];
        }
    };

    @Override
    public String toString() {
        // Shows only the base URL, so two keys built from the same base print the same even if
        // their other URLs differ.
        return "LoginKey@" + baseUrl;
    }

    public static LoginKey createDefault(Context context) {
        return LoginKey.create(context, context.getString(R.string.csm_protocol) + "://" + context.getString(R.string.csm_url));
    }

    static LoginKey create(Context context, String base_url) {
        LoginKey sk = new LoginKey();
        sk.baseUrl = base_url;
        sk.sessionUrl = base_url + context.getString(R.string.csm_session_path);
        sk.loginFormUrl = base_url + context.getString(R.string.csm_login_form_path);
        sk.userInfoUrl = base_url + context.getString(R.string.csm_user_info_path);
        sk.subscriptionRenewalUrl = base_url + context.getString(R.string.csm_subscription_renewal_path);
        sk.loginSuccessUrl = base_url + context.getString(R.string.csm_login_success_path);
        sk.registrationSuccessUrl = base_url + context.getString(R.string.csm_registration_success_path);
        sk.subscriptionRenewalSuccessUrl = base_url + context.getString(R.string.csm_subscription_renewal_success_path);
        sk.trackerInputUrl = base_url + context.getString(R.string.csm_tracker_input_path);
        sk.pushNotificationUpdateUrl = base_url + context.getString(R.string.csm_push_notification_update_path);
        sk.updateDeviceInfoUrl = base_url + context.getString(R.string.csm_update_device_info_path);
        sk.deviceValidatorUrl = base_url + context.getString(R.string.csm_device_validator_path);
        sk.loginUrl = base_url + context.getString(R.string.csm_login_path);
        sk.updateUserInfoUrl = base_url + context.getString(R.string.csm_update_user_info_path);
        sk.loginIndexUrl = base_url + context.getString(R.string.csm_login_index_path);
        sk.signupUrl = base_url + context.getString(R.string.csm_signup_path);
        sk.facebookLoginUrl = base_url + context.getString(R.string.csm_facebook_login_path);
        sk.verifyClientUrl = base_url + context.getString(R.string.csm_verify_client_path);
        sk.ipToCountryLookupUrl = base_url + context.getString(R.string.csm_ip_to_country_lookup_path);
        sk.searchUrl = base_url + context.getString(R.string.csm_search_path);
        sk.contentQueryUrl = base_url + context.getString(R.string.csm_content_query_path);
        return sk;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the contract the Parcel constructor reads back. Parcel.writeString
        // accepts null, so a key whose fields were never filled round-trips with those fields
        // still null.
        out.writeString(baseUrl);
        out.writeString(sessionUrl);
        out.writeString(loginFormUrl);
        out.writeString(userInfoUrl);
        out.writeString(subscriptionRenewalUrl);
        out.writeString(loginSuccessUrl);
        out.writeString(registrationSuccessUrl);
        out.writeString(subscriptionRenewalSuccessUrl);
        out.writeString(trackerInputUrl);
        out.writeString(pushNotificationUpdateUrl);
        out.writeString(updateDeviceInfoUrl);
        out.writeString(updateUserInfoUrl);
        out.writeString(deviceValidatorUrl);
        out.writeString(loginUrl);
        out.writeString(loginIndexUrl);
        out.writeString(signupUrl);
        out.writeString(facebookLoginUrl);
        out.writeString(verifyClientUrl);
        out.writeString(ipToCountryLookupUrl);
        out.writeString(searchUrl);
        out.writeString(contentQueryUrl);
    }
}
