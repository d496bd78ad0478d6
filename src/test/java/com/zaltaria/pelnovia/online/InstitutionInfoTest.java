/*
 * Checks that InstitutionInfo sees later puts into its wrapped SyncRecord, is valid only once both
 * ID and institution name are set, and is invalid when wrapping null.
 */
package com.zaltaria.pelnovia.online;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltaria.tiksync.SyncRecord;

import org.junit.jupiter.api.Test;

class InstitutionInfoTest {
  @Test
  void readsAndValidatesTheRecord() {
    SyncRecord rec = new SyncRecord();
    InstitutionInfo info = new InstitutionInfo(rec);
    rec.put(OnlineKeys.ID, "42");
    assertFalse(info.isValid());
    rec.put(OnlineKeys.INSTITUTION_NAME, "First Bank");
    assertTrue(info.isValid());
    assertFalse(new InstitutionInfo(null).isValid());
  }
}
