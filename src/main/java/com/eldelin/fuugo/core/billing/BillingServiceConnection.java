/*
 * Bridges the bound billing service to its client. On connection it stores the service interface
 * on the client, asks whether in-app products are supported, sets setupDone from the answer and
 * passes one BillingResult to the setup listener. If the client has lost its context by then,
 * nothing is stored or reported. On disconnection only the stored service is cleared.
 */
package com.eldelin.fuugo.core.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Finishes a client's setup when the billing service is connected: the service must be there and
 * support in-app billing (API version 3).
 */
public final class BillingServiceConnection implements ServiceConnection {

    private final BillingClient client;
    private final BillingClient.SetupListener listener;

    public BillingServiceConnection(BillingClient client, BillingClient.SetupListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // disposed before the service came
        if (client.context == null) return;
        // Stub.asInterface gives null for a null binder, which the next check turns into an error
        // result instead of a crash later.
        client.service = IInAppBillingService.Stub.asInterface(binder);
        BillingResult result;
        if (client.service == null) {
            result = new BillingResult(3, "Billing service unavailable on device.");
        } else {
            try {
                // Asks about API version 3 for the "inapp" item type; a response of 0 means
                // supported, and any other code is passed on as the result's response.
                int response = client.service.isBillingSupported(3, client.context.getPackageName(), "inapp");
                // setupDone becomes false on a non-zero answer, but a RemoteException leaves it as
                // it was.
                client.setupDone = response == 0;
                result = new BillingResult(response, response == 0 ? "Setup successful." : "Error checking for billing v3 support.");
            } catch (RemoteException e) {
                // Uses the client's own negative code, so listeners can tell a local failure from
                // a service response.
                result = new BillingResult(-1001, "RemoteException while setting up in-app billing.");
            }
        }
        listener.onSetupFinished(result);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service reference is dropped; setupDone keeps its value.
        client.service = null;
    }
}
