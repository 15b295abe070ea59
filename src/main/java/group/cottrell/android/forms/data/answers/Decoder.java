package group.cottrell.android.forms.data.answers;

import android.hardware.Camera;

/**
 * Base class for decoders that are fed from the camera preview.
 */
public abstract class Decoder {

	/**
	 * Hooks the decoder into the camera preview; deconfigure detaches it.
	 */
	public abstract void configure(Camera camera);

	public abstract void deconfigure(Camera camera);

}
