package com.zaltaria.pelnovia.model;

import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StringUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import static java.util.Map.entry;

/**
 * A wrapper around a PelnoviaSyncableItem that helps us track the mapping between an account
 * being downloaded (which is associated with a download service) and a local account being linked
 * to.
 */
public class OnlineAccountMapping {

  /**
   * Struct containing a name and ID. The ID should be unique within the scope of an online service.
   * The name may not be, or may be the empty string. This is useful for tracking an account and
   * knowing its default string value and storage ID, even if it is not mapped to any local Account
   */
  public static class NameAndID {

    /**
     * Helpful, user-friendly identifier for the online account. This may not be unique, or may be
     * the empty string.
     */
    public final String accountName;
    /**
     * Internal value used by local accounts to identify an online account, and by online services
     * to identify a download target.
     *
     * <p>For some places where online services have been read, this <em>may be</em> the same as the
     * account name.
     *
     * @see OnlineAccountInfo#getAccountNumber()
     */
    public final String accountID;

    private OnlineAccountInfo accountInfo = null;

    NameAndID(String accountID) {
      this(accountID, accountID);
      accountInfo = null;
    }

    NameAndID(String accountName, String accountID) {
      this.accountName = accountName == null ? "" : accountName;
      this.accountID = accountID;
    }

    NameAndID(OnlineAccountInfo onlineAccount) {
      this(onlineAccount.getDisplayName(), onlineAccount.getAccountNumber());
      accountInfo = onlineAccount;
    }

    public OnlineAccountInfo getAccountInfo() {
      return accountInfo;
    }
  }

  /**
   * ID of the settings record stored in each AccountBook. While each service will have its own
   * mapping, they are all contained within the single storage object.
   */
  private static final String ONLINE_ACCOUNT_MAPPINGS_OBJ_ID = "online_acct_mapping";

  /** The path scope used for settings that do not map to any specific service. */
  private static final String NON_SERVICE_MAP_PREFIX = "map.none:::";

  /** Start path segment used for service-specific mappings. */
  private static final String SERVICE_MAP_PREFIX = "map.";

  /** Path segment for the delimiter between the service and account number for a mapping. */
  private static final String SERVICE_MAP_INFIX = ":::";

  /** Our storage for all online account mappings. */
  private final PelnoviaSyncableItem mappings;

  /** The prefix used by this instance, for both settings and defaults. */
  private final String mapPrefix;

  /**
   * Instance we maintain for using the legacy, non-service-specific mapping in lookups when we have
   * a service bound.
   */
  private final OnlineAccountMapping noServiceMapping;

  /** Service for this instance. We can be bound to a service or unbound. */
  private final OnlineService onlineService;

  /**
   * Constructor for account mapping data for a given service (which may be null.)
   */
  public OnlineAccountMapping(AccountBook book, OnlineService onlineService) {
    // The storage item is looked up in the book and created there on first use, so every instance
    // for a book shares one record.
    this.mappings = getMappingStorage(book);
    this.onlineService = onlineService;
    // Build the prefix used in this instance.
    String serviceID = onlineService == null ? null : onlineService.getTIKServiceID();
    // A service ID "abc" gives the prefix "map.abc:::"; a null or blank ID gives "map.none:::".
    this.mapPrefix = prefixForServiceID(serviceID);
    // Only a bound instance keeps an unbound companion for fallback lookups; the companion is
    // built with a null service and so has none itself, which stops the recursion.
    this.noServiceMapping = StringUtils.isBlank(serviceID)
        ? null
        : new OnlineAccountMapping(book, null);
  }

  /** Outputs the mappings stored within the object to the given stream. */
  public void dumpMappingInfo(PrintStream out) {
    out.println("Account mappings:");
    AccountBook book = mappings.getBook();
    // Every parameter in the record is printed, including non-mapping keys such as "migrated".
    for (String mappingKey : mappings.info.keySet()) {
      String mappingValue = mappings.info.get(mappingKey);
      // Values that are not account UUIDs, such as "_none_", are printed as they are.
      Account acct = book.getAccountByUUID(mappingValue);
      out.println(mappingKey
          + ": "
          + (acct == null ? mappingValue : (mappingValue + " (" + acct.getFullAccountName() + ")"))
      );
    }
  }

