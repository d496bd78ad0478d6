package com.zaltaria.pelnovia.online;

/** The credentials a user gives to sign in to an online service; named by OnlineBankingUI, no members yet. */
public class OFXAuthInfo {
}
