/*
 * Asks the server to drop this device's assignment with an HTTP DELETE and, on success, moves the
 * app to NOT_ASSIGNED with its operator and organization details cleared.
 */
package group.cottrell.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;

import java.io.IOException;

public final class CancelAssignmentTask extends ServerTask {
  public static final String CATEGORY_CANCEL_ASSIGNMENT =
      "group.cottrell.android.forms.CATEGORY_CANCEL_ASSIGNMENT";

  public static final Parcelable.Creator<CancelAssignmentTask> CREATOR =
      new CancelAssignmentTaskCreator();

  private static class CancelAssignmentTaskCreator implements
      Parcelable.Creator<CancelAssignmentTask> {
    public CancelAssignmentTask createFromParcel(Parcel in) {
      // The task keeps no fields, so unparceling just builds a new instance.
      return new CancelAssignmentTask();
    }

    public CancelAssignmentTask[] newArray(int size) {
      return new CancelAssignmentTask[size];
    }
  }

  @Override
  public void run(ServerConnector connector) {
    try {
      started(connector);

      String url = ServerConnection.deviceClientsUri().build().toString();
      ServerResponse response = ServerConnection.httpDelete(url, connector);
      if (response.succeeded()) {
        // Local state changes only after the server confirms, so a failed request leaves the
        // device's stored assignment untouched.
        FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null, null);
        succeeded(connector);
      } else {
        // A non-success response is turned into an exception for the failure report; the
        // IOException branch below reports no cause.
        failed(connector, response.toException());
      }

    } catch (IOException ioe) {
      failed(connector);
    }
  }

  @Override
  protected String getCategory() {
    return CATEGORY_CANCEL_ASSIGNMENT;
  }
}
