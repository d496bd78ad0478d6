package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.util.Comparator;

/**
 * <p>The <code>TxnSortOrder</code> enum defines the possible <em>sort orders</em>
 * by which transactions may be sorted.</p>
 *
 * @see Txn
 */

public enum TxnSortOrder implements Comparator<Txn> {

    // sort first by the date posted and then the date entered
    DATE( AccountUtil.DATE, AccountUtil::compDateDateEntered, "sortby_date" ),

    // sort first by the date entered and then by the posted date
    DATE_ENTERED( AccountUtil.DATE_ENTERED, AccountUtil.DATE_ENTERED_COMPARATOR, "sortby_date_entered" ),

    // sort by the transaction description
    DESCRIPTION( AccountUtil.DESCRIPTION, AccountUtil.TXN_DESCRIPTION, "sortby_description" ),

    // sort by the transaction account
    ACCOUNT( AccountUtil.ACCOUNT, AccountUtil::compAccountDateAmount, "sortby_account" ),

    // sort by the transaction category
    CATEGORY( AccountUtil.CATEGORY, AccountUtil::compCategoryDateAmountOtherSide, "sortby_category" ),

    // sort first by the transaction amount and then the time entered
    AMOUNT( AccountUtil.AMOUNT, TxnSortOrder::compAmount, "sortby_amount" ),

    // sort first by the date posted and then the transaction amount
    DATE_THEN_AMOUNT( AccountUtil.DATE_THEN_AMOUNT, TxnSortOrder::compDateThenAmount, "sortby_date_amount" ),

    // sort first by the date posted and then the transaction status
    DATE_THEN_STATUS( AccountUtil.DATE_THEN_STATUS, TxnSortOrder::compDateThenStatus, "sortby_date_status" ),

    // sort first by the date posted and then the transaction check number
    DATE_THEN_CHECKNUM( AccountUtil.DATE_THEN_CHECKNUM, TxnSortOrder::compDateCheckNum, "sortby_date_check#" ),

    // sort first by the tax date and then the transaction check number
    TAXDATE_THEN_CHECKNUM( AccountUtil.TAXDATE_THEN_CHECKNUM, TxnSortOrder::compTaxDateCheckNum, "sortby_taxdate_check#" ),

    // sort by the transaction check number
    CHECKNUM( AccountUtil.CHECKNUM, TxnSortOrder::compCheckNumId, "sortby_check#" ),

    // sort by the transaction check number of the parent transaction (or self)
    CHECKNUM_PARENT( AccountUtil.CHECKNUM_PARENT, TxnSortOrder::compCheckNumParent, "sortby_checknum_parent" ),

    // sort by the transaction check number after converting to integer
    CHECKNUM_INT( AccountUtil.CHECKNUM_INT, TxnSortOrder::compCheckIntID, "sortby_checknum_numeric" ),

    STATUS_THEN_CKNUM(AccountUtil.STATUS_THEN_CKNUM, TxnSortOrder::compStatusChecknum, "sortby_status_check#"),
    
    // sort first by the transaction status and then the date
    STATUS_THEN_DATE( AccountUtil.STATUS_THEN_DATE, TxnSortOrder::compStatus, "sortby_status"),

    // sort by the transaction action type
    ACTION( AccountUtil.ACTION, TxnSortOrder::compAction, "sortby_action" ),

    // these are the same sort criteria as above, but in reverse order

