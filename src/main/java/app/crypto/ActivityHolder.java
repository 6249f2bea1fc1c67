package app.crypto;

import app.adb.RecommendationLoader;

import java.util.ArrayList;

/**
 * What the activity keeps loaded for the manual recommendations (MainActivity.adbSession): the
 * vendor profiles (ProbeRecord, matched by vendor label) and the rules read from
 * manual-recommendations.json.
 */
public final class ActivityHolder {
    public ArrayList profiles;
    public RecommendationLoader recommendations;
}
