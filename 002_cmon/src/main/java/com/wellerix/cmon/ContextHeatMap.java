package com.wellerix.cmon;

import com.wellerix.cmon.firehose.nozzle.ContextType;

import java.util.List;

/**
 * How many contexts (activities or attempts) fall into each cell of a grid over two metrics: cell
 * [x][y] counts the contexts whose values lie between xBounds[x] and xBounds[x + 1] and between
 * yBounds[y] and yBounds[y + 1].
 */
public class ContextHeatMap {
  private final ContextType contextType;
  private final List<Double> xBounds;
  private final List<Double> yBounds;
  /**
   * Indexed [x][y]. Each bounds list has one more entry than there are cells along its axis; for
   * example, 3 x-cells need 4 xBounds.
   */
  private final int[][] heatMap;

  /**
   * Stored as given, not copied, so later changes by a caller show here.
   */
  public ContextHeatMap(ContextType contextType, List<Double> xBounds, List<Double> yBounds,
      int[][] heatMap) {
    this.contextType = contextType;
    this.xBounds = xBounds;
    this.yBounds = yBounds;
    this.heatMap = heatMap;
  }

  public ContextType getContextType() {
    return contextType;
  }

  public List<Double> getXBounds() {
    return xBounds;
  }

  public List<Double> getYBounds() {
    return yBounds;
  }

  public int[][] getHeatMap() {
    return heatMap;
  }
}