    REVERSE_DATE( DATE ),
    /**
     * Each reverse constant must come after the one it mirrors. Its constructor reads that
     * constant's fields and links it back, and enum constants are built in declaration order.
     */
    REVERSE_DATE_ENTERED( DATE_ENTERED ),
    REVERSE_DESCRIPTION( DESCRIPTION ),
    REVERSE_ACCOUNT( ACCOUNT ),
    REVERSE_CATEGORY( CATEGORY ),
    REVERSE_AMOUNT( AMOUNT ),
    REVERSE_DATE_THEN_AMOUNT(DATE_THEN_AMOUNT),
    REVERSE_DATE_THEN_STATUS(DATE_THEN_STATUS),
    REVERSE_DATE_THEN_CHECKNUM( DATE_THEN_CHECKNUM ),
    REVERSE_TAXDATE_THEN_CHECKNUM( TAXDATE_THEN_CHECKNUM ),
    REVERSE_CHECKNUM( CHECKNUM ),
    REVERSE_CHECKNUM_PARENT( CHECKNUM_PARENT ),
    REVERSE_CHECKNUM_INT( CHECKNUM_INT ),
    REVERSE_STATUS_THEN_CKNUM(STATUS_THEN_CKNUM),
    REVERSE_STATUS_THEN_DATE(STATUS_THEN_DATE),;
    
    // the legacy identifier, used to track which rows columns are sorted by
    private int legacyID;
    
    // the field identifier, also used in sorting the rows and columns
    private String fieldID;
    
    // identify whether or not this enum instance is an ascending or descending sort order     
    private boolean ascending;
        
    // the comparator which will perform the actual sorting, in ascending order   
    private Comparator<Txn> comparator;
    
    // the corresponding instance sorting in the opposite direction
    private TxnSortOrder invertedOrder;
    
    /**
     * Instantiate an ascending sort order instance
     * 
     * @param legacyID the integer ID used for the ordering
     * @param comparator the comparator used for sorting
     * @param fieldID the field identifier
     */
    TxnSortOrder(int legacyID, Comparator<Txn> comparator, String fieldID ) {
        // The legacy IDs are neither contiguous nor in declaration order. They are lookup keys for
        // fromInt, so each must stay unique per direction and keep its value.
        this.legacyID = legacyID;
        this.fieldID = fieldID;
        this.comparator = comparator;
        this.ascending = true;
    }
    
    /**
     * Instantiate a descending sort order instance
     *
     * @param invertedOrder the ascending order instance
     * 
     * @throws NullPointerException if the ascending order instance is <code>null</code>
     */
    TxnSortOrder( TxnSortOrder invertedOrder ) {
        // A descending constant copies the ascending comparator unchanged. The direction is
        // applied only in compare().
        this.legacyID = invertedOrder.legacyID;
        this.fieldID = invertedOrder.fieldID;
        this.comparator = invertedOrder.comparator;
        this.ascending = false;
        this.invertedOrder = invertedOrder;
        // This back link gives the ascending constant its inverse. Constants with no reverse entry
        // keep invertedOrder null.
        invertedOrder.invertedOrder = this;
    }

    /**
     * Returns the default (date-based) order for sorting transactions.
     * 
     * @return the default date-based order for sorting transactions
     */
    public static TxnSortOrder defaultDateOrder() {
        return DATE_THEN_AMOUNT;
    }
    
    /**
     * Get the TxnSortOrder instance for the specified sort ID and 
     * sort direction
     * 
     * @param sortID the legacy integer sort ID
     * @param ascending <code>true</code> for an ascending sort order, 
     * <code>false</code> for a descending sort order
     * 
     * @return the appropriately ordered TxnSortOrder instance
     */
    public static TxnSortOrder fromInt(int sortID, boolean ascending) {
        // Negative IDs skip the search. Unknown IDs, or an ID with no constant in the requested
        // direction, fall back to DATE_THEN_AMOUNT in that direction.
        if( sortID >= 0 ) {
            for( TxnSortOrder sortOrder : TxnSortOrder.values() ) {
                // Each descending constant shares its ascending constant's legacyID, so the
                // direction flag is what tells the two apart.
                if( sortOrder.isAscending() != ascending ) {
                    continue;
                }
                if( sortOrder.legacyID == sortID ) {
                    return sortOrder;
                }                
            }        
        }
        // default is date based
        return ascending ? defaultDateOrder().getAscendingOrder() : defaultDateOrder().getDescendingOrder();
    }
    
    
    /**
     * Get the TxnSortOrder instance for the specified field ID and 
     * sort direction
     * 
     * @param fieldID the sort field identifier
     * @param ascending <code>true</code> for an ascending sort order, 
     * <code>false</code> for a descending sort order
     * 
     * @return the appropriately ordered TxnSortOrder instance
     */
    public static TxnSortOrder fromFieldID(String fieldID, boolean ascending) {
        if( !StringUtils.isEmpty( fieldID ) ) {
            for( TxnSortOrder sortOrder : TxnSortOrder.values() ) {
                if( sortOrder.isAscending() != ascending ) {
                    continue;
                }
                // The match is exact and case-sensitive. Null or empty IDs return the default.
                if( sortOrder.fieldID.equals( fieldID) ) {
                    return sortOrder;
                }                
            }
        }
        // default is date based
        return defaultDateOrder().derivedOrder( ascending );
    }
            
