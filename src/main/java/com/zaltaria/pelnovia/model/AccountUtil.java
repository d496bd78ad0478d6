package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A set of Account utilities, this is typically referenced by Pelnovia as AccountUtil.xxxx
 */

public abstract class AccountUtil {

    // sort orders

    /** Sort by date, secondary date entered. */
    public static final int DATE = 0;

    /** Sort by date entered. */
    public static final int DATE_ENTERED = 1;

    /** Sort by description, secondary date. */
    public static final int DESCRIPTION = 2;

    /** Sort by amount, largest first, secondary date entered. */
    public static final int AMOUNT = 3;

    /** Sort by status, secondary date. */
    public static final int STATUS_THEN_DATE = 4;

    /** Sort by account, secondary date entered. */
    public static final int ACCOUNT = 5;

    /** Sort by date, secondary status. */
    public static final int DATE_THEN_STATUS = 6;

    /** Sort by date, secondary amount. */
    public static final int DATE_THEN_AMOUNT = 7;

    /** Sort by date, secondary check number. */
    public static final int DATE_THEN_CHECKNUM = 8;



    /**
     * <pre>
     * Sort by check number, ascending, secondary date.
     * Blank check numbers come first, numeric ones after non-numeric ones.
     * </pre>
     */
    public static final int CHECKNUM = 9;

    public static final int ACTION = 10;

    /**
     * <pre>
     * Sort by check number, ascending, secondary date.
     * Integer sort, only numerical values are taken into account.
     * </pre>
     */
    public static final int CHECKNUM_INT = 11;

    /** Sort by status, secondary check number. */
    public static final int STATUS_THEN_CKNUM = 12;

    /** Sort by Category name, secondary date entered. */
    public static final int CATEGORY = 13;

    public static final int NOT_CATEGORY = 14;

    /** Sort by tax date and then check number. */
    public static final int TAXDATE_THEN_CHECKNUM = 15;

    // check number sort, but consider the parent transaction -- not the split
    /**
     * <pre>
     * Sort by check number, ascending, secondary date.
     * <b>Note</b>: For split transactions, the checknum for the parent txn is used in the sort.
     * </pre>
     */
    public static final int CHECKNUM_PARENT = 16;
    
    public static final int ACCOUNT_NAME = 17;
    
    public static final int CATEGORY_NAME = 18;    
    
	/**
	 * Orders by name and UUID only. ACCOUNT_TYPE_NAME_COMPARATOR also groups by account type.
	 */
	public static final Comparator<Account> ACCOUNT_NAME_COMPARATOR = new Comparator<Account>() {
		public int compare(Account lhs, Account rhs) {
			return compareAccountNames(lhs, rhs);
		}
	};

	/**
	 * Compares the two ancestor chains level by level, starting from index 0. The first level
	 * where they differ decides, by name and then UUID. An account whose chain runs out first
	 * sorts before the other. Null accounts sort first.
	 */
	public static final int compareAccountNames(Account acct1, Account acct2) {
		if (acct1 == null && acct2 == null) {
			return 0;
		} else if (acct1 == null) {
			return -1;
		} else if (acct2 == null) {
			return 1;
		}

		int depth1 = acct1.getDepth();
		int depth2 = acct2.getDepth();
		// One more than the larger depth, so the index equal to the deeper account's depth is also
		// visited.
		int maxDepth = Math.max(depth1, depth2) + 1;

		for(int i = 0; i < maxDepth; i++) {
			Account parent1 = acct1.getParentAtDepth(i);
			Account parent2 = acct2.getParentAtDepth(i);

			if (parent1 == null && parent2 == null) {
				return 0;
			} else if (parent1 == null) {
				return -1;
			} else if (parent2 == null) {
				return 1;
			}

			// An ancestor shared at this level can't decide the order, so the next level is
			// checked.
			if (parent1 == parent2) {
				continue;
			}

			int nameComparison = parent1.getAccountName().compareTo(parent2.getAccountName());
			if (nameComparison != 0) {
				return nameComparison;
			}

			// Distinct accounts with the same name at the same level are ordered by UUID, so the
			// order is fixed.
			int uuidComparison = parent1.getUUID().compareTo(parent2.getUUID());
			if(uuidComparison != 0) {
				return uuidComparison;
			}
		}

		return 0; // same account.
	}
    
    /**
     * Created once for the default locale at class load, and used only for case-insensitive name
     * comparisons.
     */
    private static final Collator collator = Collator.getInstance();    
    

	static final int compareAccountsByHierarchy(final Account acct1, final Account acct2) {
		return compareAccountsByHierarchy(acct1, acct2, true);
	}
	
	/** compares Accounts by hierarchy, type, name and UUID */
	static final int compareAccountsByHierarchy(final Account acct1, final Account acct2, final boolean caseSensitive) {
		if(acct1 == null && acct2 == null) {
			return 0;
		} else if(acct1 == null) {
			return -1;
		} else if(acct2 == null) {
			return 1;
		}

		final int depth1 = acct1.getDepth();
		final int depth2 = acct2.getDepth();
		final int maxDepth = Math.max(depth1, depth2) + 1;

		for(int i = 0; i < maxDepth; i++) {
			final Account parent1 = acct1.getParentAtDepth(i);
			final Account parent2 = acct2.getParentAtDepth(i);

			if(parent1 == null && parent2 == null) {
				return 0;
			} else if(parent1 == null) {
				return -1;
			} else if(parent2 == null) {
				return 1;
			}

			if(parent1 == parent2) {
				continue;
			}

			// Account type is an enum, so this orders by the types' declaration order before any
			// name is looked at.
			int typeComparison = parent1.getAccountType().compareTo(parent2.getAccountType());
			if(typeComparison != 0) {
				return typeComparison;
			}
			
			int nameComparison = caseSensitive ? parent1.getAccountName().compareTo(parent2.getAccountName()) : 
				collator.compare(parent1.getAccountName(), parent2.getAccountName());
			// When the collator finds the names equal, a case-sensitive comparison decides, so
			// only the UUID step can tie two different names.
			if(nameComparison == 0 && !caseSensitive) {
				// we have a tie, so break it with a case sensitive comparison
				nameComparison = parent1.getAccountName().compareTo(parent2.getAccountName());
			}
		
			if (nameComparison != 0) {
				return nameComparison;
			}
			
			int uuidComparison = parent1.getUUID().compareTo(parent2.getUUID());
			if(uuidComparison != 0) {
				return uuidComparison;
			}
		}

		// the same account...
		return 0;
	}

