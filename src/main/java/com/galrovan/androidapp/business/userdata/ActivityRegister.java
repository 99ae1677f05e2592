/*
 * An empty class that declares no fields, methods or constructors.
 */
package com.galrovan.androidapp.business.userdata;

public class ActivityRegister {

}