    /**
     * Get the comparator used to perform sorting
     * 
     * @return the comparator
     */
    public Comparator<Txn> getComparator() {
        return this.comparator;
    }
    
    /**
     * Identify whether this enum instance represents an ascending
     * or descending sort order
     * 
     * @return <code>true</code> if this enum instance is an ascending
     * sort order, <code>false</code> if it is a descending sort order
     */
    public boolean isAscending() {
        return this.ascending;
    }
    
    /**
     * Get the inverted order. For example, if this instance is ascending,
     * the equivalent descending instance will be returned. Similarly, if
     * this instance is descending, the equivalent ascending instance will be returned. 
     * 
     * @return the inverted order 
     */
    public TxnSortOrder getInvertedOrder() {
        return this.invertedOrder;
    }
    
    /**
     * Get the ascending order variant of this sort order instance.
     * 
     * @return the corresponding ascending order instance, or this 
     * instance if it's already ascending
     */
    public TxnSortOrder getAscendingOrder() {
        return ( this.ascending ? this : getInvertedOrder() );
    }
    
    /**
     * Get the descending order variant of this sort order instance.
     * 
     * @return the corresponding descending order instance, or this 
     * instance if it's already descending
     */
    public TxnSortOrder getDescendingOrder() {
        return ( this.ascending ? getInvertedOrder() : this );
    }
    
    /**
     * Compare the two transactions using this order's comparator and direction.
     * 
     * @return negative, zero, or positive, depending on how the transactions compare
     */
    @Override
    public int compare( Txn t1, Txn t2 ) {
        // Descending order negates the shared comparator's result, so ties stay ties in both
        // directions.
        return comparator.compare( t1, t2 ) * ( this.ascending ? 1 : -1 );
    }
  
    private static int compAmount(Txn t1, Txn t2) {
      // larger amounts sort first
      long amCmp = t2.getValue() - t1.getValue();
      if (amCmp==0) {
        // Equal amounts are ordered by date entered.
        return AccountUtil.compDateEntered(t1, t2);
      }
      return (amCmp < 0 ? -1 : 1);
    }    
    
  private static int compDateThenAmount(Txn t1, Txn t2) {
    int dtCmp = AccountUtil.compDate(t1, t2);
    // Transactions on the same posted date are ordered by descending amount, then by date entered.
    if (dtCmp==0) {return compAmount(t1, t2);}
    return dtCmp;
  }
    
  private static int compDateThenStatus(Txn t1, Txn t2) {
    int dtCmp = AccountUtil.compDate(t1, t2);
    if (dtCmp==0) {return compStatus(t1, t2);}
    return dtCmp;
  }  
    
  private static int compStatus(Txn t1, Txn t2){
    // A lower status value sorts first. Equal statuses fall back to posted date, then date
    // entered.
    int stCmp = t1.getStatus() -t2.getStatus();
    return stCmp == 0 ? AccountUtil.compDateDateEntered(t1, t2) : stCmp;          
  }
    
