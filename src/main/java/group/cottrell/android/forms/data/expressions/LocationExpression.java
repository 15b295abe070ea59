/*
 * Base for expressions whose location is supplied by subclasses through getLocationValue; it
 * reports a location type, formats its text through LocationAnswer, and has a value when the
 * location is non-null.
 */
package group.cottrell.android.forms.data.expressions;

import group.cottrell.android.forms.data.answers.LocationAnswer;

/**
 * Wraps a Location value for parsing purposes.
 * 
 */
abstract class LocationExpression extends Expression implements LocationValue {

	@Override
	public boolean isLocation() {
		return true;
	}

	@Override
	public LocationValue asLocation() {
		return this;
	}

	@Override
	public String getValue() {
		return LocationAnswer.locationToString(getLocationValue());
	}

	@Override
	public boolean hasValue() {
		return getLocationValue() != null;
	}
}
