/*
 * Shows alert dialogs with one positive button. One variant adds a button that opens Wi-Fi
 * settings and another adds one that opens a URL. Each public method posts a Runnable to a Handler
 * made on the calling thread. That Runnable builds the dialog with createDialog and shows it
 * through changeTextDirection. Pressing the positive button or cancelling calls sendAlertResponse.
 * That method registers the caller's receiver for ALERT_BUTTON_PRESSED on the application context,
 * then broadcasts the caller's intent with its action set to that string, or a new intent when
 * none is given.
 */
package com.zenrevo.it.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class DialogUtil
{
    /**
     * This one action string is used both in the receiver's filter and on the broadcast intent, so
     * the two always match.
     */
    public static final String ALERT_BUTTON_PRESSED = "alertButtonPressed";

    /**
     * synchronized only serializes posting the Runnable. The dialog is built later, on the
     * handler's thread.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void alert(final String message, final String title, final String btnLabel,
                                          final Context context, final BroadcastReceiver currentReceiver, final Intent action)
    {
        Runnable runnable = new Runnable()
        {
            @SuppressLint("NewApi")
            @Override
            public void run()
            {
                AlertDialog.Builder alertDialog = createDialog(context);

                alertDialog.setMessage(message);
                alertDialog.setTitle(title);
                // Back or outside touch cancels the dialog. onCancel then sends the same broadcast
                // as the button, so the receiver cannot tell the two apart.
                alertDialog.setCancelable(true);

                alertDialog.setPositiveButton(btnLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        sendAlertResponse(context, currentReceiver, action);
                    }
                });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                        sendAlertResponse(context, currentReceiver, action);
                    }
                });

                changeTextDirection(alertDialog);
            }
        };

        // new Handler() binds to the current thread's Looper and throws if that thread has none.
        // So the caller must be on a Looper thread, and the dialog is built and shown there.
        Handler handler = new Handler();
        handler.post(runnable);
    }

    @SuppressWarnings("deprecation")
    public static synchronized void alertWithOpenSettings(final String message, final String title, final String btnLabel,
                                                          final Context context, final BroadcastReceiver currentReceiver, final Intent action)
    {
        Runnable runnable = new Runnable()
        {
            @SuppressLint("NewApi")
            @Override
            public void run()
            {
                AlertDialog.Builder alertDialog = createDialog(context);

                alertDialog.setMessage(message);
                alertDialog.setTitle(title);
                alertDialog.setCancelable(true);

                alertDialog.setPositiveButton(btnLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        sendAlertResponse(context, currentReceiver, action);

                    }
                });

                // The label is looked up by resource name. getLabel throws if "open_wifi_settings"
                // is not a string resource.
                String wifiSettingsLabel = ResourceUtil.getLabel(context, "open_wifi_settings");
                alertDialog.setNeutralButton(wifiSettingsLabel, new DialogInterface.OnClickListener()
                {
                    // This button opens Wi-Fi settings without calling sendAlertResponse, so the
                    // receiver is not notified for this choice.
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                        sendAlertResponse(context, currentReceiver, action);
                    }
                });

                changeTextDirection(alertDialog);
            }
        };

        Handler handler = new Handler();
        handler.post(runnable);
    }

    @SuppressWarnings("deprecation")
    public static synchronized void alertWithOpenURL(final String message, final String title,
                                                     final String btnLabel, final String openUrlLabel, final String url, final Context context,
                                                     final BroadcastReceiver currentReceiver, final Intent action)
    {
        Runnable runnable = new Runnable()
        {
            @SuppressLint("NewApi")
            @Override
            public void run()
            {
                AlertDialog.Builder alertDialog = createDialog(context);

                alertDialog.setMessage(message);
                alertDialog.setTitle(title);
                // Back and outside touches cannot close this dialog, so it ends only through one
                // of its two buttons.
                alertDialog.setCancelable(false);

                alertDialog.setPositiveButton(btnLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        sendAlertResponse(context, currentReceiver, action);
                    }
                });

                alertDialog.setNeutralButton(openUrlLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The response is broadcast before the URL is opened. The receiver
                        // therefore hears about this button the same way it hears about the
                        // positive one.
                        dialog.dismiss();
                        sendAlertResponse(context, currentReceiver, action);
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    }
                });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                        sendAlertResponse(context, currentReceiver, action);
                    }
                });

                changeTextDirection(alertDialog);
            }
        };

        Handler handler = new Handler();
        handler.post(runnable);
    }

    private static void sendAlertResponse(Context context, BroadcastReceiver currentReceiver, Intent action)
    {
        // Without a receiver, nothing is registered and no broadcast is sent.
        if (currentReceiver == null)
        {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ALERT_BUTTON_PRESSED);
        // The receiver is registered before the broadcast is sent so that it gets this one. The
        // application context is used, so the registration is not tied to the dialog's context.
        context.getApplicationContext().registerReceiver(currentReceiver, intentFilter);

        // The caller's intent is changed in place: its action is overwritten and its extras are
        // kept, so the receiver can read them.
        if (action != null)
        {
            action.setAction(ALERT_BUTTON_PRESSED);
        }
        else
        {
            action = new Intent(ALERT_BUTTON_PRESSED);
        }
        context.getApplicationContext().sendBroadcast(action);
    }

    private static AlertDialog.Builder createDialog(Context context)
    {
        AlertDialog.Builder alertDialog;
        // On Honeycomb and later, the builder gets the light device-default theme. On older
        // systems it gets the builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        else
        {
            alertDialog = new AlertDialog.Builder(context);
        }

        return alertDialog;
    }

    /** Shows the dialog and lets the message text direction follow the locale. */
    @SuppressLint("NewApi")
    private static void changeTextDirection(AlertDialog.Builder builder)
    {
        // show() creates the dialog. The message view can only be looked up after this call.
        AlertDialog alertDialog = builder.show();

        // setTextDirection and TEXT_DIRECTION_LOCALE exist only from Jelly Bean MR1 on, so older
        // systems keep the default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            TextView messageview = alertDialog.findViewById(android.R.id.message);
            messageview.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
    }
}