	/** this will sort by type, then account name, then UUID if necessary. */
	public static final Comparator<Account> ACCOUNT_TYPE_NAME_COMPARATOR = (lhs, rhs) -> AccountUtil.compareAccountsByHierarchy(lhs, rhs);
	
	public static final Comparator<Account> ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR = (lhs, rhs) -> AccountUtil.compareAccountsByHierarchy(lhs, rhs, false);    

	
    private static final Comparator<Txn> DATE_COMPARATOR = (o1, o2) -> (o1.getDateInt() - o2.getDateInt());

    /**
     * Two transactions are equal only when they are the same object. Otherwise the hash codes
     * decide, and on a hash tie the positions of two splits within their parents decide, with a
     * split sorting before a non-split.
     */
    private static final Comparator<Txn> LAST_RESORT_COMPARATOR = (Txn t1, Txn t2) -> {
		// try comparing on hashCode
		if(t1 == t2) {
			return 0;
		}
		final int val = t1.hashCode() - t2.hashCode();
		if(val != 0) {
			return val;
		}
		// if the hash codes match and both are split transactions, use the split index to compare
		if(t1 instanceof SplitTxn && t2 instanceof SplitTxn) {
			return t1.getParentTxn().indexOfSplit((SplitTxn) t1) - t2.getParentTxn().indexOfSplit((SplitTxn) t2);
		} else if(t1 instanceof SplitTxn) {
			return -1;
		} else {
			return 1;
		}
    };

    /**
     * Dates entered are compared as longs directly. Ties go to the last-resort order, so distinct
     * transactions rarely compare equal here.
     */
    public static final Comparator<Txn> DATE_ENTERED_COMPARATOR = new Comparator<Txn>() {
        public int compare(Txn t1, Txn t2) {
            long dt1 = t1.getDateEntered();
            long dt2 = t2.getDateEntered();
            if (dt1 < dt2) {
                return -1;
            } else if (dt1 > dt2) {
                return 1;
            }

            return LAST_RESORT_COMPARATOR.compare(t1, t2);
        }
    };

    /** Comparator to sort by amount, maximum to minimum. */
    public static final Comparator<Txn> AMOUNT_COMPARATOR = new Comparator<Txn>() {
        public int compare(Txn t1, Txn t2) {
            // Largest amount first. For values 500 and 200, the result is 200 - 500 = -300, so 500
            // sorts before 200.
            long amCmp = t2.getValue() - t1.getValue();
            return amCmp == 0 ? DATE_ENTERED_COMPARATOR.compare(t1, t2) : (int) amCmp;
        }
    };

    public static final Comparator<Txn> DATE_THEN_AMOUNT_COMPARATOR = new Comparator<Txn>() {
        public int compare(Txn o1, Txn o2) {
            int dtCmp = DATE_COMPARATOR.compare(o1, o2);
            return dtCmp == 0 ? AMOUNT_COMPARATOR.compare(o1, o2) : dtCmp;
        }
    };

    public static final Comparator<Txn> TXN_CATEGORY_THEN_DATE_ENTERED = new Comparator<Txn>() {
        public int compare(Txn t1, Txn t2) {
            int acCmp = compCategoryOrAccount(t1, t2);
            return acCmp == 0 ? compDateEntered(t1, t2) : acCmp;
        }
    };

    public static final Comparator<Txn> TXN_DATE_THEN_CHECKNUM = new Comparator<Txn>() {
        public int compare(Txn t1, Txn t2) {
            int dtCmp = compDateCheckNum(t1, t2, false);
            return dtCmp != 0 ? dtCmp : compDateEntered(t1, t2);
        }
    };

    public static final Comparator<Txn> TXN_TAXDATE_THEN_CHECKNUM = new Comparator<Txn>() {
        public int compare(Txn t1, Txn t2) {
            int dtCmp = compDateCheckNum(t1, t2, true);
            return dtCmp != 0 ? dtCmp : compDateEntered(t1, t2);
        }
    };

    public static final Comparator<Txn> TXN_DESCRIPTION = new Comparator<Txn>() {
        public int compare(Txn t1, Txn t2) {
            return compDescriptionDateEntered(t1, t2);
        }
    };

	/**
	 * Returns a new comparator on each call, since each instance keeps its own scratch state.
	 */
	public static final Comparator<Txn> getInvestmentCategoryComparator(final boolean useFeeCategory, final boolean useTaxDate) {
		return new InvestmentCategoryComparator(useFeeCategory, useTaxDate);
	}	
	

	/** static class to group by and sort all investment aspects of transactions
	 * Caution:  NOT threadsafe, synchronize any accesses */
	private static class InvestmentCategoryComparator implements Comparator<Txn> {
		/**
		 * These scratch holders are refilled on every compare. One instance used from two threads
		 * at once would compare fields from the wrong transactions, so each call to
		 * getInvestmentCategoryComparator returns a fresh comparator.
		 */
		private final InvestFields _txn1 = new InvestFields();
		private final InvestFields _txn2 = new InvestFields();        
        private final boolean _useFeeCategory;
        private final boolean _useTaxDate;
        
        private InvestmentCategoryComparator(final boolean useFeeCategory, final boolean useTaxDate) {
            this._useFeeCategory = useFeeCategory;
            this._useTaxDate = useTaxDate;
        }
        
