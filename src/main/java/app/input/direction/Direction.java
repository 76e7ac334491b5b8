package app.input.direction;

/**
 * The four directions DirectionSwitchMap numbers from 1 to 4.
 */
public enum Direction {
  UP,
  DOWN,
  LEFT,
  RIGHT
}
