package group.cottrell.android.forms.presentation.listeners;

import com.google.zxing.Result;

/**
 * An interface implemented by any activity (or other class) for QR code scanning to listen for the result of scanning the image.
 */
public interface QrCodeResultListener {
    /**
     * Called when a code is scanned successfully (may be a QR code or other barcode format)
     *
     * @param result The decoded result of the QR code or other barcode.
     */
    void decodeSuccessful(Result result);

    /**
     * Called if scanning the QR code or other barcode fails for any reason, such as the user canceling the dialog, the intent failing to launch, etc.
     */
    void decodeFailed();
}
