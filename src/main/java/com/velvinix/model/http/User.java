package com.velvinix.model.http;

/**
 * Account request (login, password reset): the shared HttpModel fields only.
 */
public class User extends HttpModel {
}