        public int compare(final Txn t1, final Txn t2) {
        	_txn1.setFieldStatus(t1);
        	_txn2.setFieldStatus(t2);
            
            // The useFeeCategory flag chooses whether transactions are grouped by fee account or
            // by category.
            Account lhs = _useFeeCategory ? _txn1.feeAcct : _txn1.category;
            Account rhs = _useFeeCategory ? _txn2.feeAcct : _txn2.category;
                 
            // A missing category or fee account sorts first. When both are missing, the date and
            // check-number order decides.
            if(lhs == null) {
                // lhs is null
                if(rhs == null) {
                    return AccountUtil.compDateCheckNum(t1, t2, _useTaxDate);
                }
                // put nulls first
                return -1;
            }
            // lhs isn't null
            if(rhs == null) {
                return 1;
            }
            // neither is null, compare
            int result = AccountUtil.compareAccountsByHierarchy(lhs, rhs);
            return result == 0 ? AccountUtil.compDateCheckNum(t1, t2, this._useTaxDate) : result;            
        }
    }
    
    
	/**
	 * Returns the first account for which the filter returns true.
	 * @param rootAccount
	 * @param search
	 * @return the Account, or null if none
	 */
    public static Account firstMatchForSearch(Account rootAccount, AcctFilter search) {
        // Accounts are tried in the iterator's order, and the first match wins.
        AccountIterator iter = new AccountIterator(rootAccount);
        while (iter.hasNext()) {
            Account acct = iter.next();
            if (search.matches(acct)) {
                return acct;
            }
        }
        return null;
    }

    /**
	 * Returns a list of accounts which the filter returns true for.
	 * @param rootAccount
	 * @param search
	 * @return the Accounts, or an empty list if none
	 */    
	@Deprecated
	public static List<Account> allMatchesForSearch(final Account rootAccount, final AcctFilter search) {
		final List<Account> accts = new ArrayList<Account>();
		final AccountIterator iter = new AccountIterator(rootAccount);
		while (iter.hasNext()) {
			final Account acct = iter.next();
			if (search.matches(acct)) {
				accts.add(acct);
			}
		}
		return accts;
	}    

    /**
	 * Returns a list of accounts which the filter returns true for.
	 * @param book
	 * @param search
	 * @return the Accounts, or an empty list if none
	 */    
	public static List<Account> allMatchesForSearch(final AccountBook book, final AcctFilter search) {
		final List<Account> accts = new ArrayList<Account>();
		final AccountIterator iter = new AccountIterator(book);
		while (iter.hasNext()) {
			final Account acct = iter.next();
			if (search.matches(acct)) {
				accts.add(acct);
			}
		}
		return accts;
	} 
    
    /* ========================================================================= */
    /* utils */
    public static Account findAccountWithID(Account root, final String accountUUID) {
        // A null UUID matches nothing, and no accounts are visited.
        if (accountUUID == null) {
            return null;
        }

        return firstMatchForSearch(root, new AcctFilter() {
            public boolean matches(Account acct) {
                return acct.getUUID().equals(accountUUID);
            }

            public String format(Account acct) {
                return null;
            }
        });
    }

    public static AcctFilter getFilterForType(final Account.AccountType type) {
        return new AcctFilter() {
            public boolean matches(Account acct) {
                return acct.getAccountType() == type;
            }

            public String format(Account acct) {
                return acct.getFullAccountName();
            }
        };
    }

    public static AcctFilter getFilterExcludingInactiveAccounts(final AcctFilter baseFilter) {
        return new AcctFilter() {
            public boolean matches(Account acct) {
                // The inactive test also covers parents, so an account under an inactive parent is
                // excluded.
                return baseFilter.matches(acct) && !acct.getAccountOrParentIsInactive();
            }

            public String format(Account acct) {
                return baseFilter.format(acct);
            }
        };
    }
    
    /**
     * Tries the account's own default, then the first expense account directly under the root,
     * then the first income account. Only when none exists is a new expense category created and
     * synced into the book.
     */
    public static final Account getDefaultCategoryForAcct(final Account acct) {
		Account cat = acct.getDefaultCategory();
		if (cat != null) {
			return cat;
		}
		final Account root = acct.getRootAccount();
		if (root == null) {
			// Returns null without creating anything when there is no root.
			return null; // can't do anything
		}
		
		//
		// Pick the first expense category
		//

		for(int i = 0; i < root.getSubAccountCount(); i++) {
			final Account subAcct = root.getSubAccount(i);
			if (subAcct.getAccountType().equals(Account.AccountType.EXPENSE)) {
				return subAcct;
			}
		}
		
		// no expense categories, use first income category
		for(int i = 0; i < root.getSubAccountCount(); i++) {
			final Account subAcct = root.getSubAccount(i);
			if (subAcct.getAccountType().equals(Account.AccountType.INCOME)) {
				return subAcct;
			}
		}
		
		// create a new Expense Category
		cat = Account.makeAccount(root.getBook(), Account.AccountType.EXPENSE, root);
		cat.syncItem();
		return cat;
	}   
       
    /**
     * Excludes acct itself and tries, in order, the first bank account, the first credit card
     * account, and any other account, looking only at direct children of the root. If none
     * qualifies, a new expense category is created and synced.
     */
    public static final Account getDefaultTransferAcct(final Account acct) {
		Account cat = acct.getDefaultTransferAccount();
		if (cat != null) {
			return cat;
		}
		final Account root = acct.getRootAccount();
		// return the first bank account that isn't this one
		for(Account subAcct : root.getSubAccounts()) {
			if(subAcct == acct) {
				continue;
			} else if(subAcct.getAccountType() == Account.AccountType.BANK) {
				return subAcct;
			}
		}
		
		// return the first credit card account
		for(Account subAcct : root.getSubAccounts()) {
			if(subAcct == acct) {
				continue;
			} else if(subAcct.getAccountType() == Account.AccountType.CREDIT_CARD) {
				return subAcct;
			}
		}
		
		// return the first account that isn't the same as the account we're searching for
        for(Account subAcct : root.getSubAccounts()) {
			if(subAcct == acct) {
				continue;
			} else {				
				return subAcct;
			}
        }
		
		//
		// there's no valid account we can find, so create a new expense category
		//
	
		cat = Account.makeAccount(root.getBook(), Account.AccountType.EXPENSE, root);
		cat.syncItem();
		return cat;
	}    
       
