/*
 * Declares an empty public class with no fields or methods.
 */
package com.lordafen.packets;

public class Client {

}
