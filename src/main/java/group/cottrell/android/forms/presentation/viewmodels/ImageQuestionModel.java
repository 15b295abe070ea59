/*
 * Records whether an image question offers the camera, the gallery, or both, and carries both
 * flags through a Parcel. Each boolean is written as one byte, 1 for true and 0 for false, camera
 * first and gallery second.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageQuestionModel implements Parcelable {
    private boolean hasCamera;
    private boolean hasGallery;

    public boolean hasCamera() {
        return hasCamera;
    }

    public void setHasCamera(boolean hasCamera) {
        this.hasCamera = hasCamera;
    }

    public boolean hasGallery() {
        return hasGallery;
    }

    public void setHasGallery(boolean hasGallery) {
        this.hasGallery = hasGallery;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.hasCamera ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasGallery ? (byte) 1 : (byte) 0);
    }

    /**
     * Both flags start false until their setters are called.
     */
    public ImageQuestionModel() {
    }

    protected ImageQuestionModel(Parcel in) {
        // Any nonzero byte reads as true; these reads must keep the write order, camera then
        // gallery, or the flags swap.
        this.hasCamera = in.readByte() != 0;
        this.hasGallery = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ImageQuestionModel> CREATOR = new Parcelable.Creator<ImageQuestionModel>() {
        @Override
        public ImageQuestionModel createFromParcel(Parcel source) {
            return new ImageQuestionModel(source);
        }

        @Override
        public ImageQuestionModel[] newArray(int size) {
            return new ImageQuestionModel[size];
        }
    };
}
