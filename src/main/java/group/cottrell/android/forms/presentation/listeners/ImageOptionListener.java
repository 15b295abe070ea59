/*
 * Callback with one method each for the camera button click and the gallery button click.
 */
package group.cottrell.android.forms.presentation.listeners;

public interface ImageOptionListener {
    void cameraButtonClicked();

    void galleryButtonClicked();
}
