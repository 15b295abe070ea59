/*
 * Receives Google Cloud Messaging pushes, handling only regular data messages and logging and
 * dropping other types. Each handled message may raise a user notification from its message extra
 * and is then rebroadcast inside the app as ACTION_PUSH_RECEIVED with the push category.
 */
package group.cottrell.android.forms.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import group.cottrell.android.forms.FormsLog;

public final class GCMReceiver extends BroadcastReceiver {

  public static final String ACTION_PUSH_RECEIVED =
      "group.cottrell.android.forms.ACTION_PUSH_RECEIVED";
  public static final String CATEGORY_PUSH_NOTIFICATION =
      "group.cottrell.android.forms.CATEGORY_PUSH_NOTIFICATION";

  public GCMReceiver() {
    super();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    String messageType = gcm.getMessageType(intent);

    // The constant comes first, so a null message type simply falls to the ignore branch.
    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
      handleMessage(context, intent);
    } else {
      FormsLog.logInfo(getClass().getName(), "Ignoring GCM message of type " + messageType);
    }
  }

  private void handleMessage(Context context, Intent intent) {

    FormsLog.logInfo(getClass().getName(), "message received, rebroadcasting to app");

    Bundle extras = intent.getExtras();
    if (extras != null && !extras.isEmpty()) {
      FormsLog.logInfo(getClass().getName(), "message has extras: " + extras.toString());
      // pass the 'message' field, if any, on to the user
      CharSequence message = extras.getCharSequence("message");
      // A missing or empty message extra skips notification, but the rebroadcast below still
      // happens.
      if (!TextUtils.isEmpty(message)) {
        notifyUser(context, message);
      }
    }

    // The rebroadcast carries no extras from the original push.
    Intent push = new Intent(ACTION_PUSH_RECEIVED);
    push.addCategory(CATEGORY_PUSH_NOTIFICATION);
    context.sendBroadcast(push);
  }

  private void notifyUser(Context context, CharSequence message) {
  }
}
