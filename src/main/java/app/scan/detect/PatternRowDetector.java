/*
 * Finds pairs of start and stop bar patterns in a bit matrix and returns eight corner points for
 * each pair. detect runs findCandidates on the matrix and, if nothing is found, again on a flipped
 * clone. findCandidates calls scanRowPatterns repeatedly, moving its scan position past each hit.
 * scanRowPatterns calls findPatternEnds once per pattern and puts the corners into fixed slots.
 * findPatternEnds probes rows with recordPattern, which slides a run-length window along one row
 * and accepts it when patternVariance is under 0.42.
 */
package app.scan.detect;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.DecodeHintType;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Finds rows that are bounded by a start pattern and a stop pattern in a bit matrix.
 */
public final class PatternRowDetector {

  /**
   * Relative run widths, alternating set and unset pixels and beginning with a set run; the start
   * pattern totals 17 units and the stop pattern 18.
   */
  private static final int[] START_PATTERN = {8, 1, 1, 1, 1, 1, 1, 3};
  private static final int[] STOP_PATTERN = {7, 1, 1, 3, 1, 1, 1, 2, 1};

  /**
   * Slot targets for the four corners findPatternEnds returns (first-row left, first-row right,
   * last-row left, last-row right), so slots 0 to 3 hold the outer corners and slots 4 to 7 the
   * inner ones facing each other.
   */
  private static final int[] FIRST_HALF_ORDER = {0, 4, 1, 5};
  private static final int[] SECOND_HALF_ORDER = {6, 2, 7, 3};

  /**
   * Tries to find pattern rows. First tries the plain matrix, then a flipped copy of it.
   */
  public static DetectionResult detect(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean tryHarder)
          throws NotFoundException {
    BitMatrix matrix = image.getBlackMatrix();
    List<ResultPoint[]> rows = findCandidates(tryHarder, matrix);
    if (rows.isEmpty()) {
      // The flip is applied to the clone, not to the object returned by getMatrix.
      matrix = matrix.clone();
      matrix.rotate180(); // Flip the image to get more pattern candidates.
      rows = findCandidates(tryHarder, matrix);
    }
    // After the fallback this is the flipped clone, so the returned points always match the
    // returned matrix's orientation.
    return new DetectionResult(matrix, rows);
  }

  /**
   * Finds the corner points of the start pattern and of the stop pattern, starting at the given row and column.
   */
  private static ResultPoint[] scanRowPatterns(BitMatrix matrix, int y, int x) {
    int w = matrix.getWidth();
    int h = matrix.getHeight();
    // A pattern that findPatternEnds rejects leaves its four slots null.
    ResultPoint[] resultPoints = new ResultPoint[8];
    ResultPoint[] startSlots = findPatternEnds(matrix, w, h, y, x, START_PATTERN);
    assignSlots(resultPoints, startSlots, FIRST_HALF_ORDER);
    // Continue the stop pattern search from where the start pattern ended, if one was found.
    if (resultPoints[4] != null) {
      // Slot 4 is the start pattern's right end on its first row, so the stop search begins on
      // that row just past the start pattern; with no start found, the caller's x and y are kept.
      x = (int) resultPoints[4].getX();
      y = (int) resultPoints[4].getY();
    }
    ResultPoint[] stopSlots = findPatternEnds(matrix, w, h, y, x, STOP_PATTERN);
    assignSlots(resultPoints, stopSlots, SECOND_HALF_ORDER);
    return resultPoints;
  }

  /**
   * Copies the found points into target slots at positions given by targetSlotsIndices.
   */
  private static void assignSlots(ResultPoint[] target, ResultPoint[] resultPoints, int[] targetSlotsIndices) {
    for (int i = 0; i < targetSlotsIndices.length; i++) {
      target[targetSlotsIndices[i]] = resultPoints[i];
    }
  }

