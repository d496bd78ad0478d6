package com.zaltaria.pelnovia.online;

/** An error reported by an online service. */
public class ErrorMessage {
}
