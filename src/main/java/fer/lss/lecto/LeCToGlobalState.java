/*
 * Holds one process-wide mutable flag that starts as false.
 */
package fer.lss.lecto;

public class LeCToGlobalState {
	public static boolean USER_CLICKED_LECTURE_EDITING = false;
}
