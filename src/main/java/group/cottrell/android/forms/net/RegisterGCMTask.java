/*
 * Registers the device through GCMRegistration only when shouldRegister says it is needed, and
 * otherwise just reports success.
 */
package group.cottrell.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.FormsLog;

import java.io.IOException;

public class RegisterGCMTask extends ServerTask {

	public static final String CATEGORY_REGISTER_GCM = "group.cottrell.android.forms.CATEGORY_REGISTER_GCM";
	
	public RegisterGCMTask() {}
	
	public static final Parcelable.Creator<RegisterGCMTask> CREATOR
	        = new Parcelable.Creator<RegisterGCMTask>() {

	    public RegisterGCMTask createFromParcel(Parcel in) {
	        return new RegisterGCMTask();
	    }

	    public RegisterGCMTask[] newArray(int size) {
	        return new RegisterGCMTask[size];
	    }
	};
	
	
	@Override
	public void run(ServerConnector connector) {
		
		// started is reported before the try. The task succeeds whether or not registration was
		// needed.
		started(connector);
		
		try {
			
			if (GCMRegistration.shouldRegister(connector)) {
				
				GCMRegistration.register(connector);
			}

			// This task simply succeeds
			succeeded(connector);
			
		} catch (IOException  e) {
			
			// An IOException is logged locally here, then reported as a plain failure without the
			// exception. Any other exception is reported with it.
			FormsLog.logErrorLocally("RegisterGCMTask", "run", e);
			
			// report failure. error message has already been logged.
			failed(connector);
			
		} catch (Exception e) {
			
			// unexpected error - report it with the exception
			failed(connector, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REGISTER_GCM;
	}
}
