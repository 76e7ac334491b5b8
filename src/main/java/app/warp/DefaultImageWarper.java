package app.warp;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DefaultGridSampler;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;

/**
 * The default ImageWarper: point sampling as done by zxing's DefaultGridSampler.
 */
public final class DefaultImageWarper extends ImageWarper {
  private final GridSampler sampler = new DefaultGridSampler();

  @Override
  public BitMatrix warp(BitMatrix image, int warpedWidth, int warpedHeight, PerspectiveTransform transform)
      throws NotFoundException {
    return sampler.sampleGrid(image, warpedWidth, warpedHeight, transform);
  }

  @Override
  public BitMatrix warpBetweenQuads(BitMatrix image, int warpedWidth, int warpedHeight,
      float dstX1, float dstY1, float dstX2, float dstY2, float dstX3, float dstY3, float dstX4, float dstY4,
      float srcX1, float srcY1, float srcX2, float srcY2, float srcX3, float srcY3, float srcX4, float srcY4)
      throws NotFoundException {
    return sampler.sampleGrid(image, warpedWidth, warpedHeight,
        dstX1, dstY1, dstX2, dstY2, dstX3, dstY3, dstX4, dstY4,
        srcX1, srcY1, srcX2, srcY2, srcX3, srcY3, srcX4, srcY4);
  }
}
