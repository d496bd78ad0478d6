package com.zaltaria.pelnovia.model;

/**
 * The investment action of a transaction; BANK for an ordinary one.
 */
public enum InvestTxnType {
  BANK, BUY, SELL, DIVIDEND, DIVIDEND_REINVEST, MISC_INCOME, MISC_EXPENSE
}
