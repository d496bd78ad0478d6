package com.zaltaria.pelnovia.model;

/**
 * The investment parts of a transaction, read from its parent by setFieldStatus: the income or
 * expense account it books to and the account of its fee split; null where there is none.
 */
public class InvestFields {
  Account category;
  Account feeAcct;

  public InvestFields() {
  }

  public void setFieldStatus(Txn txn) {
    category = null;
    feeAcct = null;
    ParentTxn parent = txn.getParentTxn();
    for (int i = 0; i < parent.getSplitCount(); i++) {
      SplitTxn split = parent.getSplit(i);
      Account account = split.getAccount();
      if (split.isFee()) {
        feeAcct = account;
      } else if (category == null && account != null && account.getAccountType().isCategory()) {
        category = account;
      }
    }
  }
}