  /** @return The prefix to apply to a serviceID for this instance. */
  private static String prefixForServiceID(String onlineServiceID) {
    if (StringUtils.isBlank(onlineServiceID)) {
      return NON_SERVICE_MAP_PREFIX;
    } else {
      return SERVICE_MAP_PREFIX + onlineServiceID + SERVICE_MAP_INFIX;
    }
  }

  /**
   * @return All online accounts that we know about for the current online service. Without a
   *     service these come from the locally stored mappings; with a service they come from the
   *     accounts available from the service, sorted by name.
   */
  public List<NameAndID> getKnownOnlineAccounts() {
    if (onlineService == null) {
      // Without a service, the online account IDs are taken from the stored mapping keys.
      return mappings.getParameterKeys().stream()
          .filter(key -> key.startsWith(mapPrefix))
          .map(key -> new NameAndID(key.substring(mapPrefix.length())))
          .collect(Collectors.toList());
    } else {
      // For services, we get data from the accounts returned by the service.
      Map<String, OnlineAccountMapping.NameAndID> idMap = new HashMap<>();
      for (OnlineAccountInfo onlineAccount : onlineService.getAvailableAccounts()) {
        // Keyed by account number, so when the service repeats a number only the last account
        // returned is kept.
        idMap.put(onlineAccount.getAccountNumber(), new NameAndID(onlineAccount));
      }

      List<NameAndID> accounts = new ArrayList<>(idMap.values());
      // Sort by account name.
      accounts.sort(Comparator.comparing(o -> o.accountName));
      return accounts;
    }
  }

  /**
   * Look for existing mappings to local accounts stored with the accounts themselves and copy them
   * into the consolidated mapping storage, once per book. Account numbers found on local accounts
   * go into the non-service mapping; each service's available accounts then get a service-specific
   * mapping where a local account can be found.
   */
  public static void migrateFromAccountData(AccountBook book) {
    PelnoviaSyncableItem mappings = getMappingStorage(book);
    // The flag lives in the same record as the mappings, so migration runs once per book and syncs
    // along with them.
    if (mappings.getBooleanParameter("migrated", false)) {
      return;
    }

    Map<String, Account> oldAccountNumMap = new HashMap<>();
    OnlineAccountMapping oldMapping = new OnlineAccountMapping(book, null);
    List<String> olAccountNumbers = new ArrayList<>();
    Iterator<Account> it = AccountUtil.getAccountIterator(book);
    while (it.hasNext()) {
      Account account = it.next();
      olAccountNumbers.clear();

      // 1) The OFX account number stored on the account
      String acctID = account.getOFXAccountNumber();
      if (!StringUtils.isBlank(acctID)) {
        // IDs are trimmed before use as keys, so surrounding whitespace does not create a separate
        // mapping.
        olAccountNumbers.add(acctID.trim());
      }

      // 2) The import account number parameter
      acctID = account.getParameter("ofx_import_acct_num", null);
      if (!StringUtils.isBlank(acctID)) {
        olAccountNumbers.add(acctID.trim());
      }

      // Process discovered ids as local, general-purpose mapping
      for (String ofxAccountID : olAccountNumbers) {
        if (StringUtils.isBlank(ofxAccountID)) {
          continue;
        }

        // The map keeps the first account for the warning, but setMapping below still runs for
        // each one, so the stored mapping ends on the later account, as the message says.
        Account prevAccount = oldAccountNumMap.get(ofxAccountID);
        if (prevAccount != null) {
          System.err.println("multiple local accounts match to online account number '"
              + ofxAccountID + "':");
          System.err.println("  both '" + prevAccount + "' and '" + account
              + "' (we'll keep the latter one)");
        } else {
          oldAccountNumMap.put(ofxAccountID, account);
        }
        oldMapping.setMapping(ofxAccountID, account);
      }
    }

    // Items of type "olsvc" that are not OnlineService instances are skipped below.
    List<SyncableItem> services = book.getItemsWithType("olsvc");
    for (SyncableItem serviceObj : services) {
      if (!(serviceObj instanceof OnlineService)) {
        continue;
      }

      OnlineService service = (OnlineService)serviceObj;
      OnlineAccountMapping serviceMap = new OnlineAccountMapping(book, service);
      for (OnlineAccountInfo availableAccount : service.getAvailableAccounts()) {
        String onlineAccountNumber = availableAccount.getAccountNumber();
        if (StringUtils.isBlank(onlineAccountNumber)) {
          System.err.println("online account " + availableAccount
              + " has no unique ID! skipping it");
          continue;
        }

        // The fallback to the non-service mapping finds the entries written in the first pass, so
        // that pass must come first.
        Account currentAccount = serviceMap.getAccountForOnlineID(
            onlineAccountNumber,
            null,
            true);
        if (currentAccount != null) {
          serviceMap.setMapping(onlineAccountNumber, currentAccount);
        }
      }
    }

    // The flag is set only after both passes, and a single sync persists the mappings and the flag
    // together.
    mappings.setParameter("migrated", true);
    mappings.syncItem();
  }

