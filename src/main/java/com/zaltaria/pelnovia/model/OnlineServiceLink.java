package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.util.List;

/**
 * Link between a local account and an online account of an online service, as found in the
 * stored account mappings. The service itself is resolved lazily.
 */
public class OnlineServiceLink {

  /** The local account that is linked. Its book is used by {@link #getService()} to look up live data. */
  private final Account account;

  /**
   * When traversing a settings map, the service ID derived from the key. See
   * {@link OnlineService#getTIKServiceID()}.
   */
  public final String onlineServiceID;

  /**
   * When traversing a settings map, the online account ID derived from the key. This is intended
   * to identify an {@link OnlineAccountInfo} residing in the given service.
   */
  public final String accountID;

  /**
   * Lazy-resolved value, relative to the account's book. This may be null if no matching service
   * was found.
   */
  private OnlineService resolvedService = null;

  /** Whether the service lookup has already been done. */
  private boolean haveResolvedService = false;

  /** Constructor. */
  public OnlineServiceLink(String onlineServiceID, String accountID, Account account) {
    this.account = account;
    this.onlineServiceID = onlineServiceID;
    this.accountID = accountID;
  }

  /**
   * @return The resolved service, if a linked match could be found. A blank service ID never
   *     matches.
   */
  public OnlineService getService() {
    // A blank ID returns null before the cache is checked, so nothing is stored for it.
    if (StringUtils.isBlank(onlineServiceID)) {
      return null;
    } else if (haveResolvedService) {
      return resolvedService;
    }

    // Match on the TIK service ID first, then on the service ID.
    List<OnlineService> allServices = account.book.getOnlineInfo().getAllServices();
    for (OnlineService svc : allServices) {
      String tikID = svc.getTIKServiceID();
      if (StringUtils.isBlank(tikID) || !tikID.equals(this.onlineServiceID)) {
        continue;
      } else {
        this.resolvedService = svc;
        this.haveResolvedService = true;
        return svc;
      }
    }

    for (OnlineService svc : allServices) {
      if (svc.getServiceId().equals(this.onlineServiceID)) {
        this.resolvedService = svc;
        this.haveResolvedService = true;
        return svc;
      }
    }

    // A miss is cached as well, so a service added later is not seen by this link.
    this.haveResolvedService = true;
    return null;
  }

  /** Add this link to the list if its service is found and no equal link is already there. */
  public void addIfUniqueAndFound(List<OnlineServiceLink> links) {
    // A link whose service cannot be resolved is never added.
    OnlineService service = getService();
    if (service == null) {
      return;
    }

    for (OnlineServiceLink link : links) {
      OnlineService otherService = link.getService();
      if (otherService == null) {
        continue;
      } else if (link.account != this.account
          || !link.accountID.equals(this.accountID)
          || !service.equals(otherService)) {
        continue;
      }
      // Blocked by a duplication, just return
      return;
    }
    links.add(this);
  }
}