  /**
   * Finds the left and right ends of a pattern on its first and last row.
   * All four points are null if the pattern spans fewer than ten rows.
   */
  private static ResultPoint[] findPatternEnds(BitMatrix matrix, int width, int height, int y, int x, int[] pattern) {
    // Order: left and right end on the first matching row, then left and right end on the last
    // tracked row.
    ResultPoint[] results = new ResultPoint[4];
    boolean done = false;
    int[] stateCount = new int[pattern.length];
    // Probes every fifth row going down until one matches at column x.
    while (y < height && !done) {
      int[] match = recordPattern(matrix, x, y, width, pattern, stateCount);
      if (match != null) {
        // Back up to the first row where the pattern is still found.
        while (y > 0) {
          y--;
          int[] nextMatch = recordPattern(matrix, x, y, width, pattern, stateCount);
          if (nextMatch == null) {
            y++;
            done = true;
            break;
          } else {
            match = nextMatch;
          }
        }
        float rowParam = y;
        results[0] = new ResultPoint(match[0], rowParam);
        results[1] = new ResultPoint(match[1], rowParam);
        done = true;
      } else {
        // Skip a few rows before trying again.
        y += 5;
      }
    }
    int stopRow = y + 1;
    if (done) {
      int[] firstFound = new int[]{(int) results[0].getX(), (int) results[1].getX()};
      // Follow the pattern down while its ends move less than 5 pixels per row,
      // giving up after more than 25 rows in a row without a match.
      int consecutiveMisses = 0;
      while (stopRow < height) {
        int[] nextPattern = recordPattern(matrix, firstFound[0], stopRow, width, pattern, stateCount);
        // Each row is scanned from the last accepted left end; for example, ends 40 and 120 accept
        // a next row of 43 and 118, but not 46 and 120.
        if (nextPattern != null && Math.abs(firstFound[0] - nextPattern[0]) < 5
                && Math.abs(firstFound[1] - nextPattern[1]) < 5) {
          firstFound = nextPattern;
          consecutiveMisses = 0;
        } else {
          // The 27th consecutive miss stops the loop, with consecutiveMisses then at 26.
          if (consecutiveMisses > 25) {
            break;
          }
          consecutiveMisses += 1;
        }
        stopRow++;
      }
      // Step back to the last row where the pattern was found.
      stopRow -= consecutiveMisses + 1;
      // Example: last match at row 100, misses on rows 101 to 127, break at 127, and 127 minus 27
      // gives 100; running off the end likewise lands on the last matching row.
      float rowParam = stopRow;
      results[2] = new ResultPoint(firstFound[0], rowParam);
      results[3] = new ResultPoint(firstFound[1], rowParam);
    }
    // Reject patterns spanning too few rows to avoid false positives
    if (stopRow - y < 10) {
      // Example: first row 40 and last row 48 span 8 rows and clear all four points, including
      // those already set; when no row matched, stopRow is y + 1, so the result stays all null.
      Arrays.fill(results, null);
    }
    return results;
  }

  /**
   * Returns the average deviation of the counts from the pattern, or infinity if they differ too much.
   */
  private static float patternVariance(int[] counters, int[] expected) {
    int numCounters = counters.length;
    int total = 0;
    int expectedTotal = 0;
    for (int i = 0; i < numCounters; i++) {
      total += counters[i];
      expectedTotal += expected[i];
    }
    // Fewer pixels than pattern units would give a unit under one pixel wide.
    if (total < expectedTotal) {
      return Float.POSITIVE_INFINITY;
    }
    float unitBarWidth = (float) total / (float) expectedTotal;
    // A single run more than 0.8 units off rejects the window at once.
    float maxIndividualVariance = 0.8f * unitBarWidth;
    float totalVariance = 0.0f;
    for (int i = 0; i < numCounters; i++) {
      int counter = counters[i];
      float scaledExpected = expected[i] * unitBarWidth;
      float individualVariance;
      if (counter > scaledExpected) {
        individualVariance = counter - scaledExpected;
      } else {
        individualVariance = scaledExpected - counter;
      }
      if (individualVariance > maxIndividualVariance) {
        return Float.POSITIVE_INFINITY;
      }
      totalVariance += individualVariance;
    }
    // Dividing by the pixel total keeps the score scale-free; for example, start counts
    // 17,2,2,2,2,2,2,5 total 34 with unit 2, deviate 1 and 1, and score 2/34, about 0.06.
    return totalVariance / (float) total;
  }

