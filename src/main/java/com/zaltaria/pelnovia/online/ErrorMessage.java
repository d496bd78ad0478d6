package com.zaltaria.pelnovia.online;

/** An error reported by an online service; named by OnlineBankingUI, no members yet. */
public class ErrorMessage {
}