  /** @see PelnoviaSyncableItem#syncItem */
  public boolean syncItem() {
    return mappings.syncItem();
  }

  /**
   * Set the mapping from the given online account ID to the given account object.
   *
   * @param onlineAccountID is the ID that this service uses to identify the account
   * @param account the object that this account is mapped to
   */
  public void setMapping(String onlineAccountID, Account account) {
    // An unbound instance given no account stores "_none_", so the ID stays among the stored keys
    // that getKnownOnlineAccounts lists.
    if (onlineService != null || account != null) {
      mappings.setAccountParameter(null, mapPrefix + onlineAccountID, account);
    } else {
      // Only the non-service mapping stores an explicit "no account" choice.
      mappings.setParameter(mapPrefix + onlineAccountID, "_none_");
    }
  }

  /**
   * See {@link #getAccountForOnlineID(String, Account, boolean)}; this variant does not fall back
   * to the non-service-specific mapping.
   */
  public Account getAccountForOnlineID(String onlineAccountID, Account defaultValue) {
    return getAccountForOnlineID(onlineAccountID, defaultValue, false);
  }

  /**
   * Check for an entry related to this instance before returning the provided fallback. If
   * checkNonServiceValues is set, the non-service-specific mapping is also consulted.
   */
  public Account getAccountForOnlineID(String onlineAccountID,
      Account defaultValue,
      boolean checkNonServiceValues) {
    Account match = mappings.getAccountParameter(null, mapPrefix + onlineAccountID, null);
    // The fallback is unbound and uses the two-argument lookup, so the chain stops after one step
    // and passes defaultValue through.
    if (match == null && noServiceMapping != null && checkNonServiceValues) {
      match = noServiceMapping.getAccountForOnlineID(onlineAccountID, defaultValue);
    }
    return match == null
        ? defaultValue
        : match;
  }

  /**
   * @return a filter matching local accounts whose type fits the given online account's type. If
   * the online account type is missing or unrecognized, all viewable accounts are allowed.
   */
  public static AcctFilter filterForOnlineAccountType(OnlineAccountInfo accountInfo) {
    if (accountInfo == null) {
      return AcctFilter.VIEWABLE_ACCOUNTS_FILTER;
    }

    String onlineType = accountInfo.getAccountType();
    if (StringUtils.isBlank(onlineType)) {
      return AcctFilter.VIEWABLE_ACCOUNTS_FILTER;
    }

    // Lookup keys are lowercase, so " Checking " matches "checking". Unknown types fall back to
    // all viewable accounts.
    onlineType = onlineType.toLowerCase(Locale.ROOT).trim();
    AcctFilter filter = accountTypeFilterMap.get(onlineType);
    return filter == null
        ? AcctFilter.VIEWABLE_ACCOUNTS_FILTER
        : filter;
  }

  /**
   * @return Types for the given online account type. If the type is unrecognized, this will return
   * all possible account types. In all cases these are provided as a <code>List</code> to avoid
   * leaking our lookup container.
   */
  public static List<AccountType> localTypesForOnlineAccountType(OnlineAccountInfo acctInfo) {
    String onlineType = acctInfo == null ? null : acctInfo.getAccountType();
    // A null info, a blank type or an unknown type yields all five onlineable types.
    Map<AccountType, Object> typeMap = StringUtils.isBlank(onlineType)
        ? null
        : onlineTypeToLocalTypes.get(onlineType.toLowerCase(Locale.ROOT).trim());
    // The copy is unmodifiable. Its order follows the Map.ofEntries key set, which is unspecified.
    return List.copyOf(typeMap == null
        ? ALL_ONLINEABLE_TYPES.keySet()
        : typeMap.keySet());
  }

