/*
 * Tests a list of online transactions: parsing them from record text, adding with duplicate-ID
 * checks, sorting by date, removing, notifying listeners, and keeping per-key update dates and
 * online balances through a save and reload. Each test opens its own book in a temporary
 * directory, and a helper copies the list by index so its order can be compared.
 */
package com.zaltaria.pelnovia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltaria.tiksync.SyncRecord;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineTxnListTest {
  @TempDir
  Path dir;

  private static List<OnlineTxn> txns(OnlineTxnList list) {
    OnlineTxn[] txns = new OnlineTxn[list.getTxnCount()];
    for (int i = 0; i < txns.length; i++) {
      txns[i] = list.getTxn(i);
    }
    return List.of(txns);
  }

  @Test
  void addRemoveSortParseAndListeners() throws Exception {
    OnlineTxnList list = new OnlineTxnList(AccountBook.openBook(dir.toFile()));
    // One listener always throws, which stops neither the other listener nor the add; told counts
    // calls to the second listener.
    int[] told = {0};
    list.addListener(l -> {
      throw new IllegalStateException("failing listener");
    });
    list.addListener(l -> told[0]++);

    SyncRecord rec = new SyncRecord();
    rec.put("date", "20240101");
    OnlineTxn jan = list.newTxnFromString(rec.writeToString());
    // Parsing accepts leading spaces and both quoted and unquoted keys and values; text that is
    // not a record still gives a transaction, with sort date 0.
    OnlineTxn march = list.newTxnFromString("  { date = 20240305 }");
    OnlineTxn dup = list.newTxnFromString("{ \"date\" = \"20240201\" allow_dup_ids = y }");
    assertEquals(20240101, jan.getSortDateInt());
    assertEquals(0, list.newTxnFromString("not a record").getSortDateInt());

    list.addNewTxn(march);
    list.addNewTxn(jan);
    // The second add of march is ignored, while allow_dup_ids lets dup go in twice; told ends at
    // 4, one call per add that took place.
    list.addNewTxn(march);
    assertEquals(List.of(march, jan), txns(list));
    list.addNewTxn(dup);
    list.addNewTxn(dup);
    assertEquals(4, told[0]);

    list.sortTransactions();
    // Sorted by date, earliest first.
    assertEquals(List.of(jan, dup, dup, march), txns(list));
    assertTrue(list.removeTxn(dup));
    // Removing dup takes out one copy; jan is then at index 0, so it is removed here and removing
    // it again returns false.
    list.removeTxn(0);
    assertFalse(list.removeTxn(jan));
    assertEquals(List.of(dup, march), txns(list));
  }

  @Test
  void txnsKeepTheirIDThroughSync() throws Exception {
    OnlineTxnList list = new OnlineTxnList(AccountBook.openBook(dir.toFile()));
    OnlineTxn txn = list.newTxn();
    list.addNewTxn(txn);
    assertTrue(list.syncItem());
    assertEquals(0, list.indexOf(txn));
    // A parsed transaction that reuses the synced transaction's ID is ignored unless it allows
    // duplicate IDs; removing txn then takes out only one entry.
    list.addNewTxn(list.newTxnFromString("{ \"id\" = \"" + txn.getID() + "\" }"));
    assertEquals(1, list.getTxnCount());
    list.addNewTxn(list.newTxnFromString("{ \"id\" = \"" + txn.getID() + "\" allow_dup_ids = y }"));
    assertEquals(2, list.getTxnCount());
    assertTrue(list.removeTxn(txn));
    assertEquals(1, list.getTxnCount());
  }

  @Test
  @SuppressWarnings("deprecation")
  void updateDatesBalancesAndReload() throws Exception {
    AccountBook book = AccountBook.openBook(dir.toFile());
    OnlineTxnList list = new OnlineTxnList(book);
    // Update dates are kept per key with a default: blank and unknown keys read the default, and
    // the most recent update is the largest stored.
    assertEquals(0, list.getOFXLastTxnUpdate(null));
    list.setOFXLastTxnUpdate(1000);
    list.setOFXLastTxnUpdate(3000, "bank");
    assertEquals(1000, list.getOFXLastTxnUpdate(""));
    assertEquals(1000, list.getOFXLastTxnUpdate("card"));
    assertEquals(3000, list.getOFXLastTxnUpdate("bank"));
    assertEquals(3000, list.getMostRecentTxnUpdate());
    list.resetLastUpdateDate("card");
    // The reset sets card's own date to 0 instead of letting it fall back to the default.
    assertEquals(0, list.getOFXLastTxnUpdate("card"));

    list.setOnlineLedgerBalance(-2500, 20240301);
    list.setOnlineAvailBalance(700, 20240302);
    // A date of 0 clears the available balance.
    list.setOnlineAvailBalance(700, 0);
    assertFalse(list.hasOnlineAvailBalance());
    assertEquals(0, list.getOnlineAvailBalanceDate());

    list.addNewTxn(list.newTxnFromString("{ date = 20240305 }"));
    list.addNewTxn(list.newTxnFromString("{ date = 20240101 }"));
    assertTrue(list.syncItem());
    assertEquals(2, list.getTxnCount());
    book.save();

    OnlineTxnList reloaded =
        (OnlineTxnList)AccountBook.openBook(dir.toFile()).getItemForID(list.getUUID());
    assertEquals(2, reloaded.getTxnCount());
    // The reload keeps insertion order, so the earlier-dated transaction is still second.
    assertEquals(20240101, reloaded.getTxn(1).getSortDateInt());
    assertEquals(1000, reloaded.getOFXLastTxnUpdate("other"));
    assertEquals(3000, reloaded.getOFXLastTxnUpdate("bank"));
    assertTrue(reloaded.hasOnlineLedgerBalance());
    assertEquals(-2500, reloaded.getOnlineLedgerBalance());
    assertEquals(20240301, reloaded.getOnlineLedgerBalanceDate());
    // A ledger balance set with date 0 is cleared, and resetLastUpdateDates brings the most recent
    // update to 0.
    reloaded.setOnlineLedgerBalance(-2500, 0);
    assertFalse(reloaded.hasOnlineLedgerBalance());
    reloaded.resetLastUpdateDates();
    assertEquals(0, reloaded.getMostRecentTxnUpdate());
  }
}
