/*
 * Marker annotation kept in class files, invisible to runtime reflection.
 */
package com.cyvenia.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface JsonObject {
}