  /**
   * @return All of the links for the given service that reference the passed account. This may be
   *     empty. A null service only matches links without a service ID.
   */
  public static List<OnlineServiceLink> findServiceReferencesToAccount(OnlineService service,
      Account account) {
    List<OnlineServiceLink> allServiceLinks = findServiceReferencesToAccount(account);
    if (service == null) {
      return allServiceLinks.stream()
          .filter(link -> link.onlineServiceID == null)
          .collect(Collectors.toList());
    } else {
      String serviceID = service.getTIKServiceID();
      return allServiceLinks.stream()
          .filter(link -> serviceID.equals(link.onlineServiceID))
          .collect(Collectors.toList());
    }
  }

  /**
   * List all of the unmatched references (online accounts that fail to map back to a local
   * account.)
   */
  public static List<NameAndID> findUnmatchedReferences(AccountBook book,
      OnlineService filterService) {
    List<OnlineService> services = filterService != null
        ? List.of(filterService)
        : book.getItemsWithType("olsvc").stream()
            .map(obj -> (obj instanceof OnlineService
                ? (OnlineService)obj
                : null))
            .filter(svc -> svc != null)
            .collect(Collectors.toList());
    List<NameAndID> unmatchedAccounts = new ArrayList<>();
    for (OnlineService svc : services) {
      OnlineAccountMapping svcMap = new OnlineAccountMapping(book, svc);
      for (OnlineAccountInfo onlineAccount : svc.getAvailableAccounts()) {
        NameAndID nameAndID = new NameAndID(onlineAccount);
        // The two-argument lookup ignores legacy non-service mappings, so an account mapped only
        // there still counts as unmatched.
        if (svcMap.getAccountForOnlineID(nameAndID.accountID, null) == null) {
          unmatchedAccounts.add(nameAndID);
        }
      }
    }
    return unmatchedAccounts;
  }

  /**
   * @return All of the service-specific links that reference the passed account. This may be
   *     empty, or null if no account is given. The stored mapping keys are scanned, since they
   *     can't be looked up by account directly.
   */
  public static List<OnlineServiceLink> findServiceReferencesToAccount(Account account) {
    if (account == null) {
      return null;
    }

    String accountID = account.getUUID();
    PelnoviaSyncableItem mappings = OnlineAccountMapping.getMappingStorage(account.book);
    List<OnlineServiceLink> foundLinks = new ArrayList<>();
    for (String paramKey : mappings.getParameterKeys()) {
      // Only entries whose value is this account's UUID are considered; the key is parsed
      // afterwards.
      String parameterVal = mappings.getParameter(paramKey, "");
      if (!parameterVal.equals(accountID)) {
        continue;
      }

      // Skip the non-service-specific mapping and any keys that aren't mappings.
      if (paramKey.startsWith(NON_SERVICE_MAP_PREFIX)
          || !paramKey.startsWith(SERVICE_MAP_PREFIX)) {
        continue;
      }

      // The split is at the first ":::", so "map.abc:::12:::3" gives service "abc" and account
      // "12:::3".
      int infixIdx = paramKey.indexOf(SERVICE_MAP_INFIX);
      if (infixIdx < 0) {
        continue;
      }

      String serviceID = paramKey.substring(SERVICE_MAP_PREFIX.length(), infixIdx);
      String onlineAccountID = paramKey.substring(infixIdx + SERVICE_MAP_INFIX.length());
      foundLinks.add(new OnlineServiceLink(serviceID, onlineAccountID, account));
    }
    return foundLinks;
  }

  /**
   * The method is synchronized on the class, so two first uses of a book cannot both create a
   * storage item.
   */
  private static synchronized PelnoviaSyncableItem getMappingStorage(AccountBook book) {
    PelnoviaSyncableItem item = book.getItemForID(ONLINE_ACCOUNT_MAPPINGS_OBJ_ID);
    if (item == null) {
      item = new PelnoviaSyncableItem(book);
      // The fixed ID lets getItemForID find this item once syncItem has registered it in the book,
      // as the assert checks.
      item.setParameter("id", ONLINE_ACCOUNT_MAPPINGS_OBJ_ID);
      item.setParameter("obj_type", "misc");
      item.syncItem();
      assert (book.getItemForID(ONLINE_ACCOUNT_MAPPINGS_OBJ_ID) == item);
    }
    return item;
  }

