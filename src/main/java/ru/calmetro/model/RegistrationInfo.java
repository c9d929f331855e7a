/*
 * Plain holder for an email and password pair in public fields, with no validation.
 */
package ru.calmetro.model;

public class RegistrationInfo {

    public String email;

    public String password;

}
