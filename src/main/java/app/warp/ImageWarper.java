/*
 * Keeps one shared warper and declares two sampling operations that subclasses supply: one driven
 * by a PerspectiveTransform, and one that maps a destination quadrilateral onto a source quadrilateral.
 * The static helper lets subclasses check sample coordinates in place before they read pixels.
 * Points up to one pixel past an edge are pulled onto that edge, and points farther out fail with
 * NotFoundException. Callers reach the instance only through getInstance.
 */
package app.warp;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;

/**
 * ImageWarper samples an image into a new image through a transform.
 *
 * Subclasses of ImageWarper implement the sampling.
 */
public abstract class ImageWarper {
  // Singleton default instance variable
  private static ImageWarper defaultInstance = new DefaultImageWarper();

  /**
   * Checks that the x/y pairs in points lie within the image, allowing one pixel outside
   * each edge, and moves such points back onto the edge. The points are scanned from both
   * ends, and each scan stops after the first point that did not need moving.
   */
  protected static void checkAndClampPoints(BitMatrix image, float[] points) throws NotFoundException {
    int width = image.getWidth();
    int height = image.getHeight();

    boolean clamped = true;
    // Stopping one short of the length keeps offset + 1 inside the array, so a trailing unpaired
    // value is never read.
    int maxOffset = points.length - 1;
    // The scan goes on only while the previous point was moved. With width 100, the point (100, 5)
    // becomes (99, 5) and the scan continues, while (50, 5) ends it.
    for (int offset = 0; offset < maxOffset && clamped; offset += 2) {
      // The cast truncates toward zero, so x = -0.5 becomes 0 and is left alone, while x = -1.5
      // becomes -1 and is clamped to 0.
      int x = (int) points[offset];
      int y = (int) points[offset + 1];
      if (x < -1 || x > width || y < -1 || y > height) {
        throw NotFoundException.getNotFoundInstance();
      }
      clamped = false;
      if (x == -1) {
        points[offset] = 0.0F;
        clamped = true;
      } else if (x == width) {
        points[offset] = width - 1;
        clamped = true;
      }
      if (y == -1) {
        points[offset + 1] = 0.0F;
        clamped = true;
      } else if (y == height) {
        points[offset + 1] = height - 1;
        clamped = true;
      }
    }

    clamped = true;
    // The second pass scans the same way from the last pair backward, so points out of range at
    // either end are caught.
    for (int offset = points.length - 2; offset >= 0 && clamped; offset -= 2) {
      int x = (int) points[offset];
      int y = (int) points[offset + 1];
      if (x < -1 || x > width || y < -1 || y > height) {
        throw NotFoundException.getNotFoundInstance();
      }
      clamped = false;
      if (x == -1) {
        points[offset] = 0.0F;
        clamped = true;
      } else if (x == width) {
        points[offset] = width - 1;
        clamped = true;
      }
      if (y == -1) {
        points[offset + 1] = 0.0F;
        clamped = true;
      } else if (y == height) {
        points[offset + 1] = height - 1;
        clamped = true;
      }
    }
  }

  /**
   * getInstance returns the shared ImageWarper instance.
   */
  public static ImageWarper getInstance() {
    return defaultInstance;
  }

  public abstract BitMatrix warp(BitMatrix image, int warpedWidth, int warpedHeight, PerspectiveTransform transform)
      throws NotFoundException;

  public abstract BitMatrix warpBetweenQuads(BitMatrix image, int warpedWidth, int warpedHeight,
      float dstX1, float dstY1, float dstX2, float dstY2, float dstX3, float dstY3, float dstX4, float dstY4,
      float srcX1, float srcY1, float srcX2, float srcY2, float srcX3, float srcY3, float srcX4, float srcY4)
      throws NotFoundException;
}