  /** Filters for each known online account type. */
  private static final Map<String, AcctFilter> accountTypeFilterMap = new HashMap<>();

  /** Lookup from lowercased online account types to the local account types they may match. */
  private static final Map<String, Map<AccountType, Object>> onlineTypeToLocalTypes = new HashMap<>();

  /** The map of ALL currently possible account types. */
  private static final Map<AccountType, Object> ALL_ONLINEABLE_TYPES = Map.ofEntries(
      entry(AccountType.BANK, ""),
      entry(AccountType.INVESTMENT, ""),
      entry(AccountType.CREDIT_CARD, ""),
      entry(AccountType.LIABILITY, ""),
      entry(AccountType.ASSET, "")
  );

  static {
    // Only the keys of these maps matter; the "" values are placeholders. Keys must be lowercase
    // to match the lowercased lookups.
    onlineTypeToLocalTypes.put("depository", Map.ofEntries(
        entry(AccountType.BANK, ""),
        entry(AccountType.INVESTMENT, ""),
        entry(AccountType.ASSET, "")
    ));
    onlineTypeToLocalTypes.put("checking", Map.ofEntries(
        entry(AccountType.BANK, ""),
        entry(AccountType.INVESTMENT, ""),
        entry(AccountType.ASSET, "")
    ));
    onlineTypeToLocalTypes.put("savings", Map.ofEntries(
        entry(AccountType.BANK, ""),
        entry(AccountType.INVESTMENT, ""),
        entry(AccountType.ASSET, "")
    ));
    onlineTypeToLocalTypes.put("creditline", Map.ofEntries(
        entry(AccountType.CREDIT_CARD, ""),
        entry(AccountType.LIABILITY, "")
    ));
    onlineTypeToLocalTypes.put("credit", Map.ofEntries(
        entry(AccountType.CREDIT_CARD, ""),
        entry(AccountType.LIABILITY, "")
    ));
    onlineTypeToLocalTypes.put("moneymrkt", Map.ofEntries(
        entry(AccountType.BANK, ""),
        entry(AccountType.INVESTMENT, ""),
        entry(AccountType.ASSET, "")
    ));
    onlineTypeToLocalTypes.put("loan", Map.ofEntries(
        entry(AccountType.CREDIT_CARD, ""),
        entry(AccountType.LIABILITY, "")
    ));

    onlineTypeToLocalTypes.put("investment", Map.ofEntries(
        entry(AccountType.INVESTMENT, "")
    ));
    onlineTypeToLocalTypes.put("brokerage", Map.ofEntries(
        entry(AccountType.INVESTMENT, "")
    ));

    // Default all types.
    onlineTypeToLocalTypes.put("other", Map.ofEntries(
        entry(AccountType.BANK, ""),
        entry(AccountType.INVESTMENT, ""),
        entry(AccountType.CREDIT_CARD, ""),
        entry(AccountType.LIABILITY, ""),
        entry(AccountType.ASSET, "")
    ));

    // "all" shares the same map used as the fallback for unknown types.
    onlineTypeToLocalTypes.put("all", ALL_ONLINEABLE_TYPES);

    // Build the filters to check against
    for (String onlineType : onlineTypeToLocalTypes.keySet()) {
      // The loop runs after every type is registered, so each online type gets exactly one filter.
      accountTypeFilterMap.put(
          onlineType,
          new AccountTypeFilter(onlineTypeToLocalTypes.get(onlineType))
      );
    }
  }

  /** Basic filter matching against lists of local types. */
  private static class AccountTypeFilter implements AcctFilter {
    final Map<AccountType, Object> typeMap;

    AccountTypeFilter(Map<AccountType, Object> allowedTypes)
    {
      typeMap = allowedTypes;
    }

    @Override
    public boolean matches(Account acct) {
      // Only the account type is checked here; unlike the fallback filter, viewability is not.
      return typeMap.containsKey(acct.getAccountType());
    }

    @Override
    public String format(Account acct) {
      // A null account formats as "".
      return acct == null ? "" : acct.getFullAccountName();
    }
  }
}