    /* ============================ */

    /** create an Iterator that will iterate through each Account under the given account */
    public static Iterator<Account> getAccountIterator(Account account) {
        return new AccountIterator(account);
    }

    /** create an Iterator that will iterate through each Account in the book */
    public static Iterator<Account> getAccountIterator(AccountBook book) {
        return new AccountIterator(book);
    }

    /**
	 * Creates a HashMap containing Longs indexed by CurrencyType, which is the sum of all the accounts in the parent that
	 * satisfy the filter.
	 * @param book
	 * @param accountFilter
	 * @return a map of Long totals indexed by currency
	 */
	public static HashMap<CurrencyType, Long> sumBalancesByCurrency(final AccountBook book, final AcctFilter accountFilter) {
		// Balances are summed in each account's own currency without conversion, giving one total
		// per currency.
		final HashMap<CurrencyType, Long> totals = new HashMap<>();

		for (Account acct: allMatchesForSearch(book.getRootAccount(), accountFilter)) {
			CurrencyType curr = acct.getCurrencyType();
			Long total = totals.get(curr);
			long oldVal = total == null ? 0 : total.longValue();
			total = oldVal + acct.getBalance();
			totals.put(curr, total);
		}

		return totals;
	}

    /**
	 * Compare online account with our account, and if they're "compatible", i.e.
	 * the types are compatible, then return true.
	 *
	 * @param olAcct
	 * @param acct
	 * @return boolean
	 */
	public static boolean isCompatibleWith(final OnlineAccountInfo olAcct, final Account acct) {
		// A null on either side is never compatible.
		if((olAcct == null) || (acct == null)) {
			return false;
		}
		// Bank, asset and liability accounts accept any online account that is not an investment
		// account. Credit card accounts accept card, bill-pay or bank accounts, and investment
		// accounts accept investment or bank accounts. Every other type is rejected.
		switch(acct.getAccountType()) {
		case BANK:
		case ASSET:
		case LIABILITY:
			return !(olAcct.isInvestmentAccount());
			
		case CREDIT_CARD:
			return ( olAcct.isCCAccount() || olAcct.isBillpayAccount() || olAcct.isBankAccount() );
			
		case INVESTMENT:
			return ( olAcct.isInvestmentAccount() || olAcct.isBankAccount() );
			
		default:
			return false;
		}
	}


