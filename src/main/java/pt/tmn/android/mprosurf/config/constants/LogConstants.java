/*
 * Declares an empty public class among the constants.
 */
package pt.tmn.android.mprosurf.config.constants;

public class LogConstants {
}
