/*
 * Collects the calls an online-banking controller makes outward. Some prompts return the user's
 * choice: credentials, an account proxy or a matching security. Others report statements, errors
 * and item status, and the rest supply client ids, undo recording, resource strings and date
 * formatting.
 */
package com.zaltaria.pelnovia.online;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;

import java.text.DateFormat;
import java.util.List;

/**
 * Interface used by the controller handling online banking tasks to
 * a) Interact with the GUI
 * b) Get access to data from the model
 * 
 */
public interface OnlineBankingUI {

  OFXAuthInfo authenticateUser(OnlineService service, String message, OnlineAccountProxy account);
  OnlineAccountProxy selectBankAccount(OnlineService service, String folderName);
  OnlineAccountProxy selectCreditCardAccount(OnlineService service, String folderName);
  OnlineAccountProxy selectInvestmentAccount(OnlineService service, String folderName);
  /**
   * Takes the name, ticker and CUSIP together so the implementer can match a security on any of
   * them.
   */
  CurrencyType matchSecurity(OnlineService service, String name, String ticker, String cusip);
  void receivedStatement(OnlineAccountProxy account);
  void showOFXError(ErrorMessage errorMsg);
  void setPlaidItemStatus(InstitutionInfo info, OnlineAccountProxy account, String status, boolean relinkRequired);

  String getClientUID(OnlineService service, OFXAuthInfo user);
  /**
   * Receives both item lists, the state before the change and after it, so the implementer can
   * record the change as one undoable step.
   */
  void recordUndoableChange(List<PelnoviaSyncableItem> items_before, List<PelnoviaSyncableItem> items_after);

  String getResourceString(String key);
  DateFormat getShortDateFormat();
}
