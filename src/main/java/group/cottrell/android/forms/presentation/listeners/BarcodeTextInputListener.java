package group.cottrell.android.forms.presentation.listeners;

/**
 * Interface to save barcode data from Fragment to Activity
 */
public interface BarcodeTextInputListener {
    /**
     * Receives the entered text. Closing the fragment is reported separately below.
     */
    void saveBarcodeTextInput(String text);
    void barcodeInputFragmentClosed();
}
