/*
 * Declares a class with no fields, methods or behaviour.
 */
package com.brirovio.apps.foodz.fragments;

public class CustomInfoWindow {
}
