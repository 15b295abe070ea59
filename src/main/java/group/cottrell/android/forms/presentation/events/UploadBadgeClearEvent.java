/*
 * Carries no data; a subscriber reacts to the event type alone.
 */
package group.cottrell.android.forms.presentation.events;

public class UploadBadgeClearEvent {
    public UploadBadgeClearEvent() {

    }
}
