/*
 * Builds a barcode question from a ProtoQuestion by reading its BarcodeType and
 * BarcodeManuallyOverridable attributes once, in the constructor. Later calls depend on the stored
 * 1D flag: barcodeReader picks a zxing reader and imageFilterArea picks a centred scan rectangle.
 * getExtraAttributes writes the two attributes back only when a type is set or overriding is
 * allowed.
 */
package group.cottrell.android.forms.data.questions;

import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.oned.MultiFormatOneDReader;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.BarcodeAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class BarcodeQuestion extends Question {

    public static final String BARCODE_TYPE_ATTRIBUTE_NAME = "BarcodeType";
    public static final String BARCODE_OVERRIDABLE_ATTRIBUTE_NAME = "BarcodeManuallyOverridable";

    private static final String ONE_D_BARCODE_TYPE = "1D";

    private String barcodeType;
    private boolean isOneDOnly;
    private boolean isManuallyOverridable;

    BarcodeQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);

        barcodeType = protoQuestion.getExtraAttribute(BARCODE_TYPE_ATTRIBUTE_NAME);
        // Only "1D", in any case and with surrounding whitespace, sets the flag. A null, empty or
        // different type leaves the question on the all-format reader and the square scan area.
        isOneDOnly = barcodeType != null && ONE_D_BARCODE_TYPE.equalsIgnoreCase(barcodeType.trim());

        String overridable = protoQuestion.getExtraAttribute(BARCODE_OVERRIDABLE_ATTRIBUTE_NAME);
        // Boolean.parseBoolean gives false for null, so a missing attribute means not overridable.
        isManuallyOverridable = Boolean.parseBoolean(overridable);
    }

    @Override
    public Type getType() {
        return Type.BARCODE;
    }

    @Override
    public BarcodeAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new BarcodeAnswer(this, parent, listener);
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> attributes;
        // With no type and no override, the base attributes pass through untouched; otherwise both
        // keys are written, the override always as "true" or "false".
        if (TextUtils.isEmpty(barcodeType) && !isManuallyOverridable) {
            attributes = super.getExtraAttributes();
        } else {
            attributes = getNonNullExtraAttributes();
            attributes.put(BARCODE_TYPE_ATTRIBUTE_NAME, barcodeType);
            attributes.put(BARCODE_OVERRIDABLE_ATTRIBUTE_NAME, Boolean.toString(isManuallyOverridable));
        }

        return attributes;
    }

    public boolean isOneDOnly() {
        return isOneDOnly;
    }

    public boolean isManuallyOverridable() {
        return isManuallyOverridable;
    }

    public Reader barcodeReader() {
        return isOneDOnly ? new MultiFormatOneDReader(null) : new MultiFormatReader();
    }

    public Rect imageFilterArea(final int width, final int height) {
        return isOneDOnly ? oneDImageFilterArea(width, height) : twoDImageFilterArea(width, height);
    }

    private Rect oneDImageFilterArea(int width, int height) {
        // Centred box of 80% width and half height; for 1000x600, iw is 800 and ih is 300, giving
        // left 100, top 150, right 900, bottom 450.
        int iw = width * 4 / 5;
        int ih = height / 2;
        int left = 0 + (width - iw) / 2;
        int right = left + iw;
        int top = 0 + (height - ih) / 2;
        int bottom = top + ih;

        return new Rect(left, top, right, bottom);
    }

    private Rect twoDImageFilterArea(int width, int height) {
        // Centred square on 90% of the shorter side, multiplied before dividing to keep integer
        // precision; for 1000x600, dim is 540, giving left 230, top 30, right 770, bottom 570.
        int dim = Math.min(width, height) * 9 / 10;
        int left, right, top, bottom;
        left = 0 + (width - dim) / 2;
        right = left + dim;
        top = 0 + (height - dim) / 2;
        bottom = top + dim;

        return new Rect(left, top, right, bottom);
    }

}
