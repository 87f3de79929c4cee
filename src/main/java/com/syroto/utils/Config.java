/*
 * Declares an empty public class with no fields or methods.
 */
package com.syroto.utils;

public class Config {
}