    private static int compAction(Txn t1, Txn t2) {
      // This compares the parent transaction's investment type, so splits of one parent compare as
      // equal.
      return t1.getParentTxn().getInvestTxnType().compareTo(t2.getParentTxn().getInvestTxnType());
    }    
    
    private static int compDateCheckNum(Txn t1, Txn t2) {
        int dtCmp = AccountUtil.compDate(t1, t2);        
        if( dtCmp == 0 ) {
            // On the same posted date, ties are broken by check number, then amount.
            return AccountUtil.compCheckNumAmt(t1, t2);
        }
        return dtCmp;
    }
    
    private static int compTaxDateCheckNum(Txn t1, Txn t2) {
			// This uses the tax date rather than the posted date. Tie-breaking is the same as in
			// compDateCheckNum.
			int dtCmp = AccountUtil.compTaxDate(t1, t2);
        if( dtCmp == 0 ) {
            return AccountUtil.compCheckNumAmt(t1, t2);
        }
        return dtCmp;
    }
    
    private static int compCheckNumId(Txn t1, Txn t2) {
    	// The false flag uses each transaction's own check number. compCheckNumParent passes true.
    	int cmp = AccountUtil.compCheckNumBoth( t1, t2, false );
    	return cmp != 0 ? cmp : AccountUtil.compDateDateEntered( t1, t2 );
    }
    
    private static int compCheckNumParent(Txn t1, Txn t2) {
    	int cmp = AccountUtil.compCheckNumBoth( t1, t2, true );
    	return cmp != 0 ? cmp : AccountUtil.compDateDateEntered( t1, t2 ); 
    }
    
    
    private static int compCheckIntID(Txn t1, Txn t2) {
        // compare the numeric check numbers, falling back to the regular check number comparison
        int cmp = t1.getCheckNumAsInt() - t2.getCheckNumAsInt();
        return cmp == 0 ? AccountUtil.compCheckNumBoth( t1, t2, false ) : cmp;
    }

    private static int compStatusChecknum(Txn t1, Txn t2){  
    	int stCmp = t1.getStatus() -t2.getStatus();
    	// Equal statuses are ordered as in CHECKNUM.
    	return stCmp == 0 ? compCheckNumId(t1,t2) : stCmp;   
    }
    

    private static int compStatus(AbstractTxn t1, AbstractTxn t2){
        int stCmp = t1.getStatus() -t2.getStatus();
        return stCmp == 0 ? AccountUtil.compDateDateEntered(t1,t2) : stCmp;          
    }
    

    
    /**
     * Identify whether or not this is a transaction date order
     * 
     * @return <code>true</code> if this is a transaction date order, 
     * <code>false</code> if this is not a transaction date order
     */
    public boolean isDateOrder() {
        // This normalises to the ascending constant, so reverse date orders also count as date
        // orders.
        switch( this.getAscendingOrder() ) {
            case DATE :
            case DATE_ENTERED :
            case DATE_THEN_AMOUNT:
            case DATE_THEN_CHECKNUM:
            case DATE_THEN_STATUS:
            case TAXDATE_THEN_CHECKNUM:{
                // is a date order
                return true;
            }
            default: {
                // is not a date order
                return false;
            }
        }
    }
    
    /**
     * Get the order derived from the current one according to the 
     * specified order direction.   
     * 
     * @param ascending if <code>true</code>, get the equivalent
     * ascending order, otherwise get the equivalent descending order 
     * 
     * @return the derived order
     */
    public TxnSortOrder derivedOrder( boolean ascending ) {
        // This returns this constant or its inverse. No new order is created.
        return ( ascending ? getAscendingOrder() : getDescendingOrder() );
    }
    
    /**
     * Get the legacy integer identifier
     * 
     * @return the legacy integer identifier
     */
    public int getLegacyID() {
        return legacyID;
    }

    /**
     * Get the field identifier
     * 
     * @return the field identifier
     */
    public String getFieldID() {
        return fieldID;
    }
    

}
