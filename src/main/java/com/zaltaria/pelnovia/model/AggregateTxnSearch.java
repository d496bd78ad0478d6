package com.zaltaria.pelnovia.model;

/**
 * A search combining several searches.
 */
public class AggregateTxnSearch {
  /** Whether a transaction must match any (UNION) or all (INTERSECTION) of the searches. */
  public static enum GroupingType {
    UNION, INTERSECTION
  }
}
