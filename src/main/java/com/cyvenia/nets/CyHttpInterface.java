/*
 * Declares the single callback through which HTTP post requests hand back their parsed
 * ResponseData.
 */
package com.cyvenia.nets;

import com.cyvenia.data.ResponseData;

public interface CyHttpInterface {
	void postResult(ResponseData result);
}
