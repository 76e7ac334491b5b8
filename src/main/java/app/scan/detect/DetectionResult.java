/*
 * Pairs the matrix that detect searched last, which is a flipped clone after its fallback, with
 * the eight-point arrays found in it, so both share one orientation.
 */
package app.scan.detect;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.ResultPoint;

import java.util.List;

/**
 * Holds the matrix that was searched and the rows of points found in it.
 */
public final class DetectionResult {

  private final BitMatrix bits;
  private final List<ResultPoint[]> points;

  public DetectionResult(BitMatrix bits, List<ResultPoint[]> points) {
    this.bits = bits;
    this.points = points;
  }

  public BitMatrix getBits() {
    return bits;
  }

  public List<ResultPoint[]> getPoints() {
    return points;
  }
}