  /**
   * @param pixelY   row to scan
   * @param width    column at which the scan stops
   * @param pattern  expected widths of the alternating black and white runs
   * @param counters storage for the counted run widths
   * @return start/end horizontal offset of the found pattern, or {@code null} if no pattern
   *         was found
   */
  private static int[] recordPattern(BitMatrix matrix, int x, int pixelY, int width, int[] pattern, int[] counters) {
    int numCounters = counters.length;
    // The counters array is shared across calls by findPatternEnds, so it is reset here.
    Arrays.fill(counters, 0, numCounters, 0);
    int margin = 0;
    // Step back over at most three set pixels, without going below zero.
    while (matrix.get(x, pixelY) && x > 0) {
      if (margin++ < 3)  {
        x -= 1;
      } else {
        break;
      }
    }
    int counterPosition = 0;
    int patternStart = x;
    int patternLength = pattern.length;
    // A pixel extends the current run when its value XOR isWhite is true; runs alternate starting
    // with set pixels.
    boolean isWhite = false;

    for (; x < width; x++) {
      if (matrix.get(x, pixelY) ^ isWhite) {
        counters[counterPosition]++;
      } else {
        // With every run filled, the window is tested at each colour change; a match returns its
        // end as the first column after the last run.
        if (counterPosition == patternLength - 1) {
          if (patternVariance(counters, pattern) < 0.42f) {
            return new int[]{patternStart, x};
          }
          // Otherwise the window slides by one set and one unset run, so it still starts on a set
          // run: patternStart skips their widths, counts shift left by two, and the new run gets
          // the second-to-last slot.
          patternStart += counters[0] + counters[1];
          System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
          counters[counterPosition - 1] = 0;
          counters[counterPosition] = 0;
          counterPosition--;
        } else {
          counterPosition++;
        }
        counters[counterPosition] = 1;
        isWhite = !isWhite;
      }
    }
    // The pattern may end at the last scanned column.
    if (counterPosition == patternLength - 1 && patternVariance(counters, pattern) < 0.42f) {
      return new int[]{patternStart, x - 1};
    }
    return null;
  }

  private static List<ResultPoint[]> findCandidates(boolean searchAll, BitMatrix matrix) {
    List possiblyRows = new ArrayList<>();
    boolean done = false;
    boolean foundInRow = false;
    int pixelY = 0;
    int x = 0; // start at left side
    while (pixelY < matrix.getHeight() && !done) {
      ResultPoint[] patterns = scanRowPatterns(matrix, pixelY, x);
      // A hit means the start pattern (slot 0) or the stop pattern (slot 3) was found; without
      // searchAll, the first hit ends the search.
      if (patterns[0] != null || patterns[3] != null) {
        possiblyRows.add(patterns);
        if (!searchAll) {
          done = true;
        } else {
          if (patterns[2] != null) {
            // Resumes at the stop pattern's top-right corner, or at the start pattern's when no
            // stop pattern was found.
            x = (int) patterns[2].getX();
            pixelY = (int) patterns[2].getY();
          } else {
            x = (int) patterns[4].getX();
            pixelY = (int) patterns[4].getY();
          }
          foundInRow = true;
        }
      } else if (foundInRow) {
        // The pattern was lost: continue from the left side below the rows found so far.
        foundInRow = false;
        x = 0;
        for (ResultPoint[] pr : (List<ResultPoint[]>) possiblyRows) {
          // Moves below the lowest bottom row among all hits (slot 1 for the start pattern, slot 3
          // for the stop pattern), then five rows more; for example, bottoms 80 and 85 give 90.
          if (pr[1] != null) {
            pixelY = (int) Math.max(pixelY, pr[1].getY());
          }
          if (pr[3] != null) {
            pixelY = Math.max(pixelY, (int) pr[3].getY());
          }
        }
        pixelY += 5;
      } else {
        // A miss with no hit since the last reset ends the search.
        done = true;
      }
    }
    return possiblyRows;
  }
}
