/*
 * Maps each Direction ordinal to a case number from 1 to 4.
 */
package app.input.direction;

public final class DirectionSwitchMap {

  /**
   * Any other constant keeps 0.
   */
  public static final int[] switchMap = new int[Direction.values().length];

  static {
    switchMap[Direction.UP.ordinal()] = 1;
    switchMap[Direction.DOWN.ordinal()] = 2;
    switchMap[Direction.LEFT.ordinal()] = 3;
    switchMap[Direction.RIGHT.ordinal()] = 4;
  }

}
