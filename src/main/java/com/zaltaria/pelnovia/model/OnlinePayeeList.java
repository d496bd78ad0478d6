package com.zaltaria.pelnovia.model;

/** The payees of an online bill-pay account. */
public class OnlinePayeeList {
}
