package com.zaltaria.pelnovia.model;

/** The payments of an online bill-pay account; named by OnlineAccountProxy, no members yet. */
public class OnlinePaymentList {
}
