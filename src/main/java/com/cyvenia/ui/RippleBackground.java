/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyvenia.ui;

public class RippleBackground {
}
