/*
 * Holds a single Android Location as the answer to a location question and converts it to and from
 * the text form "lat=..., long=..." that is used for saving, preview and display. parseAnswer
 * passes that text to stringToLocation, which fills a Location one key/value part at a time
 * through updatePart and rejects text that sets neither or only one coordinate. setAnswer stores
 * the result and calls answerChanged only when the value really differs by locationsAreEqual.
 * getAnswer and getLocationValue return copies, so a caller that edits the returned object leaves
 * the stored one unchanged.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.location.Location;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.controllers.LocationQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.LocationValue;
import group.cottrell.android.forms.data.questions.LocationQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

public class LocationAnswer extends Answer implements LocationValue {

    private LocationQuestion question;
    private Location answer;

    public LocationAnswer(LocationQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);

        Utils.assertTrue(question != null);
        this.question = question;
    }

    /**
     * Builds latitude and longitude always, then altitude and accuracy only when the Location has
     * them, e.g. "lat=51.5, long=-0.1, alt=12.0"; null gives null, which is what getSavableAnswer
     * returns when there is no answer.
     */
    public static String locationToString(Location location) {

        String s = null;
        if (location == null) {
            s = null;
        } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append("lat=").append(location.getLatitude());
            buffer.append(", long=").append(location.getLongitude());
            if (location.hasAltitude()) {
                buffer.append(", alt=").append(location.getAltitude());
            }
            if (location.hasAccuracy()) {
                buffer.append(", accuracy=").append(location.getAccuracy());
            }
            s = buffer.toString();
        }
        return s;
    }

    public static Location stringToLocation(String answer) throws ParseException {

        Location location = null;

        // Null or blank text means no answer and returns null instead of throwing, so parseAnswer
        // on "" clears the answer.
        if (answer == null || answer.trim().length() == 0) {
            location = null;
        } else {
            // Latitude and longitude start at NaN so that a coordinate never set by a part is
            // caught by the check below.
            location = new Location("gps");
            location.setLatitude(Double.NaN);
            location.setLongitude(Double.NaN);

            // "lat=51.5, long=-0.1" splits into "lat=51.5" and " long=-0.1"; updatePart trims the
            // spaces. Text with fewer than two parts skips the loop, leaves both coordinates NaN
            // and throws.
            String[] parts = answer.split(",");
            if (parts != null && parts.length >= 2) {
                for (String part : parts) {
                    String[] keyValue = part.split("=");
                    if (keyValue == null || keyValue.length != 2) {
                        // A part without exactly one '=' stops parsing, and any later parts are
                        // ignored; a coordinate that was not reached is then still NaN and causes
                        // the exception below.
                        break;
                    } else {
                        updatePart(location, keyValue[0], keyValue[1]);
                    }
                }
            }

            //NaN marks a coordinate that was not parsed
            if (Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude())) {
                throw new ParseException("LocationAnswer.stringToLocation: '" + answer
                        + "' cannot be parsed.", 0);
            }
        }

        return location;
    }

    /**
     * Both null counts as equal and one null as unequal. Otherwise the coordinates, the
     * has-altitude and has-accuracy flags, and the altitude and accuracy values must all match.
     */
    private static boolean locationsAreEqual(Location left, Location right) {

        boolean equal = true;

        if (left == null) {
            equal = (right == null);
        } else if (right == null) {
            equal = false;
        } else if (left.getLatitude() != right.getLatitude()
                || left.getLongitude() != right.getLongitude()
                || left.hasAltitude() != right.hasAltitude()
                || left.getAltitude() != right.getAltitude()
                || left.hasAccuracy() != right.hasAccuracy()
                || left.getAccuracy() != right.getAccuracy()) {
            equal = false;
        } else {
            equal = true;
        }

        return equal;
    }

    private static void updatePart(Location location, String key, String value)
            throws ParseException {

        // Null key or value become "" and surrounding spaces are dropped, so " LAT = 1.0 " sets
        // the latitude because keys match without regard to case.
        key = (key == null ? "" : key.trim());
        value = (value == null ? "" : value.trim());

        try {
            if ("lat".equalsIgnoreCase(key)) {
                location.setLatitude(Double.parseDouble(value));
            } else if ("long".equalsIgnoreCase(key)) {
                location.setLongitude(Double.parseDouble(value));
            } else if ("alt".equalsIgnoreCase(key)) {
                location.setAltitude(Double.parseDouble(value));
            } else if ("accuracy".equalsIgnoreCase(key)) {
                // Accuracy is parsed as a float, while the other three parts are parsed as
                // doubles.
                location.setAccuracy(Float.parseFloat(value));
            } else if ("haccuracy".equalsIgnoreCase(key)) {
                //IGNORE
            } else if ("vaccuracy".equalsIgnoreCase(key)) {
                //IGNORE
            } else {
                // Any key not listed above makes the whole text invalid; "haccuracy" and
                // "vaccuracy" are accepted but change nothing.
                throw new ParseException("LocationAnswer.updatePart unrecognized location part '"
                        + key + "' parsing answer", 0);
            }
        } catch (NumberFormatException e) {
            // A bad number such as "lat=abc" is reported as a ParseException, so callers only have
            // to handle one exception type.
            throw new ParseException("LocationAnswer.updatePart failed to parse numerical value for "
                    + "location part '" + key + "' (value '" + value + "')", 0);
        }
    }

    @Override
    public LocationQuestion getQuestion() {
        return question;
    }

    @Override
    public boolean hasAnswer() {
        return answer != null;
    }

    @Override
    public String getPreviewableAnswer() {

        return getSavableAnswer();
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    public Location getAnswer() {
        // Uses Location's copy constructor.
        return answer == null ? null : new Location(answer);
    }

    public void setAnswer(Location answer) {
        // Notifies only on a real change: null to a value, a value to null, or two locations that
        // locationsAreEqual says differ. Setting an equal location again does not call
        // answerChanged.
        if ((this.answer == null)
                ? (answer != null) : (answer == null || !locationsAreEqual(answer, this.answer))) {
            this.answer = answer;
            answerChanged();
        }
    }

    @Override
    public Location getLocationValue() {
        return getAnswer();
    }

    public String getDisplayableAnswer() {

        return getSavableAnswer();
    }

    @Override
    public String getSavableAnswer() {

        return locationToString(answer);
    }

    @Override
    public void parseAnswer(String answer) throws ParseException {

        try {
            // Empty text gives null here, so this clears the answer. Any failure is logged locally
            // and rethrown as a ParseException that names the question path.
            setAnswer(stringToLocation(answer));
        } catch (Exception e) {
            FormsLog.logErrorLocally("LocationAnswer", "parseAnswer", e);
            throw new ParseException("LocationAnswer.parseAnswer: '" + answer
                    + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
        }
    }

    @Override
    public void clone(Answer toClone, Context context) {
        // The cast throws ClassCastException if toClone is not a LocationAnswer. The value goes
        // through setAnswer, so listeners hear of the change before the base state is copied.
        setAnswer(((LocationAnswer) toClone).answer);
        super.clone(toClone, context);
    }

    @Override
    public LocationQuestionController createController() {
        return new LocationQuestionController(this);
    }
}
