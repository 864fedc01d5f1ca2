package pt.ss.android.gestures;

/**
 * Constants for the phases of a scale gesture: begin, scaling, end.
 */
public class CommonGestures {

	/** Indicates that the scale state begins to scale. */
	public static final int SCALE_STATE_BEGIN = 0;

	/** Indicates that the scale is on going. */
	public static final int SCALE_STATE_SCALEING = 1;

	/** Indicates that the scale state ends scaling. */
	public static final int SCALE_STATE_END = 2;

}
