package com.zaltaria.pelnovia.model;

/** The payments of an online bill-pay account. */
public class OnlinePaymentList {
}
