package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;

import java.util.ArrayList;
import java.util.List;

/** The online banking data of a book, read from the book's items. */
public class OnlineInfo {
  private final AccountBook book;

  OnlineInfo(AccountBook book) {
    this.book = book;
  }

  /** The book's online services, in the order they were added to the book. */
  public List<OnlineService> getAllServices() {
    List<OnlineService> services = new ArrayList<OnlineService>();
    for (SyncableItem item : book.getItemsWithType(OnlineService.SYNCABLE_TYPE_VALUE)) {
      if (item instanceof OnlineService) {
        services.add((OnlineService)item);
      }
    }
    return services;
  }
}
