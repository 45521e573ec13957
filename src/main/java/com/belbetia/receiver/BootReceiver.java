package com.belbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts receiving after the device boots, when the boot setting is on.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && ReceiverSettings.read(context).boot) {
            ReceiverService.command(context, ReceiverService.START);
        }
    }
}
