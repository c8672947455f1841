/*
 * Empty marker object with no fields; only its type carries meaning.
 */
package com.cyvenia.eventbus;

public class HeaderimgChangeEvent
{
    public HeaderimgChangeEvent ()
    {

    }
}
