/*
 * Callback receiving the ZXing result of each successful barcode decode.
 */
package group.cottrell.android.forms.data.answers;

import com.google.zxing.Result;

public interface BarcodeDecoderListener {
	void decodeSuccessful(Result result);
}