	/**
	 * The set must already be in the given order. The scan runs from the end and inserts after the
	 * last element that sorts at or before t, so t goes after existing equal entries. Appending in
	 * order costs one comparison. ACTION, NOT_CATEGORY, ACCOUNT_NAME and CATEGORY_NAME have no
	 * case here and use status-then-date.
	 */
	public static int insertSortedTransaction (TxnSet transactions, AbstractTxn t, int sortedBy) {
		for(int i = transactions.getSize() - 1; i >= 0; i--) {
			AbstractTxn compTxn = transactions.getTxnAt(i);
			switch(sortedBy) {
			case DATE:
				if(compDateDateEntered(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case DATE_ENTERED:
				if(compDateEntered(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case DESCRIPTION:
				if(compDescriptionDate(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case AMOUNT:
				if(compAmount(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case ACCOUNT:
				if(compAccountDateEntered(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case CHECKNUM:
				if(compCheckNumId(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case CATEGORY:
				if(compCategoryDateEntered(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case CHECKNUM_INT:
				if(compCheckIntId(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case STATUS_THEN_CKNUM:
				if(compStatusChecknum(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case STATUS_THEN_DATE:
				if(compStatus(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			case DATE_THEN_AMOUNT:
				if(compDateThenAmount(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;	
				
			case DATE_THEN_STATUS:
				if(compDateThenStatus(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
	
			case DATE_THEN_CHECKNUM:
				if(compDateCheckNum(compTxn, t, false) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
			case TAXDATE_THEN_CHECKNUM:
				if(compDateCheckNum(compTxn, t, true) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
			case CHECKNUM_PARENT:
				if(compCheckNumParent(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;


			default :	
				if(compStatus(compTxn, t) <= 0) {
					transactions.insertTxnAt(t, i + 1);
					return i + 1;
				}						
				break;
				
			}
		}	
		
		// Reached when t sorts before every element, or when the set is empty.
		transactions.insertTxnAt(t, 0);
		return 0;
	}

	/**
	 * Insert a transaction 't' into a list of sorted transactions, according to the given sort order
	 * @param transactions
	 * @param t
	 * @param sortedBy
	 * @return the index at which the transaction was inserted
	 */
	public static int insertSortedTransaction(TxnSet transactions, AbstractTxn t, TxnSortOrder sortedBy) {
		// Same backward scan as the int-based form, with the order given by the TxnSortOrder.
		for(int i = transactions.getSize() - 1; i >= 0; i--) {
			AbstractTxn compTxn = transactions.getTxnAt(i);
			if(sortedBy.compare(compTxn, t) <= 0) {
				transactions.insertTxnAt(t, i + 1);
				return i + 1;
			}						
		}
		transactions.insertTxnAt(t, 0);
		return 0;
	}

	
	/**
	 * Largest amount first, as in AMOUNT_COMPARATOR, with date entered breaking ties.
	 */
	public static long compAmount(final Txn t1, final Txn t2) {
	  long amCmp = t2.getValue() - t1.getValue();
	  return amCmp == 0 ? compDateEntered(t1, t2) : amCmp;
  }

	public static long compDateThenAmount(final Txn t1, final Txn t2) {
		int dtCmp = compDate(t1, t2);
		return (int) (dtCmp == 0 ? compAmount(t1, t2) : dtCmp); 
	}

	public static long compDateThenAmountTxn(final Txn t1, final Txn t2) {
		int dtCmp = compDate(t1, t2);
		return (int) (dtCmp == 0 ? compAmount(t1, t2) : dtCmp); 
	}

	public static int compDateThenStatus(final Txn t1, final Txn t2) {
		int dtCmp = compDate(t1, t2);
		return dtCmp == 0 ? compStatus(t1, t2) : dtCmp;
	}

	public static int compStatus(final Txn t1, final Txn t2) {
		int stCmp = t1.getStatus() - t2.getStatus();
		return stCmp == 0 ? compDateDateEntered(t1, t2) : stCmp;
	}

	public static int compStatusChecknum(final Txn t1, final Txn t2) {
		int stCmp = t1.getStatus() - t2.getStatus();
		return stCmp == 0 ? compCheckNumId(t1, t2) : stCmp;
	}

	public static int compDescriptionDateEntered(final Txn t1, final Txn t2) {
		int dsCmp = compDescription(t1, t2);
		return dsCmp == 0 ? compDateEntered(t1, t2) : dsCmp;
	}

	public static int compDescriptionDate(final AbstractTxn t1, final AbstractTxn t2) {
		int dsCmp = compDescription(t1, t2);
		return dsCmp == 0 ? compDateDateEntered(t1, t2) : dsCmp;
	}

	/**
	 * A blank description is replaced with the parent transaction's, so a split with no
	 * description sorts with its parent. The comparison ignores case.
	 */
	public static int compDescription(final Txn t1, final Txn t2) {
		// if the transaction's description is empty, compare against the parent's description
		String t1Description = t1.getDescription();
		
		if(StringUtils.isBlank(t1Description)) {
			t1Description = t1.getParentTxn().getDescription();
		}
		
		String t2Description = t2.getDescription();
		if(StringUtils.isBlank(t2Description)) {
			t2Description = t2.getParentTxn().getDescription();
		}
		
		return t1Description.compareToIgnoreCase(t2Description);
	}

	/**
	 * Compares the tax date or the regular date, then the check number, then the amount with
	 * largest first.
	 */
	public static int compDateCheckNum(final Txn t1, final Txn t2, final boolean useTaxDate) {
		int dtCmp = useTaxDate ? compTaxDate(t1, t2) : compDate(t1, t2);
		return dtCmp == 0 ? compCheckNumAmt(t1, t2) : dtCmp;
	}

	public static int compDate(final Txn t1, final Txn t2) {
		return t1.getDateInt() - t2.getDateInt();
    }

	public static int compTaxDate(final Txn t1, final Txn t2) {
		return t1.getTaxDateInt() - t2.getTaxDateInt();
    }
	
	public static int compDateDateEntered(final Txn t1, final Txn t2) {
		int dtCmp = compDate(t1, t2);
		if (dtCmp == 0) {
			return compDateEntered(t1, t2);
		}
		return dtCmp;
	}

	public static int compAccountDateEntered(final Txn t1, final Txn t2) {
		final int result = compareAccountsByHierarchy(t1.getAccount(), t2.getAccount());
		if (result != 0) {
			return result;
		}
		return compDateEntered(t1, t2);
	}

	public static int compAccountDateAmount(final Txn t1, final Txn t2) {
		int result = compareAccountsByHierarchy(t1.getAccount(), t2.getAccount());
		if (result != 0) {
			return result;
		}
		result = compDate(t1, t2);
		if (result != 0) {
			return result;
		}
		result = (int) compAmount(t1, t2);
		if (result != 0) {
			return result;
		}
		return compDateEntered(t1, t2);
	}

	public static int compCategoryDateEntered(final Txn t1, final Txn t2) {
		// Uses the name-only account comparison, so account type plays no part in this order.
		final int catComp = compareAccountNames(t1.getAccount(), t2.getAccount());
		if (catComp != 0) {
			return catComp;
		}
		return compDateEntered(t1, t2);
	}

    public static int compCategoryDateAmount(final Txn t1, final Txn t2) {
      return compCategoryDateAmount(t1, t2, false);
    }

    public static int compCategoryDateAmountOtherSide(final Txn t1, final Txn t2) {
      return compCategoryDateAmount(t1, t2, true);
    }

    /**
     * With compareOtherSide set, transactions with at most one other side are ordered by that
     * account. Otherwise the count of other sides decides, fewest first. Date, amount and date
     * entered follow.
     */
    private static int compCategoryDateAmount(final Txn t1, final Txn t2, final boolean compareOtherSide) {
		if (compareOtherSide) {
			final int otherCount1 = t1.getOtherTxnCount();
			final int otherCount2 = t2.getOtherTxnCount();

			int result;
			if (otherCount1 <= 1 && otherCount2 <= 1) {
				result = compareAccountsByHierarchy(t1.getOtherSideAccount(), t2.getOtherSideAccount());
			} else {
				result = otherCount1 - otherCount2;
			}
			if (result != 0) {
				return result;
			}
		}

		int result = compDate(t1, t2);
		if (result != 0) {
			return result;
		}
		result = (int) compAmount(t1, t2);
		if (result != 0) {
			return result;
		}
		return compDateEntered(t1, t2);
	}

	public static int compCategoryOrAccount(final Txn t1, final Txn t2) {
		// Only a transaction with exactly one other side has a category here. Any other
		// transaction gets null, and nulls sort first.
		final Account t1Acct = t1.getOtherTxnCount() == 1 ? t1.getOtherTxn(0).getAccount() : null;
		final Account t2Acct = t2.getOtherTxnCount() == 1 ? t2.getOtherTxn(0).getAccount() : null;
		return compareAccountsByHierarchy(t1Acct, t2Acct);
	}

	/**
	 * With exactly one other side, the first non-category account is returned, checking the flip
	 * side before the split itself and the transaction before its other side. Otherwise only the
	 * transaction's own account is considered. Returns null when every candidate is a category.
	 */
	public static Account getNonCategoryFromTxn(final Txn txn) {
		final Account account; 
		if (txn.getOtherTxnCount() != 1) {
			if (!AcctFilter.CATEGORY_FILTER.matches(txn.getAccount())) {
				account = txn.getAccount();
			} else {
				account = null;
			}
		} else if (txn instanceof SplitTxn) {
			final SplitTxn split = (SplitTxn) txn;
            final Txn flipTxn = split.getFlipSide();
			if (!AcctFilter.CATEGORY_FILTER.matches(flipTxn.getAccount())) {
				account = flipTxn.getAccount();
			} else if (!AcctFilter.CATEGORY_FILTER.matches(split.getAccount())) {
				account = split.getAccount();
			} else {
				account = null;
			}
		} else if (!AcctFilter.CATEGORY_FILTER.matches(txn.getAccount())) {
			account = txn.getAccount();
		} else if (!AcctFilter.CATEGORY_FILTER.matches(txn.getOtherTxn(0).getAccount())) {
			account = txn.getOtherTxn(0).getAccount();
		} else {
			account = null;
		}
		return account;
	}

	/**
	 * Returns only the sign, and unlike DATE_ENTERED_COMPARATOR, gives 0 for equal dates entered.
	 */
	public static final int compDateEntered(final Txn t1, final Txn t2) {
		final long diff = t1.getDateEntered() - t2.getDateEntered();
		if(diff != 0) {
			return diff < 0 ? -1 : 1;
		} else {
			return 0;
		}
	}

	private static final int compLastResort(final Txn t1, final Txn t2) {
		if(t1 == t2) {
			return 0;
		}

		final int h1 = t1.hashCode();
		final int h2 = t2.hashCode();

		if(h1 == h2) {
			return 0;
		}

		return h1 < h2 ? -1 : 1;
	}

	public static int compCheckNumBoth(final AbstractTxn t1, final AbstractTxn t2) {
		return compCheckNumBoth(t1, t2, false);
	}

	/**
	 * Blank check numbers come first, and two blanks are equal. Non-numeric numbers come before
	 * numeric ones and are compared case-sensitively as text. Two numeric ones are compared by
	 * integer value, so "9" sorts before "10" even though "10" < "9" as text.
	 */
	public static int compCheckNumBoth(final Txn t1, final Txn t2, final boolean forceUseParent) {
		int cmp = 0;
		// forceUseParent compares the parent transaction's check number, so every split of one
		// parent shares the same key.
		final String chkNum1 = forceUseParent ? t1.getParentTxn().getCheckNumber() : t1.getCheckNumber();
		final String chkNum2 = forceUseParent ? t2.getParentTxn().getCheckNumber() : t2.getCheckNumber();

		final boolean t1Blank = StringUtils.isBlank(chkNum1);
		final boolean t2Blank = StringUtils.isBlank(chkNum2);
		
		// blank check numbers sort before non-blank ones
		if(t1Blank && !t2Blank) {
			return -1;
		} else if(!t1Blank && t2Blank) {
			return 1;
		} else if(t1Blank && t2Blank) {
			return 0;
		}
		
		final boolean t1IsNumeric = StringUtils.isAllNumber(chkNum1);
		final boolean t2IsNumeric = StringUtils.isAllNumber(chkNum2);
		
		if(t1IsNumeric && t2IsNumeric) {
			try {
				// If either number can't be parsed as an int, the two are treated as equal,
				// leaving the caller's secondary key to decide.
				cmp = Integer.parseInt(chkNum1) - Integer.parseInt(chkNum2);
			} catch(final Exception e) {
				cmp = 0;
			}
		} else if(t1IsNumeric) {
			cmp = 1;
		} else if(t2IsNumeric) {
			cmp = -1;
		} else {
			cmp = chkNum1.compareTo(chkNum2);
		}
		
		return cmp;
	}

	public static int compCheckNumId(final Txn t1, final Txn t2) {
		final int cmp = compCheckNumBoth(t1, t2, false);
		if(cmp != 0) {
			return cmp;
		} else {
			return compDateDateEntered(t1, t2);
		}
	}

	public static int compCheckNumParent(final Txn t1, final Txn t2) {
		final int cmp = compCheckNumBoth(t1, t2, true);
		if(cmp != 0) {
			return cmp;
		} else {
			return compDateDateEntered(t1, t2);
		}
	}

	public static int compCheckNumAmt(final Txn t1, final Txn t2) {
		final int cmp = compCheckNumBoth(t1, t2, false);
		if (cmp != 0) {
			return cmp;
		} else {
			long cmp2 = compAmount(t1, t2);
			// The long amount difference is reduced to -1, 0 or 1, so it fits the int result
			// without truncation.
			return cmp2 < 0 ? -1 : cmp2 > 0 ? 1 : 0;
		}
	}

	public static final int compCheckIntId(final Txn t1, final Txn t2) {
		final int cmp = t1.getCheckNumAsInt() - t2.getCheckNumAsInt();
		return cmp == 0 ? compDateDateEntered(t1, t2) : cmp;
	}

	/**
	 * Only the immediate neighbours of index are compared with t. A set with one element, or
	 * neighbours on neither side, counts as sorted.
	 */
	public static boolean isTransactionSorted(final int index, final AbstractTxn t, 
			final TxnSet transactions, final TxnSortOrder sortedBy) {
		boolean isSorted = true;
		
		// make sure the preceding transaction doesn't sort after this one
		if(index > 0) {
			AbstractTxn prev = transactions.getTxnAt(index - 1);
			if(sortedBy.compare(prev, t) > 0) {
				return false;
			}
		}
		
		// make sure the following transaction doesn't sort before this one
		if(index < transactions.getSize() - 1) {
			AbstractTxn next = transactions.getTxnAt(index + 1);
			return sortedBy.compare(next, t) >= 0;
		}
		
		return isSorted;
	}
	
	/**
	 * Sort codes without a case here fall back to status-then-date, matching
	 * insertSortedTransaction.
	 */
	public static boolean isTransactionSorted(final int index, final AbstractTxn t, 
			final TxnSet transactions, final int sortedBy) {
		boolean isSorted = true;
		
		// make sure the preceding transaction doesn't sort after this one
		if(index > 0) {
			AbstractTxn prev = transactions.getTxnAt(index - 1);
			
			switch(sortedBy) {
			case DATE:
				if(compDateDateEntered(prev, t) > 0) {
					return false;
				}						
				break;
				
			case DATE_ENTERED:
				if(compDateEntered(prev, t) > 0) {
					return false;
				}						
				break;
				
			case DESCRIPTION:
				if(compDescriptionDateEntered(prev, t) > 0) {
					return false;
				}						
				break;
				
			case AMOUNT:
				if(compAmount(prev, t) > 0) {
					return false;
				}						
				break;
				
			case ACCOUNT:
				if(compAccountDateEntered(prev, t) > 0) {
					return false;
				}						
				break;
				
			case CHECKNUM:
				if(compCheckNumId(prev, t) > 0) {
					return false;
				}						
				break;
				
			case CATEGORY:
				if(compCategoryDateEntered(prev, t) > 0) {
					return false;
				}						
				break;
				
			case CHECKNUM_INT:
				if(compCheckIntId(prev, t) > 0) {
					return false;
				}						
				break;
				
			case STATUS_THEN_CKNUM:
				if(compStatusChecknum(prev, t) > 0) {
					return false;
				}						
				break;
				
			case STATUS_THEN_DATE:
				if(compStatus(prev, t) > 0) {
					return false;
				}						
				break;
				
			case DATE_THEN_AMOUNT:
				if(compDateThenAmount(prev, t) > 0) {
					return false;
				}						
				break;
				
			case DATE_THEN_STATUS:
				if(compDateThenStatus(prev, t) > 0) {
					return false;
				}						
				break;
				
			case DATE_THEN_CHECKNUM:
				if(compDateCheckNum(prev, t, false) > 0) {
					return false;
				}						
				break;
			case TAXDATE_THEN_CHECKNUM:
				if(compDateCheckNum(prev, t, true) > 0) {
					return false;
				}						
				break;
			case CHECKNUM_PARENT:
				if(compCheckNumParent(prev, t) > 0) {
					return false;
				}						
				break;
				
			default :
				if(compStatus(prev, t) > 0) {
					return false;
				}						
				break;
			}
		}
		
		// make sure the following transaction doesn't sort before this one
		if(index < transactions.getSize() - 1) {
			AbstractTxn next = transactions.getTxnAt(index + 1);
			
			switch(sortedBy) {
			case DATE:
				return compDateDateEntered(next, t) >= 0;						
				
			case DATE_ENTERED:
				return compDateEntered(next, t) >= 0;						
				
			case DESCRIPTION:
				return compDescriptionDateEntered(next, t) >= 0;						
				
			case AMOUNT:
				return compAmount(next, t) >= 0;						
				
			case ACCOUNT:
				return compAccountDateEntered(next, t) >= 0;						
				
			case CHECKNUM:
				return compCheckNumId(next, t) >= 0;						
				
			case CATEGORY:
				return compCategoryDateEntered(next, t) >= 0;						
				
			case CHECKNUM_INT:
				return compCheckIntId(next, t) >= 0;						
				
			case STATUS_THEN_CKNUM:
				return compStatusChecknum(next, t) >= 0;						
				
			case STATUS_THEN_DATE:
				return compStatus(next, t) >= 0;						
				
			case DATE_THEN_AMOUNT:
				return compDateThenAmount(next, t) >= 0;						
				
			case DATE_THEN_STATUS:
				return compDateThenStatus(next, t) >= 0;						
				
			case DATE_THEN_CHECKNUM:
				return compDateCheckNum(next, t, false) >= 0;						
			case TAXDATE_THEN_CHECKNUM:
				return compDateCheckNum(next, t, true) >= 0;						
			case CHECKNUM_PARENT:
				return compCheckNumParent(next, t) >= 0;						
				
			default :
				return compStatus(next, t) >= 0;						
			}
		}

		return isSorted;
	}

	public static void sortTransactions (TxnSet transactions, int sortField) {
		transactions.sortByField(sortField);
	}

	public static long getBalanceAsOfDate(final AccountBook book, final Account account, final int asofDate) {
		// By default, dates before the account's history come back as 0, the same as a real zero
		// balance. Use the four-argument form with false to get Long.MIN_VALUE instead.
		final long[] balances = getBalancesAsOfDates(book, account, new int[]{asofDate}, true);
		return balances[0];
	}

	public static long getBalanceAsOfDate(final AccountBook book, final Account account, final int asofDate, final boolean outOfDateAsZero) {
		final long[] balances = getBalancesAsOfDates(book, account, new int[]{asofDate}, outOfDateAsZero);
		return balances[0];
	}

	public static long[] getBalancesAsOfDates(final AccountBook book, final Account account, final int[] asofDates) {
	    return getBalancesAsOfDates(book, account, asofDates, true);
	}

	/**
	 * Starts from the account's current balance and subtracts each transaction dated after an
	 * as-of date. For example, a balance of 1000 with a 200 deposit dated after the as-of date
	 * gives 800 for that date. Long.MIN_VALUE marks a date the account can't cover, and
	 * outOfDateAsZero turns that marker into 0.
	 */
	public static long[] getBalancesAsOfDates(final AccountBook book, final Account account, final int[] asofDates,
	                                          final boolean outOfDateAsZero)
	{
		// A null or empty date array gives an empty result, and the account is not read.
		if ((asofDates == null) || (asofDates.length == 0)) {
			return new long[0];
		}

		long [] balances = new long[asofDates.length];

        final int creationDateInt = account.getCreationDateInt();
		// An account with no creation date starts every entry as out of date. Only the
		// first-transaction check below can give such an entry a balance again.
		final boolean uninitialized = account.getCreationDate() == 0 || creationDateInt == 0;

        for (int index = 0; index < balances.length; index++) {
            if (uninitialized || asofDates[index] < creationDateInt) {
                balances[index] = Long.MIN_VALUE;
            } else {
                // Set up balances to be the default value from the account
                // NOT zero, which is only correct if this account has zero
                // transactions.
                balances[index] = account.getBalance();
            }
        }

		final TxnSet acctTxns = book.getTransactionSet().getTransactionsForAccount(account);
		// with no transactions, the balances are already correct
		if (acctTxns.getSize() == 0) {
		    if (outOfDateAsZero) {
		        replaceOutOfDateWithZero(balances);
		    }
			return balances;
		}

		// sort the account transactions by date, then amount
		sortTransactions(acctTxns, DATE_THEN_AMOUNT);

		// if the first transaction dates are less/equal to asof date, then the balance we were given is correct
		// only need to check the first one since they've been sorted by date
		final int firstDate = acctTxns.getTxnAt(0).getDateInt();

		// set the initial balance as default value for all out of date balances which
		// are <= the given date like we did above.
		for(int index = 0; index < balances.length; index++) {
			// A date before the creation date still gets a balance if the earliest transaction is
			// on or before it. The transactions, not the creation date, are what bound the
			// history.
			if(balances[index] == Long.MIN_VALUE && firstDate <= asofDates[index]) {
				balances[index] = account.getBalance();
			}
		}

		// set current date, last txn date
		final int today = DateUtil.getStrippedDateInt();
		final int lastDate = acctTxns.getLastTxn().getDateInt();

		// if all asofDates >= lastDate, short circuit since account balance was the correct value.
		boolean allDatesAfterLastDate = true;
		// If no as-of date is before the last transaction, nothing needs subtracting and the
		// current balance only needs the split correction.
		for(int asofDate : asofDates) {
			if(asofDate < lastDate) {
				allDatesAfterLastDate = false;
				break;
			}
		}
		if(allDatesAfterLastDate) {
			balances = getCorrectedBalances(balances, asofDates, account.getCurrencyType(), today);
			if(outOfDateAsZero) {
			    replaceOutOfDateWithZero(balances);
			}
			return balances;
		}

		// Subtract the amount of each transaction dated after an asofDate from
		// that date's balance, walking from the newest transaction back and stopping
		// at the first transaction that is not after any of the asofDates.
		for(int txnIndex = acctTxns.getSize() - 1; txnIndex >= 0; txnIndex--) {
			AbstractTxn txn = acctTxns.getTxnAt(txnIndex);
			int date = txn.getDateInt();
			boolean allDatesAfterTxnDate = true;
			for(int asofDate : asofDates) {
				if(date > asofDate) {
					allDatesAfterTxnDate = false;
					break;
				}
			}
			// we have got all the transactions that need to be subtracted
			if(allDatesAfterTxnDate) {
				break;
			}

			// The transaction value is adjusted for the currency's splits as of its own date.
			// getCorrectedBalances reverses this per as-of date, so amounts from different dates
			// are in the same units before they are subtracted.
			long amount = account.getCurrencyType().adjustValueForSplitsInt(date, txn.getValue());
			for(int index = 0; index < asofDates.length; index++) {
				// Entries still holding the Long.MIN_VALUE marker are skipped, so subtracting from
				// them can't wrap the marker round to a large positive balance.
				if(date > asofDates[index] && balances[index] != Long.MIN_VALUE) {
					balances[index] -= amount;
				}
			}
		}

		balances = getCorrectedBalances(balances, asofDates, account.getCurrencyType(), today);
        if (outOfDateAsZero) {
            replaceOutOfDateWithZero(balances);
        }
		return balances;
	}

    private static void replaceOutOfDateWithZero(long[] balances) {
        for (int index = 0; index < balances.length; index++) {
            if (balances[index] == Long.MIN_VALUE) {
                balances[index] = 0;
            }
        }
    }

	/** unadjusts each known balance for the currency's splits as of its date */
	private static long[] getCorrectedBalances(long[] balances, final int[] asofDates, final CurrencyType currency,
	                                           final int today) {
		for(int index = 0; index < asofDates.length; index++) {
			// Out-of-date markers are left as they are, so they can still be told apart or
			// replaced with zero afterwards.
			if(balances[index] != Long.MIN_VALUE) {
				balances[index] = currency.unadjustValueForSplitsInt(asofDates[index], balances[index], today);
			}
		}

		return balances;
	}

	/**
	 * This is a recursive function to find the following:
	 *   the account and (recursively) its sub accounts, and also:
	 * 	    all transactions using any of the accounts
	 *   	all reminders with a transaction using any of the accounts  
	 *   
	 * @param itemsWithReferences
	 * @param acct
	 */
	public static void findAllReferencesToAccount(List<PelnoviaSyncableItem> itemsWithReferences, Account acct) {
		// Sub-accounts are visited first, so each account is added after its descendants and after
		// its own transactions and reminders. The contains checks keep each item in the list once.
		AccountBook book = acct.getBook();

		// get for all sub accounts...
		for(Account subacct : acct.getSubAccounts()) {
			findAllReferencesToAccount(itemsWithReferences, subacct);
		}

		TransactionSet transactionSet = book.getTransactionSet();

		// get all our transactions...
		for(AbstractTxn atxn : transactionSet.getTransactionsForAccount(acct)) {
			if(!itemsWithReferences.contains(atxn)) {
				itemsWithReferences.add(atxn);
			}
		}
		
		// find all the reminders that use this account
		ReminderSet reminderSet = book.getReminders();
		for(Reminder r : reminderSet.getAllReminders()) {
			if(r.getReminderType() != Reminder.Type.TRANSACTION) {
				continue;
			}

			// get the transaction for the reminder...
			ParentTxn ptxn = r.getTransaction();
			// A transaction reminder counts when its transaction is in this account or transfers
			// to it.
			if(ptxn.getAccount() == acct || ptxn.isTransferTo(acct)) {
				if(!itemsWithReferences.contains(r)) {
					itemsWithReferences.add(r);
				}
			}
		}

		// add ourselves to the list if we're not there...
		if(!itemsWithReferences.contains(acct)) {
			itemsWithReferences.add(acct);
		}
	}

	/**
	 * Returns null unless there is exactly one other side, so split transactions give no category.
	 */
	public static Account getCategoryFromTxn(final Txn txn) {
		return txn.getOtherTxnCount() == 1 ? txn.getOtherTxn(0).getAccount() : null;			
	}

}
