package group.cottrell.android.forms.data.expressions;

import android.location.Location;

/**
 * Location value interface.
 * 
 */
public interface LocationValue extends Value {

	/**
	 * Returns this location value.
	 * 
	 * @return this value
	 */
	Location getLocationValue();
}
