package com.pelnovia.awt;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints that are set up in one expression: GridC.getc(1, 0).wx(1f).fillx().
 */
public class GridC extends GridBagConstraints
{
  /** Constraints for the cell at column x, row y. */
  public static GridC getc(int x, int y) {
    GridC c = new GridC();
    c.gridx = x;
    c.gridy = y;
    return c;
  }

  public GridC fillboth() {
    fill = BOTH;
    return this;
  }

  public GridC fillx() {
    fill = HORIZONTAL;
    return this;
  }

  public GridC wx(float weight) {
    weightx = weight;
    return this;
  }

  public GridC insets(int top, int left, int bottom, int right) {
    insets = new Insets(top, left, bottom, right);
    return this;
  }

  public GridC rightInset(int right) {
    insets = new Insets(insets.top, insets.left, insets.bottom, right);
    return this;
  }
}
