/* Stand-in for the outside analytics library's gender values. */
package com.lolay.android.tracker;

public enum LolayTrackerGender {
	MALE,
	FEMALE
}
