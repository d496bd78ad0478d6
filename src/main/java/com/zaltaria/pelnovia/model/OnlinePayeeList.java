package com.zaltaria.pelnovia.model;

/** The payees of an online bill-pay account; named by OnlineAccountProxy, no members yet. */
public class OnlinePayeeList {
}
