package com.zaltaria.pelnovia.online;

/** The credentials a user gives to sign in to an online service. */
public class OFXAuthInfo {
}
