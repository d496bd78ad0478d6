/*
 * Tests how online account numbers, reported by an online service as sync records, are linked to
 * local accounts. It covers setting and finding mappings with and without a service, migrating
 * numbers stored on accounts, choosing local account types for an online type, and finding
 * references and unmatched accounts. Helpers build account records with a number, name and type,
 * plus synced services and synced accounts under the root. Lookups go through a service's mapping
 * and can fall back to the mapping kept without a service, and the tests expect mappings to
 * survive a save and reopen.
 */
package com.zaltaria.pelnovia.model;

import static com.zaltaria.pelnovia.model.Account.AccountType.ASSET;
import static com.zaltaria.pelnovia.model.Account.AccountType.BANK;
import static com.zaltaria.pelnovia.model.Account.AccountType.CREDIT_CARD;
import static com.zaltaria.pelnovia.model.Account.AccountType.EXPENSE;
import static com.zaltaria.pelnovia.model.Account.AccountType.INVESTMENT;
import static com.zaltaria.pelnovia.model.Account.AccountType.LIABILITY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.OnlineAccountMapping.NameAndID;
import com.zaltaria.tiksync.SyncRecord;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineAccountMappingTest {
  /**
   * Each test opens its own book in a fresh directory.
   */
  @TempDir
  Path dir;

  /**
   * Builds an online account record from the number, name and type keys that the model reads.
   */
  private static SyncRecord olAcct(String number, String name, String type) {
    SyncRecord rec = new SyncRecord();
    rec.put("acct_num", number);
    rec.put("name", name);
    rec.put("acct_type", type);
    return rec;
  }

  /**
   * Only the type matters to the filter and compatibility checks; the number and name are fixed.
   */
  private static OnlineAccountInfo ofType(String type) {
    return new OnlineAccountInfo(olAcct("1", "x", type));
  }

  private static Account acct(AccountBook book, AccountType type, String name) {
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.syncItem();
    return acct;
  }

  /**
   * Creates and syncs a service with the given TIK and service IDs, offering the given records as
   * its available accounts.
   */
  private static OnlineService service(AccountBook book, String tikID, String serviceID,
      SyncRecord... accounts) {
    OnlineService svc = new OnlineService(book);
    svc.setTIKServiceID(tikID);
    svc.setServiceId(serviceID);
    svc.setAvailableAccounts(List.of(accounts));
    svc.syncItem();
    return svc;
  }

  private static List<String> ids(List<NameAndID> accounts) {
    return accounts.stream().map(n -> n.accountID).collect(Collectors.toList());
  }

  /**
   * Checks clearing a mapping, lookup with a default and with fallback to the service-less
   * mapping, the known-account list, the dump format and persistence.
   */
  @Test
  void mappingsFoundAgainWithFallbackAndAfterReopening() throws Exception {
    AccountBook book = AccountBook.openBook(dir.toFile());
    Account checking = acct(book, BANK, "Checking");
    Account card = acct(book, CREDIT_CARD, "Card");
    OnlineService svc = service(book, "tik1", "fi1",
        olAcct("222", "Visa", "credit"), olAcct("111", "Everyday", "checking"));
    OnlineAccountMapping svcMap = new OnlineAccountMapping(book, svc);
    svcMap.setMapping("111", checking);
    svcMap.setMapping("222", card);
    // Mapping 222 to null clears it for this service, while the service-less map keeps its own
    // 222.
    svcMap.setMapping("222", null);
    OnlineAccountMapping plain = new OnlineAccountMapping(book, null);
    plain.setMapping("222", card);
    plain.setMapping("333", null);
    // Only svcMap is synced here, yet plain's 222 mapping is also found below, even after
    // reopening.
    assertTrue(svcMap.syncItem());

    OnlineAccountMapping again = new OnlineAccountMapping(book, svc);
    assertSame(checking, again.getAccountForOnlineID("111", null));
    assertNull(again.getAccountForOnlineID("222", null));
    // Passing true falls back to the service-less mapping, where 222 still points to card; an
    // unknown ID returns the given default.
    assertSame(card, again.getAccountForOnlineID("222", null, true));
    assertSame(checking, again.getAccountForOnlineID("999", checking, true));
    // The known accounts include 333, even though it maps to null.
    assertEquals(Set.of("222", "333"), Set.copyOf(ids(plain.getKnownOnlineAccounts())));
    List<NameAndID> known = again.getKnownOnlineAccounts();
    // The list is in ID order, not the service's listing order, and carries the service's name and
    // type for each account.
    assertEquals(List.of("111", "222"), ids(known));
    assertEquals("Everyday", known.get(0).accountName);
    assertEquals("checking", known.get(0).getAccountInfo().getAccountType());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    again.dumpMappingInfo(new PrintStream(out, true));
    String dump = out.toString();
    // A line reads map.<TIK ID>:::<account ID>: followed by the UUID and name; the service-less
    // mapping uses map.none and shows its null account as _none_, and 222, cleared under tik1, is
    // left out.
    assertTrue(dump.contains("map.tik1:::111: " + checking.getUUID() + " (Checking)"), dump);
    assertTrue(dump.contains("map.none:::333: _none_"), dump);
    assertFalse(dump.contains("map.tik1:::222"), dump);

    book.save();
    AccountBook reopened = AccountBook.openBook(dir.toFile());
    OnlineService svc2 = reopened.getOnlineInfo().getAllServices().get(0);
    assertEquals(2, svc2.getAvailableAccounts().size());
    assertEquals(checking.getUUID(),
        new OnlineAccountMapping(reopened, svc2).getAccountForOnlineID("111", null).getUUID());
    assertEquals(card.getUUID(),
        new OnlineAccountMapping(reopened, null).getAccountForOnlineID("222", null).getUUID());
  }

  /**
   * Checks that account numbers stored on accounts are copied, trimmed, into mappings, and that a
   * second migration on a reopened book maps nothing new.
   */
  @Test
  void migrationCopiesAccountNumbersOnlyOnce() throws Exception {
    AccountBook book = AccountBook.openBook(dir.toFile());
    Account checking = acct(book, BANK, "Checking");
    // The surrounding spaces are stored here and must be trimmed to match 111.
    checking.setParameter("ofx_import_acct_num", " 111 ");
    checking.syncItem();
    Account card = acct(book, CREDIT_CARD, "Card");
    OnlineService svc = service(book, "tik1", "fi1", olAcct("111", "Everyday", "checking"),
        olAcct("", "No number", "checking"), olAcct("222", "Visa", "credit"));

    OnlineAccountMapping.migrateFromAccountData(book);
    assertSame(checking, new OnlineAccountMapping(book, null).getAccountForOnlineID("111", null));
    assertSame(checking, new OnlineAccountMapping(book, svc).getAccountForOnlineID("111", null));
    // No local account carries 222 yet, so nothing is found even with fallback.
    assertNull(new OnlineAccountMapping(book, svc).getAccountForOnlineID("222", null, true));

    card.setParameter("ofx_import_acct_num", "222");
    card.syncItem();
    book.save();
    AccountBook reopened = AccountBook.openBook(dir.toFile());
    // card now carries 222, but the second migration does not map it, while 111 from the first run
    // remains.
    OnlineAccountMapping.migrateFromAccountData(reopened);
    OnlineAccountMapping plain = new OnlineAccountMapping(reopened, null);
    assertNull(plain.getAccountForOnlineID("222", null));
    assertEquals(checking.getUUID(), plain.getAccountForOnlineID("111", null).getUUID());
  }

  /**
   * Checks the filter and the local types chosen for an online account type, and which local types
   * are compatible with which online types.
   */
  @Test
  void typeFiltersAndCompatibility() throws Exception {
    AccountBook book = AccountBook.openBook(dir.toFile());
    Map<AccountType, Account> accts = new EnumMap<AccountType, Account>(AccountType.class);
    for (AccountType type : List.of(BANK, CREDIT_CARD, INVESTMENT, ASSET, LIABILITY, EXPENSE)) {
      accts.put(type, acct(book, type, type.name()));
    }

    // Type matching ignores case and surrounding spaces.
    AcctFilter checkingFilter = OnlineAccountMapping.filterForOnlineAccountType(ofType(" Checking "));
    assertTrue(checkingFilter.matches(accts.get(BANK)));
    assertFalse(checkingFilter.matches(accts.get(CREDIT_CARD)));
    // format shows the account's name, which here is set to the type name.
    assertEquals("BANK", checkingFilter.format(accts.get(BANK)));
    // Null, blank and unknown types all give the viewable-accounts filter and the same five local
    // types, leaving out EXPENSE.
    for (OnlineAccountInfo other : Arrays.asList(null, ofType(""), ofType("bitcoin"))) {
      assertSame(AcctFilter.VIEWABLE_ACCOUNTS_FILTER,
          OnlineAccountMapping.filterForOnlineAccountType(other));
      assertEquals(Set.of(BANK, INVESTMENT, CREDIT_CARD, LIABILITY, ASSET),
          Set.copyOf(OnlineAccountMapping.localTypesForOnlineAccountType(other)));
    }
    assertEquals(Set.of(CREDIT_CARD, LIABILITY),
        Set.copyOf(OnlineAccountMapping.localTypesForOnlineAccountType(ofType("Credit"))));
    assertEquals(List.of(INVESTMENT),
        OnlineAccountMapping.localTypesForOnlineAccountType(ofType("brokerage")));

    // Y where the account type accepts each of these online types, in this order.
    String[] olTypes = {"checking", "credit", "billpay", "brokerage", "loan"};
    // For example, CREDIT_CARD accepts checking, credit and billpay but not brokerage or loan, and
    // EXPENSE accepts none of them.
    Map<AccountType, String> accepts = Map.of(BANK, "YYYNY", ASSET, "YYYNY", LIABILITY, "YYYNY",
        CREDIT_CARD, "YYYNN", INVESTMENT, "YNNYN", EXPENSE, "NNNNN");
    for (Map.Entry<AccountType, String> entry : accepts.entrySet()) {
      StringBuilder got = new StringBuilder();
      for (String olType : olTypes) {
        got.append(AccountUtil.isCompatibleWith(ofType(olType), accts.get(entry.getKey())) ? 'Y' : 'N');
      }
      assertEquals(entry.getValue(), got.toString(), entry.getKey().name());
    }
    // A null on either side is never compatible.
    assertFalse(AccountUtil.isCompatibleWith(null, accts.get(BANK)));
    assertFalse(AccountUtil.isCompatibleWith(ofType("checking"), null));
  }

  /**
   * Checks finding service links to an account, listing online accounts that have no mapping, and
   * resolving and deduplicating links.
   */
  @Test
  void serviceReferencesUnmatchedAccountsAndLinks() throws Exception {
    AccountBook book = AccountBook.openBook(dir.toFile());
    Account checking = acct(book, BANK, "Checking");
    OnlineService svc1 = service(book, "tik1", "fi1",
        olAcct("111", "Everyday", "checking"), olAcct("222", "Savings", "savings"));
    OnlineService svc2 = service(book, "tik2", "fi2", olAcct("333", "Visa", "credit"));
    // This mapping is never synced, yet the reference search below finds it.
    new OnlineAccountMapping(book, svc1).setMapping("111", checking);
    OnlineAccountMapping plain = new OnlineAccountMapping(book, null);
    plain.setMapping("222", checking);
    plain.syncItem();

    List<OnlineServiceLink> refs = OnlineAccountMapping.findServiceReferencesToAccount(checking);
    // Only the tik1 link for 111 is found; the service-less mapping of 222 is not a service
    // reference.
    assertEquals(1, refs.size());
    assertEquals("tik1", refs.get(0).onlineServiceID);
    assertEquals("111", refs.get(0).accountID);
    assertEquals(1, OnlineAccountMapping.findServiceReferencesToAccount(svc1, checking).size());
    assertTrue(OnlineAccountMapping.findServiceReferencesToAccount(svc2, checking).isEmpty());
    assertTrue(OnlineAccountMapping.findServiceReferencesToAccount(null, checking).isEmpty());
    // A null service gives an empty list, but a null account gives null.
    assertNull(OnlineAccountMapping.findServiceReferencesToAccount(null));

    // an item of the service type that is not an OnlineService is passed over
    PelnoviaSyncableItem notAService = new PelnoviaSyncableItem(book);
    notAService.setParameter("obj_type", OnlineService.SYNCABLE_TYPE_VALUE);
    assertTrue(notAService.syncItem());
    // 111 is mapped under svc1 and so left out, while 222, mapped only without a service, is still
    // listed as unmatched.
    assertEquals(List.of("222", "333"), ids(OnlineAccountMapping.findUnmatchedReferences(book, null)));
    assertEquals(List.of("333"), ids(OnlineAccountMapping.findUnmatchedReferences(book, svc2)));

    // Found by TIK ID, then by service ID; an equal link, an unknown or a blank ID is not added.
    List<OnlineServiceLink> links = new ArrayList<OnlineServiceLink>();
    refs.get(0).addIfUniqueAndFound(links);
    // fi1 finds svc1 by service ID, which makes this link equal to the first, so it is skipped;
    // fi2 adds svc2's link.
    new OnlineServiceLink("fi1", "111", checking).addIfUniqueAndFound(links);
    new OnlineServiceLink("fi2", "333", checking).addIfUniqueAndFound(links);
    new OnlineServiceLink("nosuch", "111", checking).addIfUniqueAndFound(links);
    new OnlineServiceLink("", "111", checking).addIfUniqueAndFound(links);
    assertEquals(2, links.size());
    assertSame(svc1, links.get(0).getService());
    assertSame(svc2, links.get(1).getService());
  }
}
